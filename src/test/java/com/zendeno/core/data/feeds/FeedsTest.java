package com.zendeno.core.data.feeds;

import com.zendeno.agent.probe.structures.ProbeKind;
import com.zendeno.agent.probe.structures.ProbeRecord;
import com.zendeno.agent.util.collections.IntArrayBuilder;
import com.zendeno.core.data.FeedNode;
import com.zendeno.core.data.TelemetrySession;
import com.zendeno.core.model.telemetry.Snapshot;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FeedsTest {
  private static final int GAP = Integer.MIN_VALUE;

  private static TelemetrySession session(boolean detailed) {
    return () -> () -> detailed;
  }

  private static IntArrayBuilder column(int... values) {
    IntArrayBuilder builder = new IntArrayBuilder();
    for (int value : values) {
      builder.add(value);
    }
    return builder;
  }

  private static ProbeTelemetryFeed probeFeed() {
    List<ProbeRecord> probes = List.of(new ProbeRecord("reads", ProbeKind.DEFAULT, 3, 1.5), new ProbeRecord("writes", ProbeKind.DEFAULT, 3, 2));
    ProbeTelemetryFeed feed = new ProbeTelemetryFeed(probes, true, true, session(false));
    int count = feed.distributeValues(new IntArrayBuilder[] {column(7), column(1, GAP, 3, GAP), column(10, 20, GAP, GAP)},
        1, new int[] {100, 200, 300, 400}, 0);
    assertEquals(2, count);
    return feed;
  }

  @Test
  void createsEachFeedByReflection() {
    for (TelemetryType type : TelemetryType.values()) {
      if (type != TelemetryType.CUSTOM_TELEMETRY) {
        assertNotNull(type.createFeed(session(false)), type.name());
      }
    }
    assertInstanceOf(ThreadStatisticsDetailFeed.class, TelemetryType.THREAD_STATISTICS.createFeed(session(true)));
    assertThrows(UnsupportedOperationException.class, () -> TelemetryType.CUSTOM_TELEMETRY.createFeed(session(false)));
  }

  @Test
  void threadStatisticsAddTheStatesToATotal() {
    DataFeed feed = TelemetryType.THREAD_STATISTICS.createFeed(session(false));
    feed.applySnapshot(new Snapshot(new int[] {10, 20}, new int[] {1, 2}, new int[] {3, 4}, new int[] {0, 1}, new int[] {5, 0}));
    assertArrayEquals(new int[] {9, 7}, feed.getTotalNode().getValues());
    assertArrayEquals(new int[] {10, 20}, feed.getTotalNode().getTimes());
    assertArrayEquals(new int[] {1, 2}, feed.getNodes().get(2).getValues());
    assertEquals(5, feed.getNodes().size());
  }

  @Test
  void probeTelemetryTotalSkipsGaps() {
    ProbeTelemetryFeed feed = probeFeed();
    FeedNode reads = feed.getNodes().get(0);
    FeedNode writes = feed.getNodes().get(1);
    assertArrayEquals(new int[] {1, 3}, reads.getValues());
    assertArrayEquals(new int[] {100, 300}, reads.getTimes());
    assertArrayEquals(new int[] {10, 20}, writes.getValues());
    assertArrayEquals(new int[] {100, 200}, writes.getTimes());
    assertArrayEquals(new int[] {11, 20, 3}, feed.getTotalNode().getValues());
    assertArrayEquals(new int[] {100, 200, 300}, feed.getTotalNode().getTimes());
    assertEquals(1000, feed.getScale());
    assertEquals("reads", feed.getDefaultState().getLabel());
  }

  @Test
  void feedsWrittenAndReadBackAreEqual() throws IOException {
    ProbeTelemetryFeed probes = probeFeed();
    ProbeTelemetryFeed probesRead = ProbeTelemetryFeed.read(new DataInputStream(new ByteArrayInputStream(write(probes))), 35, session(false));
    assertTrue(probesRead.getShowTotal());
    assertTrue(probesRead.isStacked());
    assertEquals(List.of("reads", "writes"), probesRead.getProbes().stream().map(ProbeRecord::getName).toList());
    assertSameNodes(probes, probesRead);

    HotspotsFeed hotspots = new HotspotsFeed(session(false), "JDBC");
    hotspots.findNode(HotspotsFeed.HotspotState.NET_IO).addValues(new int[] {4, 6}, new int[] {1, 2});
    HotspotsFeed hotspotsRead = new HotspotsFeed(session(false));
    assertTrue(hotspotsRead.readFields(new DataInputStream(new ByteArrayInputStream(write(hotspots))), 35));
    assertEquals("JDBC", hotspotsRead.toString());
    assertSameNodes(hotspots, hotspotsRead);
  }

  private static byte[] write(DataFeed feed) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    feed.writeFields(new DataOutputStream(bytes));
    return bytes.toByteArray();
  }

  private static void assertSameNodes(DataFeed expected, DataFeed actual) {
    assertEquals(expected.getNodes().keySet(), actual.getNodes().keySet());
    assertFalse(actual.getNodes().isEmpty());
    for (Integer id : expected.getNodes().keySet()) {
      assertArrayEquals(expected.getNodes().get(id).getValues(), actual.getNodes().get(id).getValues());
      assertArrayEquals(expected.getNodes().get(id).getTimes(), actual.getNodes().get(id).getTimes());
    }
  }
}
