package com.zendeno.agent.util.collection;

import java.util.Arrays;
import java.util.Comparator;

public final class IntArrays {
    private IntArrays() {
    }

    /**
     * Sorts the array in the order of the comparator.
     */
    public static void sort(int[] a, Comparator<Integer> comparator) {
        Integer[] boxed = Arrays.stream(a).boxed().sorted(comparator).toArray(Integer[]::new);
        for (int i = 0; i < a.length; i++) {
            a[i] = boxed[i];
        }
    }
}
