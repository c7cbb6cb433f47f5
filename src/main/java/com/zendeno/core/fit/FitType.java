/*
 * Defines the candidate curve shapes for CurveFitting, each as a parametric function with its
 * gradient, a parameter count, a starting guess array and a flag that excludes x = 0. Every
 * function except CONSTANT has the form a * g(x) + b, or exp(a * x) + b for EXPONENTIAL, with
 * parameters[0] as a and parameters[1] as b. Each constant also carries a label looked up through
 * Messages and a key derived from its name.
 */
package com.zendeno.core.fit;

import com.welneria.framework.util.Keyed;
import com.zendeno.core.Messages;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.optimization.fitting.ParametricRealFunction;

public enum FitType implements Keyed {

    CONSTANT(Messages.text("fit.type.constant"), new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            return parameters[0];
        }
        // Gives the partial derivative of the value for each parameter, in parameter order, which
        // the optimizer needs for its Jacobian.
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            return new double[]{1};
        }
    }, 1),

    LINEAR(Messages.text("fit.type.linear"), new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            return parameters[0] * x + parameters[1];
        }
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            return new double[]{x, 1};
        }
    }, 2),

    QUADRATIC(Messages.text("fit.type.quadratic"), new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            return parameters[0] * x * x + parameters[1];
        }
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            return new double[]{x * x, 1};
        }
    }, 2),

    CUBIC(Messages.text("fit.type.cubic"), new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            return parameters[0] * x * x * x + parameters[1];
        }
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            return new double[]{x * x * x, 1};
        }
    }, 2),

    EXPONENTIAL(Messages.text("fit.type.exponential"), new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            return Math.exp(parameters[0] * x) + parameters[1];
        }
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            // The derivative of exp(a * x) with respect to a is x * exp(a * x); the offset b has
            // derivative 1.
            return new double[]{Math.exp(parameters[0] * x) * x, 1};
        }
    }, 2),

    /**
     * The trailing true flag makes isAllowed reject x = 0, where Math.log returns negative
     * infinity.
     */
    LOGARITHMIC(Messages.text("fit.type.logarithmic"), new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            return parameters[0] * Math.log(x) + parameters[1];
        }
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            return new double[]{Math.log(x), 1};
        }
    }, 2, true),

    N_LOG_N(Messages.text("fit.type.n.log.n"), new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            return parameters[0] * Math.log(x) * x + parameters[1];
        }
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            return new double[]{Math.log(x) * x, 1};
        }
    }, 2, true);

    private final String label;
    private final ParametricRealFunction function;
    private final int parameterCount;
    /**
     * Created once per constant with length parameterCount, so it starts filled with zeros, and
     * passed to the fitter as the initial guess.
     */
    private final double[] parameters;
    private final boolean requiresNonZero;

    /**
     * Linear search over all constants; an unknown key returns null, while e.g. "n_log_n" gives
     * N_LOG_N.
     */
    public static FitType fromKey(String key) {
        for (FitType fitType : values()) {
            if (fitType.getKey().equals(key))
                return fitType;
        }
        return null;
    }

    private FitType(String label, ParametricRealFunction function, int parameterCount) {
        // Types built this way accept every x, including 0.
        this(label, function, parameterCount, false);
    }

    private FitType(String label, ParametricRealFunction function, int parameterCount, boolean requiresNonZero) {
        this.label = label;
        this.function = function;
        this.parameterCount = parameterCount;
        this.parameters = new double[this.parameterCount];
        this.requiresNonZero = requiresNonZero;
    }

    public boolean isAllowed(double x) {
        // E.g. LOGARITHMIC.isAllowed(0) is false, while LINEAR.isAllowed(0) is true.
        return x != 0 || !requiresNonZero;
    }

    public ParametricRealFunction getFunction() {
        return function;
    }

    public int getParameterCount() {
        return parameterCount;
    }

    public double[] getParameters() {
        return parameters;
    }

    @Override
    public String getKey() {
        // Keys are the lowercase constant names, which fromKey relies on.
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        // Returns the Messages text fetched when the enum was initialized, not the constant name.
        return label;
    }
}
