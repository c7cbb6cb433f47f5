package com.zendeno.core.heap.util;

import java.util.NoSuchElementException;

/**
 * A first-in first-out queue of ints in a growing ring buffer.
 */
public class IntQueue {

	private int[] data = new int[16];
	private int head;
	private int size;

	public void add(int value) {
		if (size == data.length) {
			int[] grown = new int[data.length * 2];
			for (int i = 0; i < size; i++) {
				grown[i] = data[(head + i) % data.length];
			}
			data = grown;
			head = 0;
		}
		data[(head + size++) % data.length] = value;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public int remove() {
		if (size == 0) {
			throw new NoSuchElementException();
		}
		int value = data[head];
		head = (head + 1) % data.length;
		size--;
		return value;
	}

}
