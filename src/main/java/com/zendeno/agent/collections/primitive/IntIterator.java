package com.zendeno.agent.collections.primitive;

import java.util.PrimitiveIterator;

/**
 * An iterator over ints without boxing: hasNext and nextInt. As a PrimitiveIterator.OfInt it is also
 * a java.util.Iterator, whose next boxes the value.
 */
public interface IntIterator extends PrimitiveIterator.OfInt
{
}
