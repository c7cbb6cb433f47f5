package com.zendeno.core.storage.closeable.arrays;

/*
 * A fixed-length array of long values that holds storage until it is closed.
 */
public interface ValueArray extends AutoCloseable {
	long get(int index);

	void set(int index, long value);

	@Override
	void close();
}
