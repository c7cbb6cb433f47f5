/*
 * A ValueArray that keeps its values in 32 bits each while every value written fits into an int,
 * and moves them into 64-bit storage the first time one does not.
 */
package com.zendeno.core.storage.closeable.arrays;

import com.zendeno.core.storage.offheap.arrays.IntArray;

public class PackedValueArray implements ValueArray {
	private IntArray narrow;
	private com.zendeno.core.storage.offheap.arrays.LongArray wide;

	public PackedValueArray(int size) {
		narrow = new IntArray(size);
	}

	@Override
	public long get(int index) {
		return wide != null ? wide.get(index) : narrow.get(index);
	}

	@Override
	public void set(int index, long value) {
		if (wide == null && value != (int) value)
			widen();
		if (wide != null)
			wide.set(index, value);
		else
			narrow.set(index, (int) value);
	}

	private void widen() {
		wide = new com.zendeno.core.storage.offheap.arrays.LongArray(narrow.length());
		for (int i = 0; i < narrow.length(); i++)
			wide.set(i, narrow.get(i));
		narrow.close();
		narrow = null;
	}

	@Override
	public void close() {
		if (narrow != null)
			narrow.close();
		if (wide != null)
			wide.close();
	}
}
