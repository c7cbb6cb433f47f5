package com.zendeno.core.comm;

/**
 * The options of a connection.
 */
public class ConnectionOptions {
}
