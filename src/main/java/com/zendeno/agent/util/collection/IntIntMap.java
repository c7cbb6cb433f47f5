package com.zendeno.agent.util.collection;

/**
 * A map from int keys to int values.
 */
public interface IntIntMap {
    /**
     * 0 if there is no value for the key.
     */
    int get(int key);

    void put(int key, int value);
}
