package com.zendeno.core.comm.results;

/**
 * The state of the monitor recording of a connection.
 */
public class MonitorState {
}
