package com.zendeno.agent.collections.primitive;

/**
 * A collection of ints. iterator is another name for intIterator.
 */
public interface IntCollection
{
    int size();

    boolean add(int value);

    IntIterator intIterator();

    default IntIterator iterator()
    {
        return intIterator();
    }
}
