package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;
import com.zendeno.core.model.telemetry.Snapshot;

/**
 * The feed of the recorded throughput telemetry. It has no series in this library.
 */
public class RecordedThroughputFeed extends DataFeed {
  public RecordedThroughputFeed(TelemetrySession parent) {
    super(parent, TelemetryType.RECORDED_THROUGHPUT);
  }

  @Override
  public FeedState getDefaultState() {
    return null;
  }

  @Override
  protected void buildChildren() {
  }

  @Override
  protected void applySnapshot(Snapshot snapshot) {
  }
}
