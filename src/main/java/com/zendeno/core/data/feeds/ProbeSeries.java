package com.zendeno.core.data.feeds;

import com.zendeno.agent.probe.structures.ProbeRecord;
import com.zendeno.core.data.SeriesColors;

import java.awt.Color;

/**
 * The state of the series of one probe telemetry line.
 */
public class ProbeSeries implements FeedState {
  private final ProbeRecord probe;
  private final int index;

  public ProbeSeries(ProbeRecord probe, int index) {
    this.probe = probe;
    this.index = index;
  }

  @Override
  public Color getColor() {
    return SeriesColors.forIndex(index);
  }

  @Override
  public String getLabel() {
    return probe.getName();
  }

  @Override
  public String getKey() {
    return probe.getName();
  }

  @Override
  public Integer getId() {
    return index;
  }
}
