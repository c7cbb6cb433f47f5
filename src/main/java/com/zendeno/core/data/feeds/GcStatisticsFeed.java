package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;
import com.zendeno.core.model.telemetry.Snapshot;

/**
 * The feed of the GC telemetry. It has no series in this library.
 */
public class GcStatisticsFeed extends DataFeed {
  public GcStatisticsFeed(TelemetrySession parent) {
    super(parent, TelemetryType.GC_STATISTICS);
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
