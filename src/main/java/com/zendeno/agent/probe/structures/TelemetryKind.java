/*
 * What a probe's custom telemetry measures: a count per sampling interval, an average, or an
 * average execution time.
 */
package com.zendeno.agent.probe.structures;

public enum TelemetryKind {
    COUNT,
    AVERAGE,
    TIME
}
