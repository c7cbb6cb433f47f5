package com.zendeno.core.data;

/**
 * An event of the data of a connection.
 */
public class DataEvent {
}
