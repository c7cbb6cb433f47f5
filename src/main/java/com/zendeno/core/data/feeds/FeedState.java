package com.zendeno.core.data.feeds;

import java.awt.Color;

/**
 * A state that a feed has a node for.
 */
public interface FeedState {
  Color getColor();

  String getLabel();

  String getKey();

  Integer getId();
}
