package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;

/**
 * The feed of the memory telemetry.
 */
public class HeapFeed extends NoSeriesFeed {
  public HeapFeed(TelemetrySession parent) {
    super(parent, TelemetryType.HEAP_STATISTICS);
  }
}
