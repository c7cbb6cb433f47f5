package com.zendeno.core.model.telemetry;

/**
 * Telemetry samples: the times of each source and the thread counts per state.
 */
public class Snapshot {
  public enum Source {
    THREADS
  }

  private final int[] threadTimes;
  private final int[] runnableCounts;
  private final int[] waitingCounts;
  private final int[] blockedCounts;
  private final int[] netIoCounts;

  public Snapshot(int[] threadTimes, int[] runnableCounts, int[] waitingCounts, int[] blockedCounts, int[] netIoCounts) {
    this.threadTimes = threadTimes;
    this.runnableCounts = runnableCounts;
    this.waitingCounts = waitingCounts;
    this.blockedCounts = blockedCounts;
    this.netIoCounts = netIoCounts;
  }

  /**
   * The times the samples of the source were taken at.
   */
  public int[] getValues(Source source) {
    return switch (source) {
      case THREADS -> threadTimes;
    };
  }

  public int[] getRunnableCounts() {
    return runnableCounts;
  }

  public int[] getWaitingCounts() {
    return waitingCounts;
  }

  public int[] getBlockedCounts() {
    return blockedCounts;
  }

  public int[] getNetIoCounts() {
    return netIoCounts;
  }
}
