/*
 * Wraps a private List that no method changes and offers index access, size and iteration over it.
 * The no-argument form shares Collections.emptyList, and the other constructor copies the given
 * collection into an ArrayList.
 */
package com.ralrevio.common.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list that cannot be changed once made: it holds its own copy of the given elements.
 */
public class ReadOnlyArray<T> implements Iterable<T> {

    @NonNull
    private final List<T> mElements;

    public ReadOnlyArray() {
        mElements = Collections.emptyList();
    }

    public ReadOnlyArray(@NonNull Collection<T> elements) {
        // The copy cuts ties with later changes to the caller's collection. Order follows that
        // collection's iteration order, and null elements are kept.
        mElements = new ArrayList<>(elements);
    }

    /**
     * @return the element at index, or null if the index is out of range.
     */
    @Nullable
    public T get(int index) {
        // An out-of-range index returns null, which looks the same as a stored null element.
        if (index < 0 || index >= mElements.size())
            return null;
        return mElements.get(index);
    }

    /**
     * @throws IndexOutOfBoundsException if the index is out of range.
     */
    @NonNull
    public T getNonNull(int index) {
        // List.get throws IndexOutOfBoundsException when the index is out of range. A stored null
        // throws NullPointerException instead of being returned.
        T element = mElements.get(index);
        if (element == null)
            throw new NullPointerException("element " + index + " is null");
        return element;
    }

    public int size() {
        return mElements.size();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        // Wrapped so that the iterator's remove throws UnsupportedOperationException instead of
        // changing mElements.
        return Collections.unmodifiableList(mElements).iterator();
    }

    @Override
    public String toString() {
        return mElements.toString();
    }
}
