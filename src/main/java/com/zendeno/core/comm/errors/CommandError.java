package com.zendeno.core.comm.errors;

/**
 * An error that the profiled JVM reports for a command.
 */
public class CommandError {
}
