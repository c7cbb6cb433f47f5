package com.zendeno.agent.collections.primitive;

import java.util.HashSet;
import java.util.Set;

/**
 * The base of int sets: the bulk operations are built on the element operations of the subclass, so a
 * set that refuses remove refuses removeAll and retainAll as soon as they have something to remove.
 */
public abstract class AbstractIntSet implements IntCollection
{
    public abstract boolean add(int value);

    public abstract boolean remove(int value);

    public abstract boolean contains(int value);

    public abstract void clear();

    public abstract int[] toArray(int[] buffer);

    public boolean isEmpty()
    {
        return size() == 0;
    }

    public boolean containsAll(IntCollection values)
    {
        for (IntIterator it = values.intIterator(); it.hasNext();) {
            if (!contains(it.nextInt())) {
                return false;
            }
        }
        return true;
    }

    public boolean addAll(IntCollection values)
    {
        boolean changed = false;
        for (IntIterator it = values.intIterator(); it.hasNext();) {
            changed |= add(it.nextInt());
        }
        return changed;
    }

    public boolean removeAll(IntCollection values)
    {
        boolean changed = false;
        for (IntIterator it = values.intIterator(); it.hasNext();) {
            changed |= remove(it.nextInt());
        }
        return changed;
    }

    public boolean retainAll(IntCollection values)
    {
        Set<Integer> kept = new HashSet<>();
        for (IntIterator it = values.intIterator(); it.hasNext();) {
            kept.add(it.nextInt());
        }
        boolean changed = false;
        for (int value : toIntArray()) {
            if (!kept.contains(value)) {
                changed |= remove(value);
            }
        }
        return changed;
    }

    public int[] toIntArray()
    {
        int[] values = new int[size()];
        int i = 0;
        for (IntIterator it = intIterator(); it.hasNext();) {
            values[i++] = it.nextInt();
        }
        return values;
    }
}
