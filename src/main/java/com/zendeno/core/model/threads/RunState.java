package com.zendeno.core.model.threads;

import com.zendeno.core.Messages;

/**
 * The states a thread runs in.
 */
public enum RunState {
  RUNNING("running"),
  SLEEPING("sleeping"),
  BLOCKING("blocking"),
  NET_IO("net.io");

  private final String key;
  private final String label;

  private RunState(String key) {
    this.key = key;
    this.label = Messages.get("run.state." + key);
  }

  public String getKey() {
    return key;
  }

  public String getLabel() {
    return label;
  }
}
