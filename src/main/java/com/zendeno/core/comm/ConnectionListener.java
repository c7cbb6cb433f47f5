package com.zendeno.core.comm;

/**
 * Is told about the events of a connection.
 */
public interface ConnectionListener {
}
