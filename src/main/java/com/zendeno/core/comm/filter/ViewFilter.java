package com.zendeno.core.comm.filter;

/**
 * The filter of the views of a connection.
 */
public class ViewFilter {
}
