package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;

/**
 * The feed of the recorded throughput telemetry.
 */
public class RecordedThroughputFeed extends NoSeriesFeed {
  public RecordedThroughputFeed(TelemetrySession parent) {
    super(parent, TelemetryType.RECORDED_THROUGHPUT);
  }
}
