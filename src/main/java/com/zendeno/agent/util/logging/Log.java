/*
 * Where the agent's messages go.
 */
package com.zendeno.agent.util.logging;

public interface Log {
    void info(String message);

    void error(String message, Throwable cause);
}
