/*
 * Serves as the base for named probe-tracker feeds. The name is returned by toString, written with
 * writeUTF ahead of the superclass fields and read back in the same order. These feeds take no
 * values from snapshots and are not cumulative.
 */
package com.zendeno.core.data.feeds;

import com.zendeno.core.model.telemetry.Snapshot;
import com.zendeno.core.data.TelemetrySession;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class ProbeTrackerFeed extends DataFeed {
  private String name;

  public abstract FeedType getType();

  public ProbeTrackerFeed(TelemetrySession parent) {
    super(parent, TelemetryType.PROBE_TRACKER);
  }

  public ProbeTrackerFeed(TelemetrySession parent, String name) {
    super(parent, TelemetryType.PROBE_TRACKER);
    this.name = name;
  }

  @Override
  protected void applySnapshot(Snapshot snapshot) {
  }

  protected String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  protected boolean isCumulative() {
    return false;
  }

  @Override
  public boolean readFields(DataInput in, int majorVersion) throws IOException {
    // A null input reads nothing and returns false.
    if (in == null) {
      return false;
    }
    name = in.readUTF();
    return super.readFields(in, majorVersion);
  }

  @Override
  public void writeFields(DataOutput out) throws IOException {
    out.writeUTF(name);
    super.writeFields(out);
  }
}
