package com.zendeno.agent.probe;

/**
 * A probe that records what the methods of a library do.
 */
public interface Probe {
}
