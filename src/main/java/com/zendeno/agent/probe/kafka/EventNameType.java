/*
 * Event naming source for the Kafka probe, stored as "hotspot" or "script". fromValue returns the
 * constant whose stored string matches exactly, and the given default for any other value,
 * including null.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.EnumNames;

public enum EventNameType {
  HOTSPOT("hotspot"),
  SCRIPT("script");

  public static EventNameType fromValue(String value, EventNameType defaultValue) {
    for (EventNameType type : values()) {
      if (type.value.equals(value)) {
        return type;
      }
    }
    return defaultValue;
  }

  private final String value;

  EventNameType(String value) {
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
