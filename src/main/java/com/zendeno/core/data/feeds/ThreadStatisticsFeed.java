/*
 * Feeds thread counts per state from each snapshot into five series: runnable, waiting, blocked,
 * net I/O, and a total that sums those four. The feed is a summary, is not selectable, and
 * defaults to the total state. Each applySnapshot call adds one batch of values to every node,
 * passing the snapshot's thread values alongside each series.
 */
package com.zendeno.core.data.feeds;

import com.zendeno.core.Messages;
import com.zendeno.core.model.telemetry.Snapshot;
import com.zendeno.core.data.FeedNode;
import com.zendeno.core.data.TelemetrySession;
import com.zendeno.core.ui.ThreadColors;

import java.awt.Color;

public class ThreadStatisticsFeed extends DataFeed {
  /**
   * Ids do not follow declaration order: WAITING is declared last but has id 3, between RUNNABLE
   * and BLOCKED.
   */
  private enum ThreadState implements FeedState {
    TOTAL(Messages.get("thread.statistics.total"), "total", Color.BLACK, 1),
    RUNNABLE(Messages.get("thread.statistics.runnable"), "runnable", ThreadColors.RUNNABLE, 2),
    BLOCKED(Messages.get("thread.statistics.blocked"), "blocked", ThreadColors.BLOCKED, 4),
    NETIO(Messages.get("thread.statistics.threads.net.io"), "netio", ThreadColors.NET_IO, 5),
    WAITING(Messages.get("thread.statistics.waiting"), "waiting", ThreadColors.WAITING, 3);

    private final String label;
    private final String key;
    private final Color color;
    private final Integer id;

    private ThreadState(String label, String key, Color color, Integer id) {
      this.label = label;
      this.key = key;
      this.color = color;
      this.id = id;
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

  public ThreadStatisticsFeed(TelemetrySession parent) {
    super(parent, TelemetryType.THREAD_STATISTICS);
  }

  @Override
  public FeedState getDefaultState() {
    return ThreadState.TOTAL;
  }

  @Override
  public boolean isSummary() {
    return true;
  }

  @Override
  public boolean isSelectable() {
    return false;
  }

  @Override
  protected void buildChildren() {
    addTotalNode(new FeedNode(this, ThreadState.TOTAL));
    addNode(new FeedNode(this, ThreadState.RUNNABLE));
    addNode(new FeedNode(this, ThreadState.BLOCKED).setWidth(14));
    addNode(new FeedNode(this, ThreadState.NETIO).setWidth(14));
    addNode(new FeedNode(this, ThreadState.WAITING));
  }

  @Override
  protected void applySnapshot(Snapshot snapshot) {
    int[] threads = snapshot.getValues(Snapshot.Source.THREADS);
    int[] runnables = snapshot.getRunnableCounts();
    int[] waitings = snapshot.getWaitingCounts();
    int[] blockings = snapshot.getBlockedCounts();
    int[] netIos = snapshot.getNetIoCounts();
    // Cloned so that adding into totals leaves runnables unchanged, since runnables also feeds the
    // RUNNABLE node.
    int[] totals = runnables.clone();

    // Each count array must be at least as long as runnables. For example, 3 runnable, 2 waiting,
    // 1 blocked and 0 net I/O give a total of 6.
    for (int i = 0; i < totals.length; i++) {
      totals[i] += waitings[i] + blockings[i] + netIos[i];
    }

    // Each node is looked up by its state, so buildChildren must have created all five before any
    // snapshot arrives.
    findNode(ThreadState.TOTAL).addValues(totals, threads);
    findNode(ThreadState.WAITING).addValues(waitings, threads);
    findNode(ThreadState.BLOCKED).addValues(blockings, threads);
    findNode(ThreadState.NETIO).addValues(netIos, threads);
    findNode(ThreadState.RUNNABLE).addValues(runnables, threads);
  }
}
