package com.zendeno.core.data;

/**
 * An entry of the data of a connection.
 */
public class DataEntry {
}
