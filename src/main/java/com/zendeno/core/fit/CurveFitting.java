/*
 * Fits each FitType curve to weighted mean points and picks the one with the highest adjusted r
 * squared. Each point's y value is its sum times yFactor divided by its count, and the count is
 * its weight both in the Levenberg-Marquardt fit and in the squared errors. The constant fit runs
 * first, and its squared error sum becomes the total sum of squares that every other fit is scored
 * against; if the constant fit fails, the report is left empty.
 */
package com.zendeno.core.fit;

import com.zendeno.agent.data.ConsolidatedPoint;

import java.util.EnumMap;
import java.util.List;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.optimization.fitting.CurveFitter;
import org.apache.commons.math.optimization.fitting.ParametricRealFunction;
import org.apache.commons.math.optimization.general.LevenbergMarquardtOptimizer;

public final class CurveFitting {

    /**
     * Fewer list entries than this give an empty report; entries with a zero count still count
     * toward this limit.
     */
    public static final int MIN_POINTS = 3;
    public static final int MIN_FIT_SIZE = 3;

    /**
     * Lower bound for the total sum of squares, relative to the weighted sum of the squared y values.
     */
    private static final double EPSILON = 1e-12;

    public static FitReport fit(List<ConsolidatedPoint> consolidatedPoints, double yFactor) {
        EnumMap<FitType, FitResult> data = new EnumMap<FitType, FitResult>(FitType.class);
        if (consolidatedPoints.size() < MIN_POINTS)
            return new FitReport(data, null);

        // Passing sst 0 gives the constant fit an r squared of 0, so it still beats any fit whose
        // r squared is negative.
        FitResult constantResult = fitCurve(FitType.CONSTANT, consolidatedPoints, yFactor, 0);
        if (constantResult != null) {
            data.put(FitType.CONSTANT, constantResult);
            double sst = constantResult.getSumSquaredErrors();
            // Keeps sst above zero whenever any y value is nonzero, so the other fits reach the
            // ratio branch in fitCurve rather than the sst == 0 branch.
            sst = Math.max(sst, EPSILON * computeScale(consolidatedPoints, yFactor));

            for (FitType fitType : FitType.values()) {
                if (fitType != FitType.CONSTANT) {
                    FitResult fitResult = fitCurve(fitType, consolidatedPoints, yFactor, sst);
                    if (fitResult != null)
                        data.put(fitType, fitResult);
                }
            }
        }
        return new FitReport(data, selectBest(data));
    }

    private static FitResult fitCurve(FitType fitType, List<ConsolidatedPoint> consolidatedPoints, double yFactor, double sst) {
        double[] parameters = computeParameters(fitType, consolidatedPoints, yFactor);

        if (parameters == null)
            return null;

        ParametricRealFunction function = fitType.getFunction();

        double sse = 0;
        int pointCount = 0;
        for (ConsolidatedPoint consolidatedPoint : consolidatedPoints) {
            double x = consolidatedPoint.getX();
            // Zero-count points, and x = 0 for the log types, are skipped here exactly as in
            // computeParameters, so pointCount matches the points the fit used.
            if (consolidatedPoint.getCount() > 0 && fitType.isAllowed(x)) {
                ++pointCount;
    
                // the observed y value is the scaled sum divided by the count at that x
                double yObserved = consolidatedPoint.getSum() * yFactor / consolidatedPoint.getCount();
                double yFit = 0;
                try {
                    yFit = function.value(x, parameters);
                } catch (FunctionEvaluationException e) {
                    // On failure yFit stays 0, so the point adds its whole observed value squared,
                    // times its count, to sse.
                    e.printStackTrace();
                }
    
                double evalDiff = yFit - yObserved;
                sse += evalDiff * evalDiff * consolidatedPoint.getCount();
            }
        }

        double r2;
        // sst == 0 indicates that we are fitting the constant function in which case r^2 makes no sense
        if (sst == 0) {
            r2 = 0;
        } else if (sse == 0) {
            // perfect fit
            r2 = 1;
        } else {
            // the residual degrees of freedom (points less parameters) must be positive, otherwise the fit is discarded
            int nMinusP = pointCount - fitType.getParameterCount();
            if (nMinusP <= 0)
                return null;

            // if the sum of squared errors is very high, then the quotient could be large enough to give a negative r^2
            r2 = 1 - (sse / nMinusP) / (sst / (pointCount - 1));

            if (Double.isNaN(r2))
                r2 = 0;
        }

        return new FitResult(fitType, sse, r2, parameters);
    }

    private static double[] computeParameters(FitType fitType, List<ConsolidatedPoint> consolidatedPoints, double yFactor) {
        // A new fitter for each call, since observed points accumulate in it.
        CurveFitter curveFitter = new CurveFitter(new LevenbergMarquardtOptimizer());

        for (ConsolidatedPoint consolidatedPoint : consolidatedPoints)
            if (consolidatedPoint.getCount() > 0 && fitType.isAllowed(consolidatedPoint.getX()))
                curveFitter.addObservedPoint(consolidatedPoint.getCount(), consolidatedPoint.getX(), consolidatedPoint.getSum() * yFactor / consolidatedPoint.getCount());

        double[] parameters;
        try {
            // The type's parameter array is the starting guess; any exception from the optimizer
            // yields null, and the type is then left out of the report.
            parameters = curveFitter.fit(fitType.getFunction(), fitType.getParameters());
        }
        catch (Exception e) {
            e.printStackTrace();
            parameters = null;
        }
        return parameters;
    }

    /**
     * Computes the weighted sum of the squared y values.
     */
    private static double computeScale(List<ConsolidatedPoint> consolidatedPoints, double yFactor) {
        double total = 0d;

        for (ConsolidatedPoint consolidatedPoint : consolidatedPoints) {
            if (consolidatedPoint.getCount() > 0) {
                // E.g. count 2 with sum 6 and yFactor 1 gives mean 3 and adds 2 * 9 = 18.
                double val = consolidatedPoint.getSum() * yFactor / consolidatedPoint.getCount();
                total += consolidatedPoint.getCount() * val * val;
            }
        }

        return total;
    }

    private static FitType selectBest(EnumMap<FitType, FitResult> data) {
        FitResult best = null;

        double bestR = Float.NEGATIVE_INFINITY;
        for (FitResult fitResult : data.values()) {
            double r2 = fitResult.getRSquared();
            // The strict comparison keeps the earlier type in enum order on a tie; an empty map
            // returns null.
            if (r2 > bestR) {
                best = fitResult;
                bestR = r2;
            }
        }

        return best != null ? best.getType() : null;
    }

    private CurveFitting() {}
}
