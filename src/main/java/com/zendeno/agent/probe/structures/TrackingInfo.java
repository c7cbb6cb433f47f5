/*
 * What a tracking request of a probe tracks. Passed through Agent.setProbeTracking to the probe's
 * settings and kept in ProbeRegistry for probes added later.
 */
package com.zendeno.agent.probe.structures;

public class TrackingInfo {
}
