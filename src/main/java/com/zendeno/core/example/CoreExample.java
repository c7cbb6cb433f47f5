package com.zendeno.core.example;

import com.zendeno.agent.data.ConsolidatedPoint;
import com.zendeno.core.fit.CurveFitting;
import com.zendeno.core.fit.FitReport;
import com.zendeno.core.fit.FitResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A short run of the core library; the first argument selects the job:
 * <pre>
 * fit x1 count1 sum1 x2 count2 sum2 ...   fits every curve type to the points and prints the report
 * </pre>
 */
public class CoreExample {

    public static void main(String[] args) {
        String job = args.length > 0 ? args[0] : "";
        String[] jobArgs = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        if (job.equals("fit") && jobArgs.length % 3 == 0)
            fit(jobArgs);
        else
            System.err.println("usage: CoreExample fit x1 count1 sum1 x2 count2 sum2 ...");
    }

    private static void fit(String[] args) {
        List<ConsolidatedPoint> points = new ArrayList<ConsolidatedPoint>();
        for (int i = 0; i < args.length; i += 3)
            points.add(new ConsolidatedPoint(Double.parseDouble(args[i]), Long.parseLong(args[i + 1]), Double.parseDouble(args[i + 2])));

        FitReport report = CurveFitting.fit(points, 1);
        for (FitResult result : report.getResults().values()) {
            System.out.printf(Locale.ROOT, "%-12s r2 = %8.5f  sse = %10.4g  parameters = %s%n", result.getType(),
                    result.getRSquared(), result.getSumSquaredErrors(), Arrays.toString(result.getParameters()));
        }
        if (report.getBestType() != null)
            System.out.println("best fit: " + report.getBestType());
        else
            System.out.println("no fit: at least " + CurveFitting.MIN_POINTS + " points are needed");
    }
}
