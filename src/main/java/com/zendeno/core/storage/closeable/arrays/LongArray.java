package com.zendeno.core.storage.closeable.arrays;

/*
 * The off-heap long array as a ValueArray, with its length called size.
 */
public class LongArray extends com.zendeno.core.storage.offheap.arrays.LongArray implements ValueArray {
	public LongArray(int size) {
		super(size);
	}

	public int size() {
		return length();
	}
}
