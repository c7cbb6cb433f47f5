/*
 * A probe with custom telemetries (ProbeMetaData.addCustomTelemetry). Each sampling interval the
 * sampler asks it for one value per custom telemetry, in the order they were added; Long.MIN_VALUE
 * means no value in this interval.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.telemetry.TelemetryData;

public interface TelemetryProvider {
    void fillTelemetryData(TelemetryData data, long[] values);
}
