package com.zendeno.agent.util.collection;

import java.util.HashMap;
import java.util.Map;

public class IntObjectHashMap<V> implements IntObjectMap<V> {
    private final Map<Integer, V> map = new HashMap<>();

    @Override
    public V get(int key) {
        return map.get(key);
    }

    @Override
    public void put(int key, V value) {
        map.put(key, value);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public IntSet keySet() {
        return () -> map.keySet().stream().mapToInt(Integer::intValue).toArray();
    }
}
