package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;

/**
 * The feed of the recorded objects telemetry.
 */
public class ObjectStatisticsFeed extends NoSeriesFeed {
  public ObjectStatisticsFeed(TelemetrySession parent) {
    super(parent, TelemetryType.OBJECT_STATISTICS);
  }
}
