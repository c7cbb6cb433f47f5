package com.zendeno.core.comm.results;

/**
 * The result of a command.
 */
public class CommandResult {
}
