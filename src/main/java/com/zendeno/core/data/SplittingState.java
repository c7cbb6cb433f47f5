package com.zendeno.core.data;

/**
 * The state of the call tree splitting of a connection.
 */
public class SplittingState {
}
