package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;

/**
 * The detailed feed of the recorded throughput telemetry.
 */
public class RecordedThroughputDetailFeed extends RecordedThroughputFeed {
  public RecordedThroughputDetailFeed(TelemetrySession parent) {
    super(parent);
  }
}
