/*
 * Lists the kinds of telemetry, each with a localized label, a property name, a key, a feed class
 * and an optional detail feed class. createFeed uses the detail class when the session settings
 * are detailed and a detail class is set, and the plain class otherwise. It creates the feed by
 * reflection through a constructor that takes a TelemetrySession. Labels are fetched from Messages
 * when the enum is initialized, so they stay fixed from then on.
 */
package com.zendeno.core.data.feeds;

import com.welneria.framework.util.NamedEnum;
import com.zendeno.core.Messages;
import com.zendeno.core.data.TelemetrySession;

import java.lang.reflect.Constructor;

public enum TelemetryType implements NamedEnum {
  HEAP_STATISTICS(Messages.get("telemetry.type.memory"), "heap", HeapFeed.class, "TelemetryHeap"),
  OBJECT_STATISTICS(Messages.get("telemetry.type.object.statistics"), "recordedObjects", ObjectStatisticsFeed.class, "TelemetryObjects"),
  RECORDED_THROUGHPUT(Messages.get("telemetry.type.recorded.throughput"), "recordedThroughput", RecordedThroughputFeed.class, RecordedThroughputDetailFeed.class, "TelemetryThroughput"),
  CLASS_STATISTICS(Messages.get("telemetry.type.class.statistics"), "classes", ClassStatisticsFeed.class, ClassStatisticsDetailFeed.class, "TelemetryClasses"),
  THREAD_STATISTICS(Messages.get("telemetry.type.thread.statistics"), "threads", ThreadStatisticsFeed.class, ThreadStatisticsDetailFeed.class, "TelemetryThreads"),
  GC_STATISTICS(Messages.get("telemetry.type.gc.statistics"), "gc", GcStatisticsFeed.class, "TelemetryGC"),
  CPU_LOAD(Messages.get("telemetry.type.cpu.load"), "cpu", CpuLoadFeed.class, "TelemetryCPU"),
  /**
   * Has no feed class, so createFeed always throws UnsupportedOperationException for this type.
   */
  CUSTOM_TELEMETRY(Messages.get("telemetry.type.custom.telemetry"), "custom", null, null),
  CLASS_TRACKER(Messages.get("telemetry.type.class.tracker"), "classTracker", TrackerFeed.class, "ClassTracker"),
  PROBE_TRACKER(Messages.get("telemetry.type.probe.tracker"), "probeTracker", TrackerFeed.class, "ProbeTracker"),
  PROBE_TELEMETRY(Messages.get("telemetry.type.probe.telemetry"), "probeTelemetry", TrackerFeed.class, "ProbeTelemetry");

  private final String label;
  private final Class<? extends DataFeed> feedClass;
  private final Class<? extends DataFeed> detailFeedClass;
  private final String propertyName;
  private final String key;

  public static TelemetryType[] getDefaultTypes() {
    // Returns a new array on each call, so a caller may change it without affecting others. The
    // custom and tracker types are left out.
    return new TelemetryType[]{HEAP_STATISTICS, OBJECT_STATISTICS, RECORDED_THROUGHPUT, CLASS_STATISTICS, THREAD_STATISTICS, GC_STATISTICS, CPU_LOAD};
  }

  private TelemetryType(String label, String propertyName, Class<? extends DataFeed> feedClass, String key) {
    // Types declared with four arguments have no detail feed class.
    this(label, propertyName, feedClass, null, key);
  }

  private TelemetryType(String label, String propertyName, Class<? extends DataFeed> feedClass, Class<? extends DataFeed> detailFeedClass, String key) {
    this.propertyName = propertyName;
    this.label = label;
    this.feedClass = feedClass;
    this.detailFeedClass = detailFeedClass;
    this.key = key;
  }

  public String getLabel() {
    return label;
  }

  public String getKey() {
    return key;
  }

  public DataFeed createFeed(TelemetrySession parent) {
    Class feedClass = selectFeedClass(parent);
    if (feedClass == null) {
      throw new UnsupportedOperationException("Cannot create data feed for telemetry type " + name());
    } else {
      try {
        // getConstructor finds only public constructors, so each feed class needs a public one
        // that takes just a TelemetrySession. Any reflection failure is rethrown wrapped in a
        // RuntimeException.
        Constructor c = feedClass.getConstructor(TelemetrySession.class);
        return (DataFeed)c.newInstance(parent);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  private Class<? extends DataFeed> selectFeedClass(TelemetrySession parent) {
    // For example, THREAD_STATISTICS yields ThreadStatisticsDetailFeed in a detailed session and
    // ThreadStatisticsFeed otherwise, while GC_STATISTICS always yields GcStatisticsFeed.
    return parent.getSessionSettings().isDetailed() && detailFeedClass != null ? detailFeedClass : feedClass;
  }

  public boolean isRecordingType() {
    return this == OBJECT_STATISTICS || this == RECORDED_THROUGHPUT;
  }

  @Override
  public String toString() {
    return label;
  }

  public boolean isSupported(int majorVersion) {
    // Every type is reported as supported for every version.
    return true;
  }

  @Override
  public String getPropertyName() {
    return propertyName;
  }

  /**
   * Exposes values() through an instance method so that NamedEnum callers can list all constants.
   * Each call returns a fresh array.
   */
  public TelemetryType[] getValues() {
    return values();
  }

  @Override
  public Enum[] getEnumValues() {
    return getValues();
  }
}
