package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;

/**
 * The feed of the GC telemetry.
 */
public class GcStatisticsFeed extends NoSeriesFeed {
  public GcStatisticsFeed(TelemetrySession parent) {
    super(parent, TelemetryType.GC_STATISTICS);
  }
}
