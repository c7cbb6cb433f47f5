package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;

/**
 * The detailed feed of the classes telemetry.
 */
public class ClassStatisticsDetailFeed extends ClassStatisticsFeed {
  public ClassStatisticsDetailFeed(TelemetrySession parent) {
    super(parent);
  }
}
