package com.zendeno.core.comm.results;

/**
 * The state of the heap dump of a connection.
 */
public class HeapDumpState {
}
