/*
 * The library an interception belongs to, for interceptions that only apply when it is there.
 */
package com.zendeno.agent.util;

public enum InterceptionGroup {
    KAFKA,
    MONGO_SYNC,
    MONGO_3_ASYNC,
    MONGO_4_ASYNC
}
