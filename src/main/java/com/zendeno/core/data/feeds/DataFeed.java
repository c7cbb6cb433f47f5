package com.zendeno.core.data.feeds;

import com.zendeno.agent.probe.structures.ProbeKind;
import com.zendeno.core.data.FeedNode;
import com.zendeno.core.data.TelemetrySession;
import com.zendeno.core.model.telemetry.Snapshot;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * A telemetry feed: one node (series) per state, filled from telemetry snapshots. The nodes are built by
 * initChildren, or on first use.
 */
public abstract class DataFeed {
  private final TelemetrySession parent;
  private final TelemetryType telemetryType;
  private Map<Integer, FeedNode> nodes;
  private FeedNode totalNode;

  protected DataFeed(TelemetrySession parent, TelemetryType telemetryType) {
    this.parent = parent;
    this.telemetryType = telemetryType;
  }

  public abstract FeedState getDefaultState();

  protected abstract void buildChildren();

  protected abstract void applySnapshot(Snapshot snapshot);

  protected boolean isCumulative() {
    return true;
  }

  public ProbeKind getStructureType() {
    return null;
  }

  public boolean isStacked() {
    return false;
  }

  public double getScale() {
    return 1;
  }

  public double getValue() {
    return 0;
  }

  public boolean isSummary() {
    return false;
  }

  public boolean isSelectable() {
    return true;
  }

  protected void initChildren() {
    nodes = new LinkedHashMap<>();
    totalNode = null;
    buildChildren();
  }

  protected void addNode(FeedNode node) {
    nodes.put(node.getState().getId(), node);
  }

  protected void addTotalNode(FeedNode node) {
    totalNode = node;
    addNode(node);
  }

  /**
   * The nodes keyed by the id of their state, in the order they were added.
   */
  public Map<Integer, FeedNode> getNodes() {
    if (nodes == null) {
      initChildren();
    }
    return nodes;
  }

  public FeedNode getTotalNode() {
    getNodes();
    return totalNode;
  }

  public FeedNode findNode(FeedState state) {
    return getNodes().get(state.getId());
  }

  public void writeFields(DataOutput out) throws IOException {
    for (FeedNode node : getNodes().values()) {
      int[] values = node.getValues();
      int[] times = node.getTimes();
      out.writeInt(values.length);
      for (int i = 0; i < values.length; i++) {
        out.writeInt(times[i]);
        out.writeInt(values[i]);
      }
    }
  }

  public boolean readFields(DataInput in, int majorVersion) throws IOException {
    for (FeedNode node : getNodes().values()) {
      int[] values = new int[in.readInt()];
      int[] times = new int[values.length];
      for (int i = 0; i < values.length; i++) {
        times[i] = in.readInt();
        values[i] = in.readInt();
      }
      node.addValues(values, times);
    }
    return true;
  }
}
