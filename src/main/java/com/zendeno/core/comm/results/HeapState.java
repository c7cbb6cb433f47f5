package com.zendeno.core.comm.results;

/**
 * The state of the heap of the profiled JVM.
 */
public class HeapState {
}
