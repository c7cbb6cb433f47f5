package com.zendeno.agent.util.collection;

import java.util.HashMap;
import java.util.Map;

public class IntIntHashMap implements IntIntMap {
    private final Map<Integer, Integer> map = new HashMap<>();

    @Override
    public int get(int key) {
        return map.getOrDefault(key, 0);
    }

    @Override
    public void put(int key, int value) {
        map.put(key, value);
    }
}
