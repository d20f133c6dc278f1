package com.ralrevio.connector.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValueList {

    private final int mMaxSize;

    private final List<Double> mValues = new ArrayList<>();

    /**
     * maxSize must be at least 1. With 0 or less, add empties the list and then throws
     * IndexOutOfBoundsException from remove(0).
     */
    public ValueList(int maxSize) {
        mMaxSize = maxSize;
    }

    public ValueList() {
        mMaxSize = Integer.MAX_VALUE;
    }

    public void add(double p_value) {
        // Drops the oldest values first. Example: with maxSize 3 holding [1,2,3], adding 4 leaves
        // [2,3,4].
        while (mValues.size() + 1 > mMaxSize) {
            mValues.remove(0);
        }
        mValues.add(p_value);
    }

    public void clear() {
        mValues.clear();
    }

    /**
     * @return mean or null if empty
     */
    public Double getMean() {
        final int size = mValues.size();
        if (size > 0) {
            double total = 0.0;
            for (double v : mValues) {
                total += v;
            }
            return total / size;
        } else {
            return null;
        }
    }

    /**
     * @return mean or null if minSize not reached
     */
    public Double getMean(int minSize, int trimLowest, int trimLargest) {

        final List<Double> smallestToLargest = sortSmallestToLargest(minSize, trimLowest, trimLargest);

        if (smallestToLargest != null) {
            double total = 0.0;
            for (double v : smallestToLargest) {
                total += v;
            }
            return total / smallestToLargest.size();

        } else {
            return null;
        }
    }

    /**
     * Compute the mean for the most recent numSamplesInTail.
     * <p>
     * null is returned if size of the list is not large enough
     */
    public Double getMeanTail(int numSamplesInTail, int trimLowest, int trimLargest) {
        // The tail holds exactly numSamplesInTail values, so its minSize check always passes.
        // trimLowest + trimLargest must still be below numSamplesInTail, or it throws.
        if (numSamplesInTail > mValues.size()) {
            return null;
        }
        final int tailEnd = mValues.size();
        final int tailStart = tailEnd - numSamplesInTail;
        ValueList tail = getSubList(tailStart, tailEnd);
        if (tail != null) {
            return tail.getMean(numSamplesInTail, trimLowest, trimLargest);
        } else {
            return null;
        }
    }

    /**
     * @return median
     */
    public Double getMedian() {
        // An empty list gives null.
        return getMedian(1, 0, 0);
    }

    /**
     * @return median or null if minSize data not yet collected
     */
    public Double getMedian(int minSize, int trimLowest, int trimLargest) {
        List<Double> smallestToLargest = sortSmallestToLargest(minSize, trimLowest, trimLargest);
        if (smallestToLargest != null) {
            // For an even count this picks the upper middle value rather than an average:
            // [1,2,3,4] gives index 2, value 3.
            final int midIndex = (int) Math.floor(((double) smallestToLargest.size()) / 2);
            return smallestToLargest.get(midIndex);
        } else {
            return null;
        }
    }

    /**
     * Get a sublist from startIndexInclusive to endIndexExclusive.
     *
     * @return sublist or null if endIndexExclusive is beyond the end of the list
     */
    public ValueList getSubList(int startIndexInclusive, int endIndexExclusive) {
        if (endIndexExclusive > mValues.size()) {
            return null;
        }

        // Capacity equals the range length, so no value is evicted while copying.
        ValueList output = new ValueList(endIndexExclusive - startIndexInclusive);
        for (int i = startIndexInclusive; i < endIndexExclusive; i++) {
            output.add(mValues.get(i));
        }
        return output;
    }

    /**
     * @return count of values in list
     */
    public int size() {
        return mValues.size();
    }

    /**
     * Get the values sorted smallest to largest.
     *
     * @return sorted list of values, smallest to largest
     */
    public List<Double> sortSmallestToLargest() {
        // Sorts a copy, so mValues keeps insertion order with the oldest first.
        List<Double> smallestToLargest = new ArrayList<>(mValues);
        Collections.sort(smallestToLargest); // sort smallest to largest
        return smallestToLargest;
    }

    /**
     * Sort values smallest to largest, returning sub-list.
     *
     * @param minSize     minimum size to return
     * @param trimLowest  trim x values from the left (lowest values)
     * @param trimLargest trim z values from the right (largest values)
     * @return null if minSize not reached
     */
    public List<Double> sortSmallestToLargest(int minSize, int trimLowest, int trimLargest) {
        // The trims must total less than minSize, so a non-null result keeps at least one value
        // and getMean never divides by zero. minSize 0 always throws.
        if ((trimLowest + trimLargest) >= minSize) {
            throw new IllegalArgumentException(
                    "sortSmallestToLargest nonsense arguments (trimLowest + trimLargest) is bigger than minSize");
        }
        // Example: minSize 5 with trims of 1 and 1 turns [4,9,1,7,3,8] into [1,3,4,7,8,9] and
        // returns [3,4,7,8].
        if (mValues.size() >= minSize) {
            List<Double> l = sortSmallestToLargest();
            for (int i = 0; i < trimLowest; i++) {
                l.remove(0); // remove from the left side of list
            }
            for (int i = 0; i < trimLargest; i++) {
                l.remove(l.size() - 1); // remove from the right side of list
            }
            return l;
        } else {
            return null;
        }
    }
}
