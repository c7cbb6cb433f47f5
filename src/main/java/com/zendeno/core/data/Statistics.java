package com.zendeno.core.data;

/**
 * The statistics of a connection.
 */
public class Statistics {
}
