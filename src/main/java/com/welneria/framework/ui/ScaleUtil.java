package com.welneria.framework.ui;

import com.welneria.framework.util.Platform;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.ImageObserver;
import java.lang.reflect.Field;

/**
 * Utility method to work with scaling graphics
 * Supports both HiDPI scale observation as well as display scaling
 */
public class ScaleUtil {
  public static final RenderingHints.Key HIDPI_HINT_KEY = new RenderingHints.Key(0) {
    @Override public boolean isCompatibleValue(Object obj) {
      return (obj instanceof Boolean);
    }
  };

  private static final boolean IS_JETBRAINS = System.getProperty("java.vendor").toLowerCase().contains("jetbrains");

  /**
   * Checks whether the scale is an integer (vs. fractional scaling)
   * @param g An existing graphics context to query
   * @return true if the scale is an integer; false for fractional
   */
  public static boolean isIntegerScale(Graphics2D g) {
    double scale = getScale(g);
    return (Math.floor(scale) == scale);
  }

  /**
   * Gets the scaling factor of the provided graphics context
   * @param g An existing graphics context to query
   * @return The effective scaling factor (1 for no scaling)
   */
  public static double getScale(Graphics2D g) {
    if (g == null) throw new NullPointerException("graphics is null");

    GraphicsConfiguration config = g.getDeviceConfiguration();
    if (config == null) return 1;
    return getConfigScale(config);
  }

  /**
   * Gets the scaling factor of the default graphics configuration
   * @return The effective scaling factor for the default display (1 for no scaling)
   */
  public static double getDefaultScale() {
    GraphicsConfiguration config =
        GraphicsEnvironment.getLocalGraphicsEnvironment()
        .getDefaultScreenDevice().getDefaultConfiguration();
    return getConfigScale(config);
  }

  /**
   * Gets the scaling factor provided by the specified graphics configuration
   * @param config The configuration from which to query scale
   * @return The effective scaling factor for the provided configuration (1 for no scaling)
   */
  public static double getConfigScale(GraphicsConfiguration config) {
    // Query the graphics transform, the canonical approach
    double nativeScale = config.getDefaultTransform()
        .getScaleX();
    if (Platform.isMacOs() && nativeScale == 1 && !IS_JETBRAINS) {
      // The transform reports no scaling here; fall back to the scale
      //  read from the default screen device
      if (cachedScale == null) detectScale();
      return cachedScale;
    }
    return nativeScale;
  }

  private static Double cachedScale;
  private static void detectScale() {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

    cachedScale = 1d;
    try {
      // Read the device's private "scale" field reflectively; any
      //  failure leaves the scale at 1
      GraphicsDevice gd = ge.getDefaultScreenDevice();
      Field field = gd.getClass()
          .getDeclaredField("scale");
      field.setAccessible(true);
      Object scaleObj = field.get(gd);

      if (scaleObj instanceof Integer
          && (int)scaleObj == 2) {
        cachedScale = 2d;
      }
    } catch (Exception e) {
      // Give up
    }
  }

  /**
   * Checks whether that graphics context will use HiDPI rendering
   * Note that this should return true, even if the scale is 1, if
   *  HiDPI mode is enabled
   *
   * @param g An existing graphics context to query
   * @return true if the graphics will use HiDPI rendering; false otherwise
   */
  public static boolean usesHiDpi(Graphics2D g) {
    // Allow an explicit enabling of HiDPI
    return Boolean.TRUE.equals(g.getRenderingHint(HIDPI_HINT_KEY))
        // or automatically detect if HiDPI
        || getScale(g) > 1;
  }

  /**
   * Draws the specified image at the specified coordinate at half its
   *  size, for images rendered at double resolution.
   *
   * @param image The image to draw to this graphics context
   * @param observer An ImageObserver to be notified as the image is scaled/prepared; the component is used if null
   * @param c the component
   * @param g graphics
   * @param x the destination coordinate of the left edge of the image in the graphics context
   * @param y the destination coordinate of the top edge of the image in the graphics context
   */
  public static void drawScaledImage(Image image, ImageObserver observer, Component c, Graphics g, int x, int y) {
    if (observer == null) observer = c;

    Graphics2D g2 = (Graphics2D) g.create(x, y,
        image.getWidth(observer),
        image.getHeight(observer));
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    // Draw the image at half size
    g2.scale(0.5, 0.5);

    g2.drawImage(image, 0, 0, observer);

    g2.scale(1, 1);
    g2.dispose();
  }
}
