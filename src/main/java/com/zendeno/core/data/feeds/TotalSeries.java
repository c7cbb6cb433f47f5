package com.zendeno.core.data.feeds;

import java.awt.Color;

/**
 * The state of a total line.
 */
public class TotalSeries implements FeedState {
  private final String label;
  private final Color color;
  private final int index;

  public TotalSeries(String label, Color color, int index) {
    this.label = label;
    this.color = color;
    this.index = index;
  }

  @Override
  public Color getColor() {
    return color;
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public String getKey() {
    return "total";
  }

  @Override
  public Integer getId() {
    return index;
  }
}
