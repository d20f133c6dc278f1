/*
 * Holds two non-null values in public final fields and gives the pair value semantics: two pairs
 * are equal when both elements are equal, and the hash is built from both.
 */
package com.ralrevio.common.util;

import androidx.annotation.NonNull;

/**
 * Immutable pair of two non-null values.
 */
public class PairNonNull<F, S> {

    @NonNull
    public final F first;

    @NonNull
    public final S second;

    public PairNonNull(@NonNull F first, @NonNull S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null. Type arguments are erased at run time, so only the
        // elements decide equality.
        if (!(o instanceof PairNonNull)) {
            return false;
        }
        PairNonNull<?, ?> p = (PairNonNull<?, ?>) o;
        return first.equals(p.first) && second.equals(p.second);
    }

    @Override
    public int hashCode() {
        // Because of the XOR, a pair and its swapped pair hash alike, and a pair of two equal
        // elements hashes to 0.
        return first.hashCode() ^ second.hashCode();
    }

    @Override
    public String toString() {
        return "PairNonNull{" + first + " " + second + "}";
    }
}
