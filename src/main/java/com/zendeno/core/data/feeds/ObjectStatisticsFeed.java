package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;
import com.zendeno.core.model.telemetry.Snapshot;

/**
 * The feed of the recorded objects telemetry. It has no series in this library.
 */
public class ObjectStatisticsFeed extends DataFeed {
  public ObjectStatisticsFeed(TelemetrySession parent) {
    super(parent, TelemetryType.OBJECT_STATISTICS);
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
