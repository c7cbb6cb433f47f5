package com.zendeno.core.ui;

import java.awt.Color;

/**
 * The colors of the thread states.
 */
public final class ThreadColors {
  public static final Color RUNNABLE = new Color(0x00a000);
  public static final Color WAITING = new Color(0xf0c000);
  public static final Color BLOCKED = new Color(0xe00000);
  public static final Color NET_IO = new Color(0x4080ff);

  private ThreadColors() {
  }
}
