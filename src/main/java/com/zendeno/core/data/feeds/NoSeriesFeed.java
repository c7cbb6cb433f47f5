package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;
import com.zendeno.core.model.telemetry.Snapshot;

/**
 * A feed that TelemetryType creates but that has no series in this library.
 */
public abstract class NoSeriesFeed extends DataFeed {
  protected NoSeriesFeed(TelemetrySession parent, TelemetryType telemetryType) {
    super(parent, telemetryType);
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
