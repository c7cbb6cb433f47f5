package com.welneria.framework.ui;

import java.awt.Color;

public class ColorUtil {
  public static String toHex(Color c) {
    return toHex(c, false, true);
  }

  public static String toHex(Color c, boolean withAlpha, boolean allowShortForm) {
    int rr = c.getRed(), gg = c.getGreen(), bb = c.getBlue();
    int aa = c.getAlpha();

    String fmt;
    if (withAlpha) {
      boolean shortForm =
        allowShortForm
        && isRepeatedNibble(rr) && isRepeatedNibble(gg)
        && isRepeatedNibble(bb) && isRepeatedNibble(aa);
      fmt = shortForm ? "#%1x%1x%1x%1x" : "#%02x%02x%02x%02x";
      if (shortForm) { rr >>= 4; gg >>= 4; bb >>= 4; aa >>= 4; }

      return String.format(fmt, rr, gg, bb, aa);
    }

    boolean shortForm =
      allowShortForm
      && isRepeatedNibble(rr) && isRepeatedNibble(gg)
      && isRepeatedNibble(bb);
    fmt = shortForm ? "#%1x%1x%1x" : "#%02x%02x%02x";
    if (shortForm) { rr >>= 4; gg >>= 4; bb >>= 4; }

    return String.format(fmt, rr, gg, bb);
  }

  private static boolean isRepeatedNibble(int c) {
    return (c & 0xF0) == ((c & 0x0F) << 4);
  }
}
