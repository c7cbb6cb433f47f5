package com.zendeno.core.comm.results;

/**
 * The result of saving a snapshot.
 */
public class SnapshotResult {
}
