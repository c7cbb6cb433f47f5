/*
 * Builds a feed with one series per recorded probe, plus a total series when that is requested and
 * there is more than one probe. distributeValues takes one IntArrayBuilder per probe series. It
 * drops entries marked Integer.MIN_VALUE as missing, together with their timestamps, and sums the
 * present values into the total. The scale is ten to the exponent of the first probe, and the
 * structure type and value also come from the first probe. The flags and probes are written ahead
 * of the superclass fields, and reading rebuilds the scale and nodes from the probes.
 */
package com.zendeno.core.data.feeds;

import com.zendeno.agent.util.collections.IntArrayBuilder;
import com.zendeno.agent.probe.structures.ProbeKind;
import com.zendeno.agent.probe.structures.ProbeRecord;
import com.zendeno.core.Messages;
import com.zendeno.core.model.telemetry.Snapshot;
import com.zendeno.core.data.FeedNode;
import com.zendeno.core.data.SeriesColors;
import com.zendeno.core.data.TelemetrySession;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProbeTelemetryFeed extends DataFeed {
  /**
   * Stays 1 unless computeScale finds a probe.
   */
  private double scale = 1;

  private List<ProbeRecord> probes;
  private boolean stacked;
  private boolean showTotal;

  /**
   * The private constructor sets no probes, so readFields must supply them and build the nodes
   * before the feed is used.
   */
  public static ProbeTelemetryFeed read(DataInput in, int majorVersion, TelemetrySession parent) throws IOException {
    ProbeTelemetryFeed result = new ProbeTelemetryFeed(parent);
    result.readFields(in, majorVersion);
    return result;
  }

  public ProbeTelemetryFeed(List<ProbeRecord> probes, boolean showTotal, boolean stacked, TelemetrySession parent) {
    super(parent, TelemetryType.PROBE_TELEMETRY);
    this.probes = probes;
    computeScale();
    this.showTotal = showTotal;
    this.stacked = stacked;

    // Probes, scale and both flags are assigned before this call, so node building sees their
    // final values.
    initChildren();
  }

  private void computeScale() {
    if (probes != null && !probes.isEmpty()) {
      // For example, an exponent of -3 gives a scale of 0.001. A null or empty list keeps the
      // current scale.
      scale = Math.pow(10, probes.getFirst().getExponent());
    }
  }

  public List<ProbeRecord> getProbes() {
    return probes;
  }

  private ProbeTelemetryFeed(TelemetrySession parent) {
    super(parent, TelemetryType.PROBE_TELEMETRY);
  }

  public boolean getShowTotal() {
    return showTotal;
  }

  @Override
  public boolean isStacked() {
    return stacked;
  }

  @Override
  protected boolean isCumulative() {
    return false;
  }

  @Override
  public FeedState getDefaultState() {
    return getNodes().get(0).getState();
  }

  @Override
  protected void buildChildren() {
    int size = probes.size();
    for (int i = 0; i < size; i++) {
      ProbeSeries probeSeries = new ProbeSeries(probes.get(i), i);
      addNode(new FeedNode(this, probeSeries));
    }
    // The total takes the next color index and id after the probes; with three probes it takes
    // index 3. A single probe never gets a total.
    if (size > 1 && showTotal) {
      addTotalNode(new FeedNode(this, new TotalSeries(Messages.get("total.line.label"), SeriesColors.forIndex(size), size)));
    }
  }

  @Override
  public ProbeKind getStructureType() {
    // Requires a non-empty probe list, because getFirst throws NoSuchElementException on an empty
    // one.
    return probes.getFirst().getKind();
  }

  @Override
  public double getScale() {
    return scale;
  }

  @Override
  public double getValue() {
    return probes.getFirst().getValue();
  }

  @Override
  protected void applySnapshot(Snapshot snapshot) {
  }

  /*
      Distributes values across all nodes, excluding the total node itself,
      recalculating the total node in the process.
   */
  public int distributeValues(IntArrayBuilder[] builders, int startIdx, int[] times, int timeOffset) {
    // Builders are consumed in node iteration order, starting at startIdx, one per non-total node.
    // The returned count tells the caller how many were used.
    FeedNode totalNode = getTotalNode();
    int count = 0;
    int[] total = null;
    for (FeedNode node : getNodes().values()) {
      if (node == totalNode) {
        continue;
      }
      int[] values = builders[startIdx + count].toArray();
      // Sized from the first series. Integer.MIN_VALUE marks a slot that no series has filled yet.
      if (total == null) {
        total = new int[values.length];
        Arrays.fill(total, Integer.MIN_VALUE);
      }
      for (int i = 0; i < values.length; i++) {
        int value = values[i];
        if (value == Integer.MIN_VALUE) {
          continue;
        }
        // A slot becomes 0 only when some series has a value there, so a slot missing in every
        // series stays missing. For example, [5, MIN, 2] and [1, MIN, MIN] give [6, MIN, 2].
        if (total[i] == Integer.MIN_VALUE) {
          total[i] = 0;
        }
        total[i] += value;
      }
      // Filtering values and times by the same truth array keeps them aligned: [5, MIN, 2] with
      // times [t0, t1, t2] becomes [5, 2] and [t0, t2].
      node.addValues(filterValid(values, values), filterValid(times, values), timeOffset);
      count++;
    }
    if (totalNode != null) {
      if (total != null) {
        // Either filterValid call may return null when every slot is missing.
        totalNode.addValues(filterValid(total, total), filterValid(times, total), timeOffset);
      }
    }
    return count;
  }

  // keeps only the entries of values whose position in truth holds a value
  private static int[] filterValid(int[] values, int[] truth) {
    // When nothing is missing, the input array itself is returned, not a copy.
    if (!hasMissing(truth)) {
      return values;
    }
    IntArrayBuilder filtered = new IntArrayBuilder();
    for (int i = 0; i < truth.length; i++) {
      if (truth[i] != Integer.MIN_VALUE) {
        filtered.add(values[i]);
      }
    }
    // Returns null rather than an empty array when every entry is missing.
    return filtered.isEmpty() ? null : filtered.toArray();
  }

  private static boolean hasMissing(int[] values) {
    for (int value : values) {
      if (value == Integer.MIN_VALUE) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void writeFields(DataOutput out) throws IOException {
    // The field order must match readFields: both flags, then the probe list, then the superclass
    // fields.
    out.writeBoolean(showTotal);
    out.writeBoolean(stacked);
    out.writeInt(probes.size());
    for (ProbeRecord probe : probes) {
      probe.writeFields(out);
    }
    super.writeFields(out);
  }

  @Override
  public boolean readFields(DataInput in, int majorVersion) throws IOException {
    // Data older than major version 35 has no flags, so both stay false.
    if (majorVersion >= 35) {
      showTotal = in.readBoolean();
      stacked = in.readBoolean();
    }
    probes = new ArrayList<>();
    ProbeRecord.readList(probes, in, majorVersion);
    // The scale and nodes are rebuilt from the probes just read, before the superclass fields are
    // read.
    computeScale();
    initChildren();
    return super.readFields(in, majorVersion);
  }
}
