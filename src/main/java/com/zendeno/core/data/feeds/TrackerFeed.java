package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;
import com.zendeno.core.model.telemetry.Snapshot;

/**
 * The feed of the class and probe trackers. It has no series in this library.
 */
public class TrackerFeed extends DataFeed {
  public TrackerFeed(TelemetrySession parent) {
    super(parent, TelemetryType.CLASS_TRACKER);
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
