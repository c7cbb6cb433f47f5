/*
 * Holds the outcome of fitting one FitType: its weighted sum of squared errors, its adjusted r
 * squared and its fitted parameters, which CurveFitting ranks by r squared.
 */
package com.zendeno.core.fit;

public class FitResult {
	private final FitType type;
	private final double sumSquaredErrors;
	private final double rSquared;
	private final double[] parameters;

    public FitResult(FitType type, double sumSquaredErrors, double rSquared, double[] parameters) {
        this.type = type;
        this.sumSquaredErrors = sumSquaredErrors;
        this.rSquared = rSquared;
        this.parameters = parameters;
    }

    public FitType getType() {
        return type;
    }

    public double getSumSquaredErrors() {
        return sumSquaredErrors;
    }

    public double getRSquared() {
        return rSquared;
    }

    /**
     * Returns the stored array itself, so a caller's changes show in this result.
     */
    public double[] getParameters() {
        return parameters;
    }
}
