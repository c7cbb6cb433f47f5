package com.zendeno.core.comm.results;

/**
 * The state of the snapshot of a connection.
 */
public class SnapshotState {
}
