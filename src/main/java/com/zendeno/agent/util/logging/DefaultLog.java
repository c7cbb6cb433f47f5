/*
 * The agent's log: messages go to standard error with the agent's prefix.
 */
package com.zendeno.agent.util.logging;

public class DefaultLog implements Log {
    public static final Log INSTANCE = new DefaultLog();

    private static final String PREFIX = "ZendeNo> ";

    private DefaultLog() {
    }

    @Override
    public void info(String message) {
        System.err.println(PREFIX + message);
    }

    @Override
    public void error(String message, Throwable cause) {
        System.err.println(PREFIX + message);
        cause.printStackTrace();
    }
}
