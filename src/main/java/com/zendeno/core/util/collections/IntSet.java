package com.zendeno.core.util.collections;

import com.zendeno.agent.collections.primitive.IntCollection;
import com.zendeno.agent.collections.primitive.IntIterator;

/*
 * A set of ints. put is add without its result and tryAdd is add, intIterator is iterator, and
 * toIntArray is toArray(); the defaults below give each set the names it does not define itself.
 */
public interface IntSet {
	int size();

	boolean add(int value);

	default void put(int value) {
		add(value);
	}

	default boolean tryAdd(int value) {
		return add(value);
	}

	boolean contains(int value);

	boolean rem(int value);

	void clear();

	default boolean isEmpty() {
		return size() == 0;
	}

	IntIterator iterator();

	default IntIterator intIterator() {
		return iterator();
	}

	default boolean containsAll(IntCollection values) {
		for (IntIterator it = values.intIterator(); it.hasNext();) {
			if (!contains(it.nextInt()))
				return false;
		}
		return true;
	}

	default boolean addAll(IntCollection values) {
		boolean changed = false;
		for (IntIterator it = values.intIterator(); it.hasNext();)
			changed |= add(it.nextInt());
		return changed;
	}

	default boolean removeAll(IntCollection values) {
		boolean changed = false;
		for (IntIterator it = values.intIterator(); it.hasNext();)
			changed |= rem(it.nextInt());
		return changed;
	}

	default boolean retainAll(IntCollection values) {
		throw new UnsupportedOperationException();
	}

	default int[] toIntArray() {
		int[] values = new int[size()];
		int i = 0;
		for (IntIterator it = iterator(); it.hasNext();)
			values[i++] = it.nextInt();
		return values;
	}

	default int[] toArray() {
		return toIntArray();
	}

	/**
	 * Fills the given array if the set fits into it, else returns a new one.
	 */
	default int[] toArray(int[] buffer) {
		int[] values = toIntArray();
		if (buffer.length < values.length)
			return values;
		System.arraycopy(values, 0, buffer, 0, values.length);
		return buffer;
	}
}
