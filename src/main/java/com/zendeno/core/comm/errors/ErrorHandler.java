package com.zendeno.core.comm.errors;

/**
 * Is told when a command fails.
 */
@FunctionalInterface
public interface ErrorHandler {
    void handleError(Throwable error);
}
