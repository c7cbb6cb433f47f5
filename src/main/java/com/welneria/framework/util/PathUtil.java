package com.welneria.framework.util;

import java.io.File;

public class PathUtil {
  private static final String ELLIPSIS = "...";

  /**
   * The path if it has at most maxChars characters, else ".../" and as many of its last parts as
   * fit. The file name is always kept, even where it alone is too long.
   */
  public static String abbreviate(File f, int maxChars) {
    String path = f.getPath();
    if (path.length() <= maxChars || f.getParentFile() == null) return path;

    String tail = f.getName();
    for (File dir = f.getParentFile(); dir != null && !dir.getName().isEmpty(); dir = dir.getParentFile()) {
      String longer = dir.getName() + File.separator + tail;
      if (ELLIPSIS.length() + File.separator.length() + longer.length() > maxChars) break;
      tail = longer;
    }
    return ELLIPSIS + File.separator + tail;
  }
}
