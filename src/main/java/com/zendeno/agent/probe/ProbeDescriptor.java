package com.zendeno.agent.probe;

/**
 * Describes a probe of the profiled JVM.
 */
public class ProbeDescriptor {
}
