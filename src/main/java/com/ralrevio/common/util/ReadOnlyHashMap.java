/*
 * Answers lookups and key listings from a private HashMap that is filled once in the constructor.
 */
package com.ralrevio.common.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A ReadOnlyMap that holds its own copy of the given map, so later changes to that map don't reach
 * it.
 */
public class ReadOnlyHashMap<K, V> implements ReadOnlyMap<K, V> {

    @NonNull
    private final HashMap<K, V> mMap;

    public ReadOnlyHashMap(@NonNull Map<K, V> map) {
        // Copies the entries now, so later puts or removes on the given map have no effect here.
        mMap = new HashMap<>(map);
    }

    @Nullable
    @Override
    public V get(@NonNull K key) {
        return mMap.get(key);
    }

    @NonNull
    @Override
    public ReadOnlyArray<K> keys() {
        // Builds a new ReadOnlyArray from the key set on every call, in HashMap's iteration order,
        // which is unspecified.
        return new ReadOnlyArray<>(mMap.keySet());
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
