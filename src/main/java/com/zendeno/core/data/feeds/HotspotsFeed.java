/*
 * Defines a probe-tracker feed whose series follow thread run states. Four states reuse the label
 * and key of a RunState, and a fifth, TOTAL, has its own label and key. Each state becomes a
 * FeedNode, and TOTAL is registered as the total node, which getTotalNode finds again by that
 * state. Nodes are built only when the feed has a name, so the one-argument constructor, which
 * sets no name, leaves the feed without nodes when it is built.
 */
package com.zendeno.core.data.feeds;

import com.zendeno.agent.probe.structures.ProbeKind;
import com.zendeno.core.Messages;
import com.zendeno.core.model.threads.RunState;
import com.zendeno.core.data.FeedNode;
import com.zendeno.core.data.TelemetrySession;
import com.zendeno.core.ui.ThreadColors;

import java.awt.Color;

public class HotspotsFeed extends ProbeTrackerFeed {
  /**
   * Each state carries the color of its series and an id. Ids run from 0 to 4 in declaration
   * order, so TOTAL comes after the four run states.
   */
  public static enum HotspotState implements FeedState {
    RUNNABLE(RunState.RUNNING, ThreadColors.RUNNABLE, 0),
    WAITING(RunState.SLEEPING, ThreadColors.WAITING, 1),
    BLOCKED(RunState.BLOCKING, ThreadColors.BLOCKED, 2),
    NET_IO(RunState.NET_IO, ThreadColors.NET_IO, 3),
    TOTAL(Messages.get("probe.tracker.hotspots.total"), "total", new Color(0xff00ff), 4);
    private final String label;
    private final String key;
    private final Color color;
    private final Integer id;

    private HotspotState(String label, String key, Color color, Integer id) {
      this.label = label;
      this.key = key;
      this.color = color;
      this.id = id;
    }

    /**
     * Copies the label and key from the given RunState, so these series share wording and keys
     * with that run state.
     */
    private HotspotState(RunState value, Color color, Integer id) {
      this(value.getLabel(), value.getKey(), color, id);
    }

    @Override
    public String toString() {
      return label;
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
      return key;
    }

    @Override
    public Integer getId() {
      return id;
    }
  }

  public HotspotsFeed(TelemetrySession parent) {
    super(parent);
  }

  public HotspotsFeed(TelemetrySession parent, String name) {
    super(parent, name);
    // Runs after super has stored the name, because buildChildren checks getName before adding any
    // node.
    initChildren();
  }

  @Override
  public FeedType getType() {
    return FeedType.HOTSPOTS;
  }

  @Override
  public FeedState getDefaultState() {
    return HotspotState.RUNNABLE;
  }

  @Override
  public ProbeKind getStructureType() {
    return ProbeKind.DEFAULT;
  }

  @Override
  public FeedNode getTotalNode() {
    return findNode(HotspotState.TOTAL);
  }

  @Override
  protected void buildChildren() {
    // Without a name no node is added, not even the total node.
    if (getName() != null) {
      addTotalNode(new FeedNode(this, HotspotState.TOTAL));
      addNode(new FeedNode(this, HotspotState.RUNNABLE));
      addNode(new FeedNode(this, HotspotState.WAITING));
      addNode(new FeedNode(this, HotspotState.BLOCKED));
      addNode(new FeedNode(this, HotspotState.NET_IO));
    }
  }
}
