package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;
import com.zendeno.core.model.telemetry.Snapshot;

/**
 * The feed of the CPU load telemetry. It has no series in this library.
 */
public class CpuLoadFeed extends DataFeed {
  public CpuLoadFeed(TelemetrySession parent) {
    super(parent, TelemetryType.CPU_LOAD);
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
