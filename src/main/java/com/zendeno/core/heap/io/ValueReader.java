package com.zendeno.core.heap.io;

import java.nio.ByteBuffer;

/**
 * Reads big-endian ints from stored snapshot data, either in sequence or at a byte position.
 */
public class ValueReader {

	private final ByteBuffer data;

	public ValueReader(ByteBuffer data) {
		this.data = data;
	}

	/**
	 * Reads the int at the current position and moves past it.
	 */
	public int readInt() {
		return data.getInt();
	}

	public int readIntAt(long position) {
		return data.getInt(Math.toIntExact(position));
	}
}
