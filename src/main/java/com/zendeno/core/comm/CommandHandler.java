package com.zendeno.core.comm;

/**
 * Handles the commands of a connection.
 */
public class CommandHandler {
}
