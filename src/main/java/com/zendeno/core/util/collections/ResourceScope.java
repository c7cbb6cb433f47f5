/*
 * A hash set of ints kept in an IntArray with open addressing and double hashing, where a zero
 * cell is empty. Keys are encoded so that 0 can be stored, and Integer.MIN_VALUE cannot be. add
 * grows the table through rehash once the size it would reach meets the threshold, either by a
 * factor or by a fixed chunk, and an optional RehashPolicy can veto growth, which throws
 * OverflowException. Elements leave only all at once, through clear or removeAllValues.
 */
package com.zendeno.core.util.collections;

import com.zendeno.agent.collections.primitive.AbstractIntSet;
import com.zendeno.agent.collections.primitive.IntCollection;
import com.zendeno.agent.collections.primitive.IntIterator;
import com.zendeno.core.storage.offheap.arrays.IntArray;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ResourceScope extends AbstractIntSet implements AutoCloseable {
	/**
	 * In the default mode each rehash multiplies the table length by 1 plus this, so it doubles.
	 */
	public static final double DEFAULT_GROWTH_FACTOR = 1.0;
	public static final int DEFAULT_GROWTH_CHUNK = 10;
	/**
	 * Rounded through HashUtil.capacityFor before allocation, like every requested capacity.
	 */
	public static final int DEFAULT_CAPACITY = 11;
	public static final double DEFAULT_LOAD_FACTOR = 0.75;

	/**
	 * Zero marks an empty hash cell, so a key of zero is stored as the
	 * minimum value of an integer, which therefore cannot be held itself.
	 **/

	private static final int encodeKey(int val) {
		if (val == Integer.MIN_VALUE)
			throw new IllegalArgumentException("cannot hold " + Integer.MIN_VALUE);
		else if (val == 0)
			return Integer.MIN_VALUE;
		else
			return val;
	}

	private static final int decodeKey(int val) {
		if (val == Integer.MIN_VALUE)
			return 0;
		else
			return val;
	}

	/**
	 * The hash table data.
	 */
	private transient IntArray table;

	/**
	 * The number of elements in the set.
	 */
	private int size;

	/**
	 * The table is rehashed when its size reaches this threshold.
	 */
	private int threshold;

	// Constructors

	/**
	 * Constructs a new, empty table with the specified growth parameters.
	 * Load factor and number of cells specify when to increase the table size.
	 *
	 * @param growthMode
	 *   a mode to grow when rehashing, either <code>MODE_FACTOR</code> or
	 *   <code>MODE_CHUNK</code>.
	 * @param growthFactor
	 *   a multiplicative factor to increase the size of the table when
	 *   rehashing with <code>MODE_FACTOR</code>.
	 * @param growthChunk
	 *   an additive factor to increase the size of the table. Static number
	 *   of cells to add at each rehash step.
	 * @param loadFactor
	 *   the fill ratio of the hash table at which to rehash.
	 * @throws IllegalArgumentException if the growth factor <code><= 0.0</code>
	 * @throws IllegalArgumentException if the growth chunk <code><= 0</code>
	 * @throws IllegalArgumentException if the load factor is <code><= 0.0</code>
	 * @throws IllegalArgumentException if the initial capacity is less
	 *             than zero.
	 */
	private ResourceScope(int capacity, int growthMode, double growthFactor,
			int growthChunk, double loadFactor) {
		// Allocates through DEFAULT_FACTORY, a plain IntArray of the requested length.
		this(capacity, growthMode, growthFactor, growthChunk, loadFactor, DEFAULT_FACTORY);
	}

	private ResourceScope(int capacity, int growthMode, double growthFactor,
						  int growthChunk, double loadFactor, TableFactory factory) {
		if (capacity < 0)
			throw new IllegalArgumentException("capacity " + capacity);

		if (growthFactor <= 0.0)
			throw new IllegalArgumentException("growthFactor " + growthFactor);

		if (growthChunk <= 0)
			throw new IllegalArgumentException("growthChunk " + growthChunk);

		if (loadFactor <= 0.0)
			throw new IllegalArgumentException("loadFactor " + loadFactor);

		// The threshold below uses this rounded count, not the caller's.
		capacity = HashUtil.capacityFor(capacity);

		synchronized (this) {
			this.table = factory.create(capacity);
		}
		this.size = 0;

		// Example: a 13-cell table with load factor 0.75 gives round(9.75) = 10.
		this.threshold = (int) Math.round(loadFactor * capacity);

		this.growthMode = growthMode;
		this.growthFactor = growthFactor;
		this.growthChunk = growthChunk;
		this.loadFactor = loadFactor;
		this.factory = factory;
	}

	/**
	 * Constructs a new, empty table with the default capacity.
	 */
	public ResourceScope() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * Constructs a new containing the elements of the collection.
	 */
	public ResourceScope(IntCollection iter) {
		// Presized so that filling needs no rehash: 1000 elements ask for 1000 / 0.75 + 100, cut
		// to 1433.
		this((int) (iter.size() / DEFAULT_LOAD_FACTOR + 100));
		IntIterator iter2 = iter.intIterator();
		try {
			while (iter2.hasNext())
				add(iter2.nextInt());
		} catch (RuntimeException | Error e) {
			close();
			throw e;
		}
	}

	/**
	 * Constructs a new, empty table with the specified initial capacity.
	 *
	 * @param capacity the initial numbers of cells for the new table.
	 */
	public ResourceScope(int capacity) {
		// Every constructor path passes MODE_DEFAULT, so growth is always multiplicative.
		this(capacity, MODE_DEFAULT, DEFAULT_GROWTH_FACTOR,
				DEFAULT_GROWTH_CHUNK, DEFAULT_LOAD_FACTOR);
	}

	ResourceScope(int capacity, TableFactory factory) {
		this(capacity, MODE_DEFAULT, DEFAULT_GROWTH_FACTOR,
				DEFAULT_GROWTH_CHUNK, DEFAULT_LOAD_FACTOR, factory);
	}

	/**
	 * A null policy, the default, lets every rehash proceed.
	 */
	public void setRehashPolicy(RehashPolicy rehashPolicy) {
		this.rehashPolicy = rehashPolicy;
	}

	public static class OverflowException extends RuntimeException {}
	public interface RehashPolicy {
		boolean shouldRehash(int capacity);
	}
	private RehashPolicy rehashPolicy;

	/**
	 * Increases the capacity of and internally reorganizes this
	 * set, in order to accommodate and access its entries more efficiently.
	 * This method is called automatically when the number of keys
	 * in the set exceeds the capacity and load factor.
	 */
	private synchronized void rehash(int required) {
		// Called with size + 1 before every add, duplicates included, so growth happens when that
		// count reaches the threshold.
		if (required >= threshold) {
			int npcells;

			// Default settings turn a 13-cell table into 26 before rounding.
			if (growthMode == MODE_FACTOR)
				npcells = (int) (table.length() * (1.0 + growthFactor));
			else
				npcells = table.length() + growthChunk;

			// If the grown table would still be too full, it is sized from required instead, e.g.
			// required 30 at 0.75 gives 40.
			if (npcells * loadFactor < required)
				npcells = (int) Math.round(required / loadFactor);

			npcells = HashUtil.capacityFor(npcells);

			// The veto comes before the threshold or table changes, so an OverflowException leaves
			// the set as it was.
			if (rehashPolicy != null && !rehashPolicy.shouldRehash(npcells))
				throw new OverflowException();

			threshold = (int) Math.round(loadFactor * npcells);

			IntArray ntable = factory.create(npcells);

			// Values stay encoded and are placed with the same hash and probe step that add uses,
			// so later lookups find them; no equality check is needed because they are already
			// distinct.
			for (int i = 0; i < table.length(); i++) {
				int cur = table.get(i);
				if (cur != 0) {
					int h = HashUtil.hash(Integer.hashCode(cur));
					int tpos = (h % npcells);
					if (ntable.get(tpos) != 0) {
						int inc = 1 + (h % (npcells - 2));
						do {
							tpos -= inc;
							if (tpos < 0) {
								tpos += npcells;
							}
						} while (ntable.get(tpos) != 0);
					}
					ntable.set(tpos, cur);
				}
			}
			// The old table is released only after every value has been copied.
			table.close();
			table = ntable;
		}
	}

	// Set methods

	/**
	 * Adds the specified element to this set if it is not already
	 * present. If this set already contains the element, the call leaves
	 * the set unchanged and returns <tt>false</tt>.
	 *
	 * @param key element to be added to this set.
	 * @return <tt>true</tt> if this set did not already contain the specified
	 * element.
	 */
	@Override
	public boolean add(int key) {
		// Encoding runs first, so a refused key throws before any rehash.
		key = encodeKey(key);
		// Rehashing before reading the table length makes the probe below run on the final table.
		rehash(this.size + 1); // size is ++\u2019d below
		int ts = table.length();
		int h = HashUtil.hash(Integer.hashCode(key));
		int tpos = (h % ts);
		int cur;

		cur = table.get(tpos);

		if (cur == 0) {
			table.set(tpos, key);
		}
		else {
			if (cur == key) return false;

			// The step depends only on the key's hash, so add, contains and rehash follow one
			// probe sequence for a given table size.
			int inc = 1 + (h % (ts - 2));

			while (true) {
				tpos -= inc;
				if (tpos < 0) {
					tpos += ts;
				}

				cur = table.get(tpos);
				// Since keys are only removed all together, no key on this chain lies beyond an
				// empty cell.
				if (cur == 0) {
					break;
				}
				if (cur == key) {
					return false;
				}
			}
			table.set(tpos, key);
		}
		size += 1;
		return true;
	}

	/**
	 * Returns an iterator over the elements in this set.  The elements
	 * are returned in no particular order.
	 *
	 * @return an Iterator over the elements in this set.
	 */
	@Override
	public IntIterator intIterator() {
		return new IntIterator() {
			// Walks the cells in index order and skips empty ones, so elements come out in hash
			// order.
			int end = table.length();
			int next = skipEmpty(0), last = -1;

			int skipEmpty(int i) {
				while (i < end && table.get(i) == 0)
					i++;
				return i;
			}

			public boolean hasNext() {
				return next < end;
			}

			public int nextInt() {
				if (!hasNext())
					throw new NoSuchElementException();
				last = next;
				next = skipEmpty(next + 1);
				// Cells hold encoded keys, so MIN_VALUE is returned as 0.
				return decodeKey(table.get(last));
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Returns the number of elements in this set.
	 *
	 * @return the number of elements in this set.
	 */
	@Override
	public int size() {
		return size;
	}

	/**
	 * Removes all elements from this set. The set
	 * will be empty after this method returns.
	 */
	@Override
	public void clear() {
		// Keeps the table length and the threshold.
		this.size = 0;
		table.clear();
	}

	/**
	 * Removes all elements; the given values must be exactly the contents of this set.
	 */
	public void removeAllValues(IntCollection values) {
		// Each listed value must be found and the counts must match, or an
		// IllegalArgumentException is thrown.
		if (values.size() != size)
			throw new IllegalArgumentException("value count " + values.size() +
									   " does not match set size " + size);
		IntIterator iter = values.intIterator();
		while (iter.hasNext()) {
			int key = encodeKey(iter.nextInt());
			int ts = table.length();
			int h = HashUtil.hash(Integer.hashCode(key));
			int pos = (h % ts);
			int inc = 1 + (h % (ts - 2));
			boolean done = false;
			// The scan does not stop at empty cells, because earlier removals in this same call
			// may have emptied cells on this key's chain; it gives up after ts probes.
			for (int i = 0; i < ts; i++) {

				if (table.get(pos) == key) {
					table.set(pos, 0);
					done = true;
					break;
				}

				pos -= inc;
				if (pos < 0)
					pos += ts;
			}
			if (!done)
				throw new IllegalArgumentException("value collection does not match set contents");
		}

		// Reached only after every value was found and cleared.
		size = 0;
	}

	/**
	 * Returns <tt>true</tt> if this set contains the specified element.
	 *
	 * @param key element whose presence in this set is to be tested.
	 * @return <tt>true</tt> if this set contains the specified element.
	 */
	@Override
	public boolean contains(int key) {
		key = encodeKey(key);
		int ts = table.length();
		int h = HashUtil.hash(Integer.hashCode(key));
		int tpos = (h % ts);
		int cur = table.get(tpos);
		// An empty home cell means the key was never placed on this chain.
		if (cur == 0) {
			return false;
		}
		else {
			if (cur == key) return true;

			int inc = 1 + (h % (ts - 2));

			while (true) {
				tpos -= inc;
				if (tpos < 0) {
					tpos += ts;
				}
				cur = table.get(tpos);
				if (cur == 0) {
					return false;
				}
				if (cur == key) {
					return true;
				}
			}
		}
	}

	/**
	 * Returns the hash code value for this set, the sum of all
	 * non-empty cells of the hash table.
	 *
	 * @return the hash code value for this set.
	 */
	@Override
	public int hashCode() {
		// Sums the stored encoded values with int wraparound, so a stored 0 adds
		// Integer.MIN_VALUE.
		int ts = table.length();
		int h = 0;
		for (int i = 0; i < ts; i++)
			if (table.get(i) != 0)
				h += table.get(i);
		return h;
	}

    @Override
    public boolean remove(int key) {
        throw new UnsupportedOperationException();
    }

	@Override
	public int[] toArray(int[] buf) {
        throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void close() {
		// The null check makes a second close do nothing.
		if (this.table != null) {
			table.close();
			this.table = null;
		}
	}

	@Override
	public IntIterator iterator() {
		return intIterator();
	}

	// Growth parameters

	/**
	 * Constant to indicate rehashing method. Table size is increased
	 * by a factor.
	 */
	private static final int MODE_FACTOR = 0;

	/**
	 * Constant to indicate rehashing method. Table size is increased
	 * by a chunk.
	 */
	private static final int MODE_CHUNK = 1;
	/**
	 * The mode for growing. Either <code>MODE_FACTOR</code> or
	 * <code>MODE_CHUNK</code>.
	 */
	private int growthMode;

	/**
	 * A growth factor to increase the size of the table,
	 * used with <code>MODE_FACTOR</code>.
	 */
	private double growthFactor;

	/**
	 * A growth chunk to increase the size of the table.
	 * <code>MODE_CHUNK</code> corresponds to increasing the table
	 * one chunk at a time.
	 */
	private int growthChunk;

	/**
	 * The table is rehashed when its size exceeds the load factor.
	 */
	private double loadFactor;

	private final TableFactory factory;

	private static final TableFactory DEFAULT_FACTORY = IntArray::new;

	/**
	 * Constant to indicate default method of rehashing.
	 */
	private static final int MODE_DEFAULT = MODE_FACTOR;

	/**
	 * Lets the package-private constructor take another way to create the table.
	 */
	interface TableFactory {
		public IntArray create(int len);
	}
}
