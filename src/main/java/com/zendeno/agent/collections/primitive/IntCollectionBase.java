package com.zendeno.agent.collections.primitive;

/**
 * A read-only collection given by its iterator and size; add is refused.
 */
public abstract class IntCollectionBase implements IntCollection
{
    @Override
    public abstract IntIterator iterator();

    @Override
    public IntIterator intIterator()
    {
        return iterator();
    }

    @Override
    public boolean add(int value)
    {
        throw new UnsupportedOperationException();
    }
}
