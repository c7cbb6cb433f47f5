package com.zendeno.core.fit;

import com.zendeno.agent.data.ConsolidatedPoint;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import static org.junit.jupiter.api.Assertions.*;

class CurveFittingTest {

    private static List<ConsolidatedPoint> points(int from, int to, DoubleUnaryOperator y) {
        List<ConsolidatedPoint> points = new ArrayList<>();
        for (int x = from; x <= to; x++)
            points.add(new ConsolidatedPoint(x, 2, 2 * y.applyAsDouble(x)));
        return points;
    }

    @Test
    void fitsEveryTypeAndPicksLinearForNoisyLine() {
        double[] noise = {0.1, -0.2, 0.15, -0.1, 0.05, -0.15, 0.2, -0.05, 0.1, -0.1};
        FitReport report = CurveFitting.fit(points(1, 10, x -> 2 * x + 1 + noise[(int) x - 1]), 1);
        assertEquals(FitType.values().length, report.getResults().size());
        assertEquals(FitType.LINEAR, report.getBestType());
        double[] p = report.getResults().get(FitType.LINEAR).getParameters();
        assertEquals(2, p[0], 0.05);
        assertEquals(1, p[1], 0.3);
        assertEquals("Linear", FitType.LINEAR.toString());
        assertEquals(FitType.N_LOG_N, FitType.fromKey("n_log_n"));
        // five points leave three degrees of freedom to a two-parameter fit
        assertEquals(FitType.LINEAR, CurveFitting.fit(points(1, 5, x -> 2 * x + 1 + noise[(int) x - 1]), 1).getBestType());
    }

    @Test
    void fewerThanMinPointsGiveEmptyReport() {
        FitReport report = CurveFitting.fit(points(1, CurveFitting.MIN_POINTS - 1, x -> x), 1);
        assertTrue(report.getResults().isEmpty());
        assertNull(report.getBestType());
    }

    @Test
    void perfectFitHasRSquaredOne() {
        // y factor 1000: the sums are in thousandths
        FitReport report = CurveFitting.fit(points(1, 8, x -> (3 * x * x + 5) / 1000), 1000);
        assertEquals(FitType.QUADRATIC, report.getBestType());
        FitResult quadratic = report.getResults().get(FitType.QUADRATIC);
        assertEquals(1, quadratic.getRSquared(), 1e-9);
        assertArrayEquals(new double[] {3, 5}, quadratic.getParameters(), 1e-6);
    }

    @Test
    void pointsAtXZeroAreLeftOutOfLogarithmicFits() {
        assertFalse(FitType.LOGARITHMIC.isAllowed(0));
        assertTrue(FitType.LINEAR.isAllowed(0));
        List<ConsolidatedPoint> points = points(1, 8, x -> 3 * Math.log(x) + 2);
        // an outlier at x = 0, where log is undefined: only the types that allow it see it
        points.add(new ConsolidatedPoint(0, 1, 1000));
        FitReport report = CurveFitting.fit(points, 1);
        assertEquals(FitType.LOGARITHMIC, report.getBestType());
        FitResult log = report.getResults().get(FitType.LOGARITHMIC);
        assertEquals(1, log.getRSquared(), 1e-9);
        assertTrue(Double.isFinite(report.getResults().get(FitType.N_LOG_N).getSumSquaredErrors()));
    }
}
