package com.zendeno.core.util.collections;

import com.zendeno.core.storage.closeable.arrays.ByteArray;
import com.zendeno.core.storage.closeable.arrays.LongArray;
import com.zendeno.core.storage.closeable.arrays.PackedValueArray;
import com.zendeno.core.storage.closeable.arrays.ValueArray;

import java.util.NoSuchElementException;

/**
 * A map for long keys to long values.
 *
 * The equals and hashCode of this class are not implemented.
 */
public class LongLongMap implements AutoCloseable {
	/**
	 * The value returned when a key is not in the map.
	 */
	private static final long NO_KEY = 0;
	
	private static final ArrayFactory DEFAULT_FACTORY = new ArrayFactory() {
		@Override
		public LongArray newKeys(int size) {
			return new LongArray(size);
		}
		
		@Override
		public ValueArray newValues(int size, boolean packed) {
			return packed ? new PackedValueArray(size) : new LongArray(size);
		}
		
		@Override
		public ByteArray newBytes(int size) {
			return new ByteArray(size);
		}
	};
	
	/**
	 * Multiply the capacity by a growth factor.
	 */
	private final static int MODE_FACTOR = 0;
	/**
	 * Add a growth chunk to the capacity.
	 */
	private final static int MODE_CHUNK = 1;
	private final static int MODE_NONE = 0;
	
	/**
	 * By default the capacity is multiplied. This constant defines the default growth factor.
	 */
	public final static double DEFAULT_GROWTH_FACTOR = 1f;
	
	/**
	 * Default growth chunk.
	 */
	public final static int DEFAULT_GROWTH_CHUNK = 10;
	
	/**
	 * Default minimum capacity.
	 */
	public final static int DEFAULT_MIN_CAPACITY = 11;
	
	/**
	 * Default load factor.
	 */
	public final static double DEFAULT_LOAD_FACTOR = 0.75f;

	/**
	 * The current number of valid entries in the map.
	 */
	private int count;

	/**
	 * The table of keys.
	 */
	transient private LongArray keys;
	
	/**
	 * The table of values associated with the keys.
	 */
	transient private ValueArray values;
	
	/**
	 * The state bytes.
	 * One of {@link #STATE_EMPTY}, {@link #STATE_FULL} and {@link #STATE_DELETED}.
	 */
	transient private ByteArray states;
	
	private final static byte STATE_EMPTY = 0;
	private final static byte STATE_FULL = 1;
	private final static byte STATE_DELETED = 2;

	/**
	 * The number of filled slots in keys. Greater or equal to count.
	 */
	transient private int usedSlots;
	
	/**
	 * The type of resizes.
	 */
	private int growthMode;

	/**
	 * Defines how much the capacity is increased by when we need to resize.
	 * Used when growthMode = MODE_FACTOR.
	 */
	private double growthFactor;
	
	/**
	 * The capacity increase when we need to resize.
	 * Used when growthMode = MODE_CHUNK.
	 */
	private int growthChunk;
	
	/**
	 * Defines the maximum load of the hash table. The table is resized when, after adding an entry, 
	 * it is more than this percentage full.
	 */
	private double loadFactor;
	
	/**
	 * The resize threshold for the hash table.
	 */
	private int resizeThreshold;
	
	/**
	 * Whether the last lookup by key found an entry.
	 */
	transient private boolean lastFound = false;
	
	/**
	 * The value found by the last successful lookup by key.
	 */
	transient private long lastValue;

	private boolean verbose;
	
	private final boolean packed;

	private final ArrayFactory factory;

	/**
	 * Create an open addressing hash table.
	 *
	 * @param capacity The minimum initial capacity of the map.
	 * @param growthMode The mode of resize.
	 * @param growthFactor The growth factor. Used when growthMode == MODE_FACTOR.
	 * @param growthChunk The growth chunk. Used when growthMode == MODE_CHUNK.
	 * @param loadFactor The maximum load factor of the hash table.
	 * @param packed Whether the values are stored in a packed array.
	 * @param factory An array factory.
	 */
	private LongLongMap(int capacity, int growthMode, double growthFactor, int growthChunk, double loadFactor, boolean packed, ArrayFactory factory) {
		this.packed = packed;
		this.factory = factory;
		if (capacity < 0) {
			throw new IllegalArgumentException("capacity " + capacity);
		}
		
		if (growthFactor <= 0) {
			throw new IllegalArgumentException("growthFactor " + growthFactor);
		}
		if (growthChunk <= 0) {
			throw new IllegalArgumentException("growthChunk " + growthChunk);
		}
		if (loadFactor <= 0) {
			throw new IllegalArgumentException("loadFactor " + loadFactor);
		}
		
		int minCap = HashUtil.capacityFor(capacity);
		
		LongArray newKeys = null;
		ValueArray newValues = null;
		ByteArray newStates = null;
		try {
			newKeys = factory.newKeys(minCap);
			newValues = newValues(minCap);
			newStates = factory.newBytes(minCap);
		} catch (RuntimeException | Error ex) {
			closeArrays(newKeys, newValues, newStates);
			throw ex;
		}
		
		keys = newKeys;
		values = newValues;
		states = newStates;
		count = 0;
		resizeThreshold = (int) Math.round(loadFactor * minCap);
		usedSlots = 0;
		this.growthMode = growthMode;
		this.growthFactor = growthFactor;
		this.growthChunk = growthChunk;
		this.loadFactor = loadFactor;
		
		lastFound = false;
	}
	
