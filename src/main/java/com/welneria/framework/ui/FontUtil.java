package com.welneria.framework.ui;

import com.welneria.framework.util.Platform;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class FontUtil {
  public static final String INTER_FAMILY = "Inter";

  public static boolean isInterAvailable() {
    return isFontAvailable(INTER_FAMILY);
  }

  public static boolean isFontAvailable(String family) {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    String[] names = ge.getAvailableFontFamilyNames();

    return Arrays.stream(names).collect(Collectors.toSet()).contains(family);
  }


  public static String getPreferredFamily() {
    if (Platform.isLinux() && isInterAvailable()) {
      return INTER_FAMILY;
    }

    return null;
  }

  public static void applyTopInset(JPanel panel) {
    panel.setBorder(new EmptyBorder(28, 0, 0, 0));
  }
}
