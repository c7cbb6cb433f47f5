package com.welneria.framework.util;

import java.util.Locale;

public class Platform {
  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

  public static boolean isLinux() {
    return OS_NAME.startsWith("linux");
  }

  public static boolean isMacOs() {
    return OS_NAME.startsWith("mac");
  }
}
