package com.zendeno.core.fit;

import java.util.EnumMap;

/**
 * The fits of one set of points, by type, and the type with the highest r^2, null if nothing was fitted.
 */
public class FitReport {
    private final EnumMap<FitType, FitResult> results;
    private final FitType bestType;

    public FitReport(EnumMap<FitType, FitResult> results, FitType bestType) {
        this.results = results;
        this.bestType = bestType;
    }

    public EnumMap<FitType, FitResult> getResults() {
        return results;
    }

    public FitType getBestType() {
        return bestType;
    }
}
