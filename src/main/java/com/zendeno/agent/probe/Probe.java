/*
 * A probe as the front end's connection finds it: one that samples its own telemetry.
 */
package com.zendeno.agent.probe;

public interface Probe extends TelemetryProvider {
}
