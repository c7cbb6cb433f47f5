package com.zendeno.core.data;

import com.zendeno.agent.util.collections.IntArrayBuilder;
import com.zendeno.core.data.feeds.DataFeed;
import com.zendeno.core.data.feeds.FeedState;

/**
 * One series of a feed: the values of one state with the times they were taken at.
 */
public class FeedNode {
  private final DataFeed feed;
  private final FeedState state;
  private final IntArrayBuilder values = new IntArrayBuilder();
  private final IntArrayBuilder times = new IntArrayBuilder();
  private int width;

  public FeedNode(DataFeed feed, FeedState state) {
    this.feed = feed;
    this.state = state;
  }

  public FeedState getState() {
    return state;
  }

  /**
   * Sets the line width of the series.
   */
  public FeedNode setWidth(int width) {
    this.width = width;
    return this;
  }

  public void addValues(int[] values, int[] times) {
    addValues(values, times, 0);
  }

  /**
   * Adds the values taken at the given times, shifted by timeOffset. Null arrays add nothing.
   */
  public void addValues(int[] values, int[] times, int timeOffset) {
    if (values == null) {
      return;
    }
    for (int i = 0; i < values.length; i++) {
      this.values.add(values[i]);
      this.times.add(times[i] + timeOffset);
    }
  }

  public int[] getValues() {
    return values.toArray();
  }

  public int[] getTimes() {
    return times.toArray();
  }
}
