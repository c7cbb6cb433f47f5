/*
 * A fixed-length array of bytes outside the Java heap, in a direct buffer, zero-filled when
 * created. close drops the buffer, whose memory the JDK frees when the buffer is collected.
 */
package com.zendeno.core.storage.closeable.arrays;

import java.nio.ByteBuffer;

public class ByteArray implements AutoCloseable {
	private ByteBuffer buffer;

	public ByteArray(int size) {
		buffer = ByteBuffer.allocateDirect(size);
	}

	public byte get(int index) {
		return buffer.get(index);
	}

	public void set(int index, byte value) {
		buffer.put(index, value);
	}

	public void fill(byte value) {
		for (int i = 0; i < buffer.capacity(); i++)
			buffer.put(i, value);
	}

	public int size() {
		return buffer.capacity();
	}

	@Override
	public void close() {
		buffer = null;
	}
}
