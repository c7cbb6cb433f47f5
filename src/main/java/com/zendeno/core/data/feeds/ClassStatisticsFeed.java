package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;
import com.zendeno.core.model.telemetry.Snapshot;

/**
 * The feed of the classes telemetry. It has no series in this library.
 */
public class ClassStatisticsFeed extends DataFeed {
  public ClassStatisticsFeed(TelemetrySession parent) {
    super(parent, TelemetryType.CLASS_STATISTICS);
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
