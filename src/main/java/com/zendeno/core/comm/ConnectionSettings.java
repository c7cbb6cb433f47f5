package com.zendeno.core.comm;

/**
 * The settings a connection was made with.
 */
public class ConnectionSettings {
}
