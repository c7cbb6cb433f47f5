package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;

/**
 * The detailed feed of the thread telemetry.
 */
public class ThreadStatisticsDetailFeed extends ThreadStatisticsFeed {
  public ThreadStatisticsDetailFeed(TelemetrySession parent) {
    super(parent);
  }
}
