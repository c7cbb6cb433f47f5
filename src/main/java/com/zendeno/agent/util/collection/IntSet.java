package com.zendeno.agent.util.collection;

/**
 * A set of ints.
 */
public interface IntSet {
    int[] toArray();
}
