package com.zendeno.core.comm.results;

/**
 * Updates of a call, hotspot or allocation tree.
 */
public class TreeUpdates {
    /**
     * One update of a tree.
     */
    public static class Update {
    }
}
