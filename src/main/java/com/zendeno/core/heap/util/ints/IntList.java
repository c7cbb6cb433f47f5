package com.zendeno.core.heap.util.ints;

import com.zendeno.agent.collections.primitive.IntCollection;
import com.zendeno.agent.collections.primitive.IntIterator;

import java.util.Arrays;

/**
 * A growing list of ints. close releases the storage; the list is empty afterwards.
 */
public class IntList implements IntCollection, AutoCloseable {

	private int[] data = new int[16];
	private int size;

	@Override
	public boolean add(int value) {
		if (size == data.length) {
			data = Arrays.copyOf(data, Math.max(16, size * 2));
		}
		data[size++] = value;
		return true;
	}

	@Override
	public int size() {
		return size;
	}

	public int getInt(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException(index);
		}
		return data[index];
	}

	@Override
	public IntIterator intIterator() {
		return range(0, size).intIterator();
	}

	/**
	 * A read-only view of the elements from index from (inclusive) to to (exclusive).
	 */
	public IntCollection range(int from, int to) {
		return new IntCollection() {
			@Override
			public IntIterator intIterator() {
				return new IntIterator() {
					private int next = from;

					@Override
					public boolean hasNext() {
						return next < to;
					}

					@Override
					public int nextInt() {
						return getInt(next++);
					}
				};
			}

			@Override
			public int size() {
				return to - from;
			}

			@Override
			public boolean add(int value) {
				throw new UnsupportedOperationException();
			}
		};
	}

	public void clear() {
		size = 0;
	}

	@Override
	public void close() {
		data = new int[0];
		size = 0;
	}
}
