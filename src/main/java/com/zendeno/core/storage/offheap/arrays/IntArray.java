/*
 * A fixed-length array of ints outside the Java heap, in a direct buffer, zero-filled when
 * created. close drops the buffer, whose memory the JDK frees when the buffer is collected; the
 * array cannot be used afterwards.
 */
package com.zendeno.core.storage.offheap.arrays;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class IntArray implements AutoCloseable {
	private IntBuffer buffer;

	public IntArray(int length) {
		buffer = ByteBuffer.allocateDirect(Math.multiplyExact(length, Integer.BYTES)).order(ByteOrder.nativeOrder()).asIntBuffer();
	}

	public int get(int index) {
		return buffer.get(index);
	}

	public void set(int index, int value) {
		buffer.put(index, value);
	}

	public int length() {
		return buffer.capacity();
	}

	/**
	 * Sets every element to zero.
	 */
	public void clear() {
		for (int i = 0; i < buffer.capacity(); i++)
			buffer.put(i, 0);
	}

	@Override
	public void close() {
		buffer = null;
	}
}
