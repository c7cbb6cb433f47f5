package com.zendeno.core.data;

/**
 * The settings of a telemetry session.
 */
public interface SessionSettings {
  /**
   * Whether the feeds show their details.
   */
  boolean isDetailed();
}
