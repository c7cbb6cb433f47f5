package com.welneria.framework.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;
import javax.swing.plaf.synth.SynthButtonUI;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SwingHelpersTest {
  @BeforeAll
  static void needsDisplay() {
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display (set DISPLAY, e.g. to an Xvfb server)");
  }

  @Test
  void scalesForTheScreenAndDrawsAtHalfSize() {
    assertEquals(1.0, ScaleUtil.getDefaultScale());

    BufferedImage canvas = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = canvas.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 40, 40);
    assertTrue(ScaleUtil.isIntegerScale(g));
    assertFalse(ScaleUtil.usesHiDpi(g));
    g.setRenderingHint(ScaleUtil.HIDPI_HINT_KEY, Boolean.TRUE);
    assertTrue(ScaleUtil.usesHiDpi(g));

    BufferedImage red = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
    Graphics2D r = red.createGraphics();
    r.setColor(Color.RED);
    r.fillRect(0, 0, 20, 20);
    ScaleUtil.drawScaledImage(red, null, new JLabel(), g, 10, 10);
    assertEquals(Color.RED.getRGB(), canvas.getRGB(15, 15));
    assertEquals(Color.WHITE.getRGB(), canvas.getRGB(25, 25));
  }

  @Test
  void derivesFontsAndColours() {
    assertTrue(FontUtil.isFontAvailable("Dialog"));
    assertFalse(FontUtil.isFontAvailable("No Such Family"));
    JPanel panel = new JPanel();
    FontUtil.applyTopInset(panel);
    assertEquals(28, panel.getInsets().top);

    assertEquals("#fff", ColorUtil.toHex(Color.WHITE));
    assertEquals("#123456", ColorUtil.toHex(new Color(0x12, 0x34, 0x56)));
    assertEquals("#12345678", ColorUtil.toHex(new Color(0x12, 0x34, 0x56, 0x78), true, false));
  }

  @Test
  void switchingLookAndFeelRefreshesWindowsAndListeners() throws Exception {
    List<Object> seen = new ArrayList<>();
    JButton button = new JButton("b");
    LookAndFeel old = UIManager.getLookAndFeel();
    SwingUtilities.invokeAndWait(() -> {
      JFrame frame = new JFrame();
      frame.add(button);
      LookAndFeelRefresher.registerWindow(frame);
      LookAndFeelRefresher.register(button, seen::add);
      LookAndFeelRefresher.addRefreshTask(() -> seen.add("task"));
      try {
        UIManager.setLookAndFeel(new NimbusLookAndFeel());
        assertEquals(List.of("task", button), seen);
        assertInstanceOf(SynthButtonUI.class, button.getUI());
        UIManager.setLookAndFeel(old);
      } catch (Exception e) {
        throw new RuntimeException(e);
      } finally {
        frame.dispose();
      }
    });
  }

  @Test
  void pathLabelShortensThePathToFit() {
    String path = String.join(File.separator, "", "home", "user", "projects", "some", "long", "folder", "Report.txt");
    PathLabel label = new PathLabel();
    label.setSize(150, 20);
    label.setText(path);
    String shown = label.getText();
    assertTrue(shown.startsWith("..." + File.separator) && shown.endsWith(File.separator + "Report.txt"), shown);
    assertTrue(label.getFontMetrics(label.getFont()).stringWidth(shown) <= 150, shown);

    label.setSize(2000, 20);
    label.setText(path);
    assertEquals(path, label.getText());
    label.setText("http://host/a/b");
    label.setSize(10, 20);
    label.setText("http://host/a/b");
    assertEquals("http://host/a/b", label.getText());
  }
}
