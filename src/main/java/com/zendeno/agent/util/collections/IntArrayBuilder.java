package com.zendeno.agent.util.collections;

import java.util.Arrays;

/**
 * Collects ints into an array that grows as needed.
 */
public class IntArrayBuilder {
    private int[] values = new int[16];
    private int size;

    public void add(int value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