	private ValueArray newValues(int minCap) {
		return factory.newValues(minCap, packed);
	}

	/**
	 * Create an open addressing hash map with the given load factor.
	 *
	 * @param capacity The minimum initial capacity of the map.
	 * @param loadFactor The maximum load factor of the hash table.
	 * @param packed Whether the values are stored in a packed array.
	 */
	public LongLongMap(int capacity, double loadFactor, boolean packed) {
		this(capacity, MODE_FACTOR, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, loadFactor, packed, DEFAULT_FACTORY);
	}
	
	LongLongMap(int capacity, double loadFactor, boolean packed, ArrayFactory factory) {
		this(capacity, MODE_FACTOR, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, loadFactor, packed, factory);
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	/**
	 * Grow the internal arrays.
	 *
	 * @param required The required array size
	 */
	private void resize(int required) {
		if (required < resizeThreshold) {
			return;
		}
		
		if (verbose) {
			System.err.println("map expanded " + required + ", " + keys.size());
		}
		
		// Compute new capacity
		int newCapacity;
		if (growthMode == MODE_FACTOR) {
			newCapacity = (int) (keys.size() * (1.0d + growthFactor));
		} 
		else {
			newCapacity = keys.size() + growthChunk;
		}
		if (newCapacity * loadFactor < required) {
			newCapacity = (int) Math.round(required / loadFactor);
		}
		newCapacity = HashUtil.capacityFor(newCapacity);
		
		final LongArray oldKeys = keys;
		final ValueArray oldValues = values;
		final ByteArray oldStates = states;
		
		// create new arrays
		LongArray newKeys = null;
		ValueArray newValues = null;
		ByteArray newStates = null;
		int newUsed = 0;
		try {
			newKeys = factory.newKeys(newCapacity);
			newValues = newValues(newCapacity);
			newStates = factory.newBytes(newCapacity);
			
			// rehash old keys and values into the new arrays
			for (int i = 0; i < oldKeys.size(); i++) {
				if (oldStates.get(i) == STATE_FULL) {
					newUsed++;
					long key = oldKeys.get(i);
					long val = oldValues.get(i);
					int hash = HashUtil.hash(Long.hashCode(key));
					
					int slot = hash % newCapacity;
					if (newStates.get(slot) == STATE_FULL) {
						int step = 1 + (hash % (newCapacity - 2));
						
						do {
							slot -= step;
							if (slot < 0) {
								slot += newCapacity;
							}
						} while (newStates.get(slot) != STATE_EMPTY);
					}
					
					newStates.set(slot, STATE_FULL);
					newValues.set(slot, val);
					newKeys.set(slot, key);
				}
			}
		} catch (RuntimeException | Error ex) {
			closeArrays(newKeys, newValues, newStates);
			throw ex;
		}
		close();
		keys = newKeys;
		values = newValues;
		states = newStates;
		usedSlots = newUsed;

		resizeThreshold = (int) Math.round(loadFactor * newCapacity);
	}
	
	@Override
	public void close() {
		closeArrays(keys, values, states);
	}
	
	private static void closeArrays(LongArray keys, ValueArray values, ByteArray states) {
		if (keys != null) {
			keys.close();
		}
		if (values != null) {
			values.close();
		}
		if (states != null) {
			states.close();
		}
	}

	public long put(long key, long value) {
		int hash = HashUtil.hash(Long.hashCode(key));
		int index = hash % keys.size();

		if (states.get(index) != STATE_EMPTY) {
			if (states.get(index) == STATE_FULL && keys.get(index) == key) {
				long previous = values.get(index);
				values.set(index, value);
				return previous;
			}
			
			int length = 1 + (hash % (keys.size() - 2));
			int deleted = states.get(index) == STATE_DELETED ? index : -1;
		
			while (true) {
				index -= length;
				if (index < 0) {
					index += keys.size();
				}
				byte state = states.get(index);
				
				if (state == STATE_EMPTY) {
					break;
				}
				if (state == STATE_DELETED && deleted < 0) {
					deleted = index;  // re-used unless the key follows on the chain
				}
				
				// already in table
				if (state == STATE_FULL && keys.get(index) == key) {
					long previous = values.get(index);
					values.set(index, value);
					return previous;
				}
			}
			if (deleted >= 0) {
				index = deleted;
			}
		}

		// empty or deleted slot
		if (states.get(index) == STATE_EMPTY) {
			usedSlots++;
		}
		states.set(index, STATE_FULL);
		keys.set(index, key);
		values.set(index, value);

		count++;
		resize(usedSlots);

		return NO_KEY;
	}

	public void clear() {
		states.fill(STATE_EMPTY);
		count = 0;
		usedSlots = 0;
	}
	
	/**
	 * Returns <tt>true</tt> if this map contains a mapping for the specified
	 * key.
	 *
	 * @param key
	 *            key whose presence in this map is to be tested
	 * @return {@code true} if this map contains a mapping for the specified
     * key
     * @see #get(long)
	 */
	public boolean containsKey(long key) {
		int hash = HashUtil.hash(Long.hashCode(key));
		int index = hash % keys.size();
		
		if (states.get(index) == STATE_EMPTY) {
			lastFound = false;
			return false;
		} 
		if (states.get(index) == STATE_FULL && keys.get(index) == key) {
			lastFound = true;
			lastValue = values.get(index);
			return true;
		} 
		
		return probe(key, index, 1 + hash % (keys.size() - 2));
	}
	
    /**
     * Returns <tt>true</tt> if this map contains a mapping for the specified
     * value.
     * Implementation note: it is necessary to look over the internal state arrays.
     * 
     * @param value
     *            value whose presence in this map is to be tested
     * @return <tt>true</tt> if this map maps one or more keys to the
     *         specified value
	 */
	public boolean containsValue(long value) {
		for (int i = 0; i < this.states.size(); i++) {
			if (this.states.get(i) == STATE_FULL && this.values.get(i) == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Probes for the key, starting from the given index and stepping by h.
	 *
	 * @param key
	 * @return whether the key was found. If so, its value is stored in lastValue.
	 */
	private boolean probe(long key, int index, int h) {
		do {
			index -= h;
			if (index < 0) {
				index += keys.size();
			}
			if (states.get(index) == STATE_EMPTY) {
				lastFound = false;
				return false;
			}
		} while (!(states.get(index) == STATE_FULL && keys.get(index) == key));
		
		// store for later re-use
		lastFound = true;
		lastValue = values.get(index);
		return true;
	}
	
	public long get(long key) {
		int hash = HashUtil.hash(Long.hashCode(key));
		int index = hash % keys.size();
		if (states.get(index) == STATE_EMPTY) {
			return NO_KEY;
		} 
		if (states.get(index) == STATE_FULL && keys.get(index) == key) {
			return values.get(index);
		}
		return getRare(key, index, hash);
	}
	
	private long getRare(long key, int index, int hash) {
		return probe(key, index, 1 + hash % (keys.size() - 2)) ? lastValue : NO_KEY;
	}
	
	public boolean isEmpty() {
		return 0 == count;
	}

	public long remove(long key) {
		long ret = NO_KEY;
		int hash = HashUtil.hash(Long.hashCode(key));
		int index = hash % keys.size();
		if (states.get(index) == STATE_EMPTY) {
			return NO_KEY;
		} 
		if (states.get(index) == STATE_FULL && keys.get(index) == key) {
			ret = values.get(index);
			states.set(index, STATE_DELETED);
			count--;
			return ret;
		}
		else {
			int h = 1 + hash % (keys.size() - 2);
			do {
				index -= h;
				if (index < 0) {
					index += keys.size();
				}
				if (states.get(index) == STATE_EMPTY) {
					return NO_KEY;
				}
			} while (!(states.get(index) == STATE_FULL && keys.get(index) == key));
			
			ret = values.get(index);
			states.set(index, STATE_DELETED);
			count--;
		}
		return ret;
	}

	public int size() {
		return count;
	}

	public long getOrThrow(long key) {
		int hash = HashUtil.hash(Long.hashCode(key));
		int index = hash % keys.size();
		if (states.get(index) == STATE_EMPTY) {
			throwNoSuchElement(key);
		} 
		if (states.get(index) == STATE_FULL && keys.get(index) == key) {
			return values.get(index);
		}
		if (probe(key, index, 1 + hash % (keys.size() - 2))) {
			return lastValue;
		} else {
			throwNoSuchElement(key);
			return NO_KEY; // for compiler
		}
	}

	private void throwNoSuchElement(long key) {
		throw new NoSuchElementException(String.valueOf(key));
	}
	
	interface ArrayFactory {
		LongArray newKeys(int size);
		ValueArray newValues(int size, boolean packed);
		ByteArray newBytes(int size);
	}

}
