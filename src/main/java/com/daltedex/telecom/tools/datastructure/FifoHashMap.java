/*
 * Bounds a LinkedHashMap kept in insertion order by dropping the earliest-inserted entry whenever
 * a put pushes it past its capacity.
 */
package com.daltedex.telecom.tools.datastructure;

import java.util.LinkedHashMap;
import java.util.Map;

public class FifoHashMap<K, V> extends LinkedHashMap<K, V>
{
    private static final String TAG = "FifoHashMap";

    private final int mMapCapacity;

    public FifoHashMap()
    {
        this(Integer.MAX_VALUE);
    }

    public FifoHashMap(final int capacity)
    {
        super();
        mMapCapacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> entry) {
        // Example: with capacity 2, putting a, b, then c leaves b and c.
        return size() > mMapCapacity;
    }
}
