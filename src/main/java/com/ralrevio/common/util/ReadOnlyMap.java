/*
 * Offers lookup by key and a snapshot of the keys, with no way to add, change or remove entries.
 */
package com.ralrevio.common.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A map that can only be read.
 */
public interface ReadOnlyMap<K, V> {

    @Nullable
    V get(@NonNull K key);

    /**
     * @return the keys, in no given order.
     */
    @NonNull
    ReadOnlyArray<K> keys();
}
