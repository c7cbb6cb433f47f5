package com.zendeno.core.util.collections;

/*
 * Hashing and table sizes for the open addressing tables here, which probe with double hashing: the
 * home cell is hash % size and the step 1 + hash % (size - 2).
 */
final class HashUtil {
	private HashUtil() {
	}

	/**
	 * Spreads the bits of a hash code; the result is never negative, so it can be taken modulo a
	 * table size directly.
	 */
	static int hash(int hashCode) {
		int h = hashCode * 0x9E3779B9;
		return (h ^ (h >>> 16)) & Integer.MAX_VALUE;
	}

	/**
	 * The table size for a requested capacity: the smallest p at or above it for which p and p - 2
	 * are both prime. A prime p lets every step reach every cell; 11 gives 13.
	 */
	static int capacityFor(int requested) {
		int p = Math.max(requested, 5);
		while (!isPrime(p) || !isPrime(p - 2))
			p++;
		return p;
	}

	private static boolean isPrime(int n) {
		if (n % 2 == 0)
			return n == 2;
		for (int d = 3; d <= n / d; d += 2) {
			if (n % d == 0)
				return false;
		}
		return n > 1;
	}
}
