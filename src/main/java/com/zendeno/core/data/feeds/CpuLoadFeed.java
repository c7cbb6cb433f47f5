package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;

/**
 * The feed of the CPU load telemetry.
 */
public class CpuLoadFeed extends NoSeriesFeed {
  public CpuLoadFeed(TelemetrySession parent) {
    super(parent, TelemetryType.CPU_LOAD);
  }
}
