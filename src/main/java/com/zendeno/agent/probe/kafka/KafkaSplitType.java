/*
 * Maps the stored strings "recording" and "always" to split types; fromValue scans the constants
 * and returns the caller's default for any string that matches none, including null and the empty
 * string.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.EnumNames;

public enum KafkaSplitType {
    PROBE_RECORDING("recording"),
    ALWAYS("always");

    private final String value;

    public static KafkaSplitType fromValue(String value, KafkaSplitType defValue) {
        for (KafkaSplitType splitType : values()) {
            if (splitType.value.equals(value)) {
                return splitType;
            }
        }
        return defValue;
    }

    KafkaSplitType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return EnumNames.getDisplayName(this);
    }
}
