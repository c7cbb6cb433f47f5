/*
 * The telemetry of one probe: the names of its telemetries and the values sampled each sampling
 * interval, one row per sample. Long.MIN_VALUE is a value that was not measured.
 */
package com.zendeno.agent.probe.telemetry;

import java.util.ArrayList;
import java.util.List;

public class TelemetryData {
    private final List<String> names;
    private final List<long[]> samples = new ArrayList<>();

    public TelemetryData(List<String> names) {
        this.names = List.copyOf(names);
    }

    public List<String> getNames() {
        return names;
    }

    public synchronized void addSample(long[] values) {
        samples.add(values.clone());
    }

    public synchronized List<long[]> getSamples() {
        return new ArrayList<>(samples);
    }
}
