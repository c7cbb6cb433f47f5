/*
 * The type of an additional data column of a probe's events: a number, a number summed over
 * events, or a list of model instructions.
 */
package com.zendeno.agent.probe.structures;

public enum AdditionalDataType {
    INT,
    INT_COUNT,
    MODEL_INSTRUCTIONS
}
