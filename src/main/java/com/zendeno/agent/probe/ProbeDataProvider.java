package com.zendeno.agent.probe;

/**
 * A source of probe data.
 */
public interface ProbeDataProvider {
}
