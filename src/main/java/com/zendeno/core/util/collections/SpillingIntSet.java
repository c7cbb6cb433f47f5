/*
 * Keeps non-negative ints in a delegate set. When an add to the delegate throws
 * ResourceScope.OverflowException, every element moves into a fresh set from the fallback factory
 * and the add is retried there. Reads, removals and iteration go straight to whichever delegate is
 * current. Negative values are never stored and always read as absent. Bulk adds can pass a
 * callback that runs once per 1000 elements, both while adding and while migrating.
 */
package com.zendeno.core.util.collections;

import com.zendeno.agent.collections.primitive.IntCollection;
import com.zendeno.agent.collections.primitive.IntIterator;

import java.util.function.Supplier;

public class SpillingIntSet implements IntSet, AutoCloseable {
    
    /**
     * Callback interval: with 2500 elements, reportProgress runs the callback at counts 1000 and
     * 2000 only.
     */
    private static final int BATCH_SIZE = 1000;
    
    private final Supplier<IntSet> fallbackFactory;
    private IntSet delegate;

    public SpillingIntSet(int capacity) {
        // The starting delegate comes from SetBuilder with a rehash policy that returns true while
        // its argument is below capacity / 42 (integer division). The fallback is a BitmapIntSet.
        this(
        		new SetBuilder().setRehashPolicy(c -> {
    	            return c < capacity / 42;
    	        }),
        		BitmapIntSet::new);
    }
    
    SpillingIntSet(IntSet delegate, Supplier<IntSet> fallbackFactory) {
        this.delegate = delegate;
        this.fallbackFactory = fallbackFactory;
    }

    @Override
    public boolean add(int value) {
        return tryAdd(value);
    }

	private void addWithCallback(int value, Runnable callback) {
		if (value < 0) {
    		/* 
    		 * NOTE: negative keys are not supported by the spilling int set.
    		 */
    		return;
    	}
    	try {
        	this.delegate.add(value);
        } catch (ResourceScope.OverflowException ex) {
        	// After migration the delegate is the fallback set, so the second add goes there. An
        	// overflow thrown by that add is not caught again.
        	this.migrate(callback);
            this.delegate.add(value);
        }
	}
    
    @Override
	public boolean tryAdd(int value) {
    	if (value < 0) {
    		/* 
    		 * NOTE: negative keys are not supported by the spilling int set.
    		 */
    		return false;
    	}
    	try {
    		return this.delegate.tryAdd(value);
    	} catch (ResourceScope.OverflowException ex) {
    		this.migrate(null);
    		// try again in the new delegate:
    		return this.delegate.tryAdd(value);
    	}
	}
    
    /**
     * Synchronized on this set, the same lock close takes.
     */
    private synchronized void migrate(Runnable callback) {
        IntSet old = this.delegate;
        try {
        	IntSet fresh = this.fallbackFactory.get();
			// The delegate is switched before copying. If copying throws, the set keeps the partly
			// filled fresh set, while the finally block still closes the old one.
			this.delegate = fresh;
			int i = 0;
        	for (IntIterator it = old.iterator(); it.hasNext();) {
        		fresh.add(it.nextInt());
        		i++;
        		reportProgress(callback, i);
        	}
		} finally {
			SpillingIntSet.closeQuietly(old);
		}
    }

	@Override
    public boolean addAll(IntCollection collection) {
        return addAllWithCallback(collection, null);
    }
	
	public boolean addAllWithCallback(IntCollection collection, Runnable callback) {
		int i = 0;
        for (IntIterator it = collection.iterator(); it.hasNext();) {
            addWithCallback(it.nextInt(), callback);
            i++;
            reportProgress(callback, i);
        }
        // Returns true whether or not any element was new or stored.
        return true;
	}
	
	private static void reportProgress(Runnable callback, int i) {
		if (callback != null && i % BATCH_SIZE == 0) {
        	callback.run();
        }
	}

    @Override
    public void clear() {
        this.delegate.clear();
    }

    @Override
    public boolean contains(int i) {
        if (i < 0) {
        	return false;
        }
        return this.delegate.contains(i);
    }

    @Override
    public boolean containsAll(IntCollection c) {
        for (IntIterator it = c.iterator(); it.hasNext();) {
            if (!contains(it.nextInt())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return this.delegate.isEmpty();
    }

    @Override
    public IntIterator iterator() {
        return this.delegate.iterator();
    }

    @Override
    public boolean rem(int value) {
    	if (value < 0) {
    		/* 
    		 * NOTE: negative keys are not supported by the spilling int set.
    		 */
    		return false;
    	}
        return this.delegate.rem(value);
    }

    @Override
    public boolean removeAll(IntCollection collection) {
        for (IntIterator it = collection.iterator(); it.hasNext();) {
            rem(it.nextInt());
        }
        return true;
    }

    @Override
    public int size() {
        return this.delegate.size();
    }

    @Override
    public int[] toArray() {
        return this.delegate.toArray();
    }

    @Override
    public int[] toArray(int[] array) {
        return this.delegate.toArray(array);
    }
    
    public boolean isBitmap() {
        return (this.delegate instanceof BitmapIntSet);
    }

	@Override
	public synchronized void close() {
		closeQuietly(this.delegate);
	}
	
	/**
	 * Closes by casting to AutoCloseable. Any exception from close is rethrown wrapped in a
	 * RuntimeException rather than swallowed.
	 */
	private static void closeQuietly(IntSet set) {
		try {
			((AutoCloseable) set).close();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

}
