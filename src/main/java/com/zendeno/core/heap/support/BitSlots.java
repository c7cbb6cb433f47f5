package com.zendeno.core.heap.support;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Fits long values into bitWidth bits per slot. The bits above bitWidth are kept once per sequence
 * number: the first value encoded for a sequence fixes them, and every later value of that
 * sequence must share them. decode puts them back.
 */
public class BitSlots {

	private static final long UNSET = -1L;

	private final int bitWidth;
	private final long mask;
	private long[] highBits = new long[0];

	public BitSlots(long bitWidth) {
		if (bitWidth < 1 || bitWidth > 32) {
			throw new IllegalArgumentException("bit width " + bitWidth);
		}
		this.bitWidth = (int)bitWidth;
		this.mask = (1L << bitWidth) - 1;
	}

	public int encode(int seq, long value) {
		if (value < 0) {
			throw new IllegalArgumentException("negative value " + value);
		}
		long high = value >>> bitWidth;
		if (seq >= highBits.length) {
			int length = highBits.length;
			highBits = Arrays.copyOf(highBits, Math.max(seq + 1, length * 2));
			Arrays.fill(highBits, length, highBits.length, UNSET);
		}
		if (highBits[seq] == UNSET) {
			highBits[seq] = high;
		} else if (highBits[seq] != high) {
			throw new IllegalArgumentException("value " + value + " does not fit sequence " + seq + " of " + bitWidth + " bit slots");
		}
		return (int)(value & mask);
	}

	public long decode(int seq, int stored) {
		long high = seq < highBits.length && highBits[seq] != UNSET ? highBits[seq] : 0;
		return (high << bitWidth) | (stored & mask);
	}

	/**
	 * True until a value has been encoded.
	 */
	public boolean isEmpty() {
		for (long high : highBits) {
			if (high != UNSET) {
				return false;
			}
		}
		return true;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(highBits.length);
		for (long high : highBits) {
			out.writeLong(high);
		}
	}

	public void read(DataInputStream in) throws IOException {
		long[] read = new long[in.readInt()];
		for (int i = 0; i < read.length; i++) {
			read[i] = in.readLong();
		}
		highBits = read;
	}
}
