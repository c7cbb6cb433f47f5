package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;

/**
 * The feed of the classes telemetry.
 */
public class ClassStatisticsFeed extends NoSeriesFeed {
  public ClassStatisticsFeed(TelemetrySession parent) {
    super(parent, TelemetryType.CLASS_STATISTICS);
  }
}
