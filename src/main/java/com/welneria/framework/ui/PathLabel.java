package com.welneria.framework.ui;

import com.welneria.framework.util.PathUtil;

import java.awt.FontMetrics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.JLabel;

public class PathLabel extends JLabel {
  private String text;

  public PathLabel() {
    this.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        refreshText();
      }
    });
  }

  @Override
  public void setText(String text) {
    this.text = text;
    refreshText();
  }

  private void refreshText() {
    if (text != null) {
      if (isPathLike(text)) {
        super.setText(shortenPath(new File(text), getWidth()));
      } else {
        super.setText(text);
      }
    } else {
      super.setText("");
    }
  }

  private boolean isPathLike(String text) {
    // URLs should not be considered as path-like (i.e., content of href
    //  text)
    if (text.contains("://")) return false;

    // HTML should not be considered as path-like
    if (text.trim().toLowerCase().startsWith("<html>")) return false;

    // anything with a format character should not be
    if (text.indexOf('%') >= 0) return false;

    return (text.indexOf('/') >= 0 || text.indexOf('\\') >= 0);
  }

  private String shortenPath(File f, int maxWidth) {
    String lastShown = null;

    for (int i = 0, j = f.getPath().length(); i <= j; ) {
      int middle = (i + j) / 2;
      String s = PathUtil.abbreviate(f, middle);
      int width = measureWidth(s);
      if (width <= maxWidth) {
        lastShown = s;

        i = middle + 1;
      } else {
        j = middle - 1;
      }
    }

    if (lastShown == null) {
      String name = f.getName();
      if (name.isEmpty()) return f.getPath();
      else return "..." + File.separator + name;
    }

    return lastShown;

  }

  private int measureWidth(String s) {
    FontMetrics fm = getFontMetrics(getFont());
    return fm.stringWidth(s);
  }
}
