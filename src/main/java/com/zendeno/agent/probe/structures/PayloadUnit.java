/*
 * The unit of an additional payload metric.
 */
package com.zendeno.agent.probe.structures;

public enum PayloadUnit {
    BYTES,
    TOKENS
}
