/*
 * The AI framework an interception belongs to.
 */
package com.zendeno.agent.util;

public enum Framework {
    SPRING_AI,
    LANG_CHAIN_4J
}
