/*
 * A fixed-length array of longs outside the Java heap, in a direct buffer, zero-filled when
 * created. close drops the buffer, whose memory the JDK frees when the buffer is collected; the
 * array cannot be used afterwards.
 */
package com.zendeno.core.storage.offheap.arrays;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;

public class LongArray implements AutoCloseable {
	private LongBuffer buffer;

	public LongArray(int length) {
		buffer = allocate(length);
	}

	private static LongBuffer allocate(int length) {
		return ByteBuffer.allocateDirect(Math.multiplyExact(length, Long.BYTES)).order(ByteOrder.nativeOrder()).asLongBuffer();
	}

	public long get(int index) {
		return buffer.get(index);
	}

	public void set(int index, long value) {
		buffer.put(index, value);
	}

	public int length() {
		return buffer.capacity();
	}

	/**
	 * Changes the length in place, keeping the values that still fit; new elements are zero.
	 * Returns this array.
	 */
	public LongArray resize(int newLength) {
		LongBuffer resized = allocate(newLength);
		resized.put(0, buffer, 0, Math.min(buffer.capacity(), newLength));
		buffer = resized;
		return this;
	}

	@Override
	public void close() {
		buffer = null;
	}
}
