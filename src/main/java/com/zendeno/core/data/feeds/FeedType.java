package com.zendeno.core.data.feeds;

/**
 * The types of probe tracker feeds.
 */
public enum FeedType {
  HOTSPOTS
}
