/*
 * Keeps a set of at most a fixed number of elements by storing them as keys of a FifoHashMap, so
 * adding past the capacity silently drops the earliest-added element and iteration runs from
 * oldest to newest.
 */
package com.daltedex.telecom.tools.datastructure;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

@SuppressWarnings("CanBeFinal")
public class CapacityLimitedFifoSet<E> extends AbstractSet<E> implements Set<E>
{
    private FifoHashMap<E, CapacityLimitedFifoSet<E>> mBackingMap;

    public CapacityLimitedFifoSet(final int capacity)
    {
        mBackingMap = new FifoHashMap<>(capacity);
    }

    @Override
    public boolean add(final E e) {
        // Every key maps to this set as a marker value, so put returns null only for a new
        // element; re-adding an existing one returns false and keeps its original position.
        return mBackingMap.put(e, this) == null;
    }

    @Override
    public void clear() {
        mBackingMap.clear();
    }

    @Override
    public boolean contains(Object o) {
        return mBackingMap.containsKey(o);
    }

    @Override
    public boolean isEmpty() {
        return mBackingMap.isEmpty();
    }

    @Override
    public boolean remove(Object o) {
        return mBackingMap.remove(o) != null;
    }

    @Override
    public Iterator<E> iterator() {
        return mBackingMap.keySet().iterator();
    }

    @Override
    public int size() {
        return mBackingMap.size();
    }
}
