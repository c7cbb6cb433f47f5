package com.zendeno.core.data.feeds;

import com.zendeno.core.data.TelemetrySession;

/**
 * The feed of the class and probe trackers.
 */
public class TrackerFeed extends NoSeriesFeed {
  public TrackerFeed(TelemetrySession parent) {
    super(parent, TelemetryType.CLASS_TRACKER);
  }
}
