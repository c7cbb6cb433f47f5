package com.zendeno.core.data;

/**
 * The state of the complexity recording of a connection.
 */
public class ComplexityState {
}
