package com.zendeno.core.comm;

/**
 * The profiling session that a connection belongs to.
 */
public class ProfilingSession {
}
