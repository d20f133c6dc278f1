package com.ralrevio.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * An ArrayList whose get returns null for an out-of-range index instead of throwing; getOrThrow
 * keeps the throwing behaviour.
 */
public class Array<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    public Array() {
        super();
    }

    public Array(@NonNull Collection<T> c) {
        super(c);
    }

    public Array(@NonNull Iterator<T> it) {
        while (it.hasNext()) {
            add(it.next());
        }
    }

    public Array(@NonNull SparseArray<T> elements) {
        addAll(elements);
    }

    public Array(@NonNull T[] elements) {
        addAll(elements);
    }

    public Array<T> addAll(@NonNull SparseArray<T> elements) {
        // Only values are copied, in the SparseArray's ascending key order; keys are dropped.
        for (int ii = 0; ii < elements.size(); ii++) {
            add(elements.valueAt(ii));
        }
        return this;
    }

    /**
     * Adds all elements of the given array.
     * 
     * @param elements the elements to add
     * @return this
     */
    public Array<T> addAll(@NonNull T[] elements) {
        for (T t : elements) {
            add(t);
        }
        return this;
    }

    /**
     * A null result can mean either a stored null or an index outside 0..size()-1.
     */
    @Override
    @Nullable
    public T get(int index) {
        if ((index >= 0) && (index < size())) {
            return super.get(index);
        } else {
            return null;
        }
    }

    @Nullable
    public T getOrThrow(int index) {
        if ((index >= 0) && (index < size())) {
            return super.get(index);
        } else {
            throw new ArrayIndexOutOfBoundsException("Index " + index);
        }
    }

    @Nullable
    public T getFirst() {
        if (size() > 0) {
            return get(0);
        }
        return null;
    }

    /**
     * Get the last object in the array.
     * 
     * @return the last object or null if array empty
     */
    @Nullable
    public T getLast() {
        return getLast(0);
    }

    /**
     * Get an object counting from the end of the array backwards.
     * 
     * @param offset 0=last, 1=second to last ...
     * @return the object at offset from the end or null if array is too small
     */
    @Nullable
    public T getLast(int offset) {
        int size = size();
        // A negative offset passes this check: size 3, offset -1 gives index 3, which get turns
        // into null.
        if (size > offset) {
            return get(size - 1 - offset);
        }
        return null;
    }

    public boolean hasElements() {
        return !isEmpty();
    }

    /**
     * Does array contain 1 or more E ?
     * 
     * @return True if array not empty.
     */
    public boolean isNotEmpty() {
        return !isEmpty();
    }

    @Nullable
    public T popFirst() {
        if (isNotEmpty()) {
            return remove(0);
        }
        return null;
    }

    @Nullable
    public T popLast() {
        if (isNotEmpty()) {
            return remove(size() - 1);
        }
        return null;
    }

    /**
     * Remove All instances of element from list.
     * 
     * @param element - value to remove
     * @return number removed
     */
    public int removeAll(T element) {
        int rv = 0;
        // Each pass rescans the list, so cost grows with occurrences times size.
        while (contains(element)) {
            remove(element);
            rv++;
        }
        return rv;
    }

    public void sortKeepDups(@NonNull Comparator<T> c) {
        Collections.sort(this, c);
    }

    public void sortRemoveDups(@NonNull Comparator<T> c) {
        Collections.sort(this, c);

        Iterator<T> it = iterator();

        T previous = null;

        while (it.hasNext()) {
            T current = it.next();
            // A null previous restarts the comparison, so nulls and the element right after a null
            // are never dropped. Only neighbours are compared, which relies on the sort above.
            if ((previous == null) || (c.compare(previous, current) != 0)) {
                previous = current;
            } else {
                // Removing through the iterator avoids ConcurrentModificationException on the next
                // call to next().
                it.remove();
            }
        }
    }
}
