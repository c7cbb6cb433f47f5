package com.zendeno.agent.util.collection;

/**
 * A map from int keys to objects.
 */
public interface IntObjectMap<V> {
    /**
     * Null if there is no value for the key.
     */
    V get(int key);

    void put(int key, V value);

    int size();

    IntSet keySet();
}
