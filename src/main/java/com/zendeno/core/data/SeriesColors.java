package com.zendeno.core.data;

import java.awt.Color;

/**
 * The colors of the series of a chart, one per index.
 */
public final class SeriesColors {
  private static final Color[] COLORS = {
      new Color(0x1f77b4), new Color(0xff7f0e), new Color(0x2ca02c), new Color(0xd62728),
      new Color(0x9467bd), new Color(0x8c564b), new Color(0xe377c2), new Color(0x7f7f7f)
  };

  private SeriesColors() {
  }

  public static Color forIndex(int index) {
    return COLORS[index % COLORS.length];
  }
}
