/*
 * A set of non-negative ints kept as one bit per value in a BitVector, so its size in memory
 * follows the largest value rather than the count; close releases the vector.
 */
package com.zendeno.core.util.collections;

import com.zendeno.agent.collections.primitive.IntIterator;

import java.util.NoSuchElementException;

public class BitmapIntSet implements IntSet, AutoCloseable {
	private final BitVector bits = new BitVector();

	@Override
	public int size() {
		return bits.cardinality();
	}

	@Override
	public boolean add(int value) {
		if (bits.get(value))
			return false;
		bits.set(value);
		return true;
	}

	@Override
	public boolean contains(int value) {
		return bits.get(value);
	}

	@Override
	public boolean rem(int value) {
		if (!bits.get(value))
			return false;
		bits.clear(value);
		return true;
	}

	@Override
	public void clear() {
		bits.clearAll();
	}

	@Override
	public boolean isEmpty() {
		return bits.isEmpty();
	}

	@Override
	public IntIterator iterator() {
		return new IntIterator() {
			int next = bits.nextSetBit(0);

			public boolean hasNext() {
				return next >= 0;
			}

			public int nextInt() {
				if (next < 0)
					throw new NoSuchElementException();
				int value = next;
				next = bits.nextSetBit(value + 1);
				return value;
			}
		};
	}

	@Override
	public void close() {
		bits.close();
	}
}
