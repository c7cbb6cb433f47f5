/*
 * Hotspot naming source, stored as "topic" or "script". fromValue does an exact, case-sensitive
 * match and returns the supplied default for unmatched input, including null or an empty string.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.EnumNames;

public enum HotspotNameType {
  TOPIC("topic"),
  SCRIPT("script");

  public static HotspotNameType fromValue(String value, HotspotNameType defaultValue) {
    for (HotspotNameType type : values()) {
      if (type.value.equals(value)) {
        return type;
      }
    }
    return defaultValue;
  }

  private final String value;

  HotspotNameType(String value) {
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
