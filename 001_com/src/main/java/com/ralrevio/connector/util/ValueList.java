/*
 * Keeps doubles in insertion order, dropping the oldest once a size cap is reached, and derives
 * means and medians from them. The trimmed statistics work on a sorted copy with a given count of
 * smallest and largest values removed. They return null when fewer than a minimum count of values
 * are held. getMeanTail builds a sub-list of the newest values and applies the trimmed mean to it.
 */
package com.ralrevio.connector.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValueList {
	
	private final int maxSize;
	private final List<Double> values = new ArrayList<Double>();

	public ValueList() {
		maxSize = Integer.MAX_VALUE;
	}

	public ValueList(int maxSize) {
		this.maxSize = maxSize;
	}

	// Drops the oldest values so that the list does not exceed max size
	public void add(double value) {
		// Removes from the front, where the oldest value sits, until one more fits; e.g. with cap
		// 3 holding [1,2,3], adding 4 leaves [2,3,4].
		while (values.size() + 1 > maxSize) {
			values.remove(0);
		}

		values.add(value);
	}

	public void clear() {
		values.clear();
	}

	public Double getMean() {

		final int n = values.size();

		if (n > 0) {

			double total = 0;

			for (double v : values) {
				total += v;
			}

			return total / n;

		} else {

			// Null rather than zero marks an empty list.
			return null;
		}
	}

	public Double getMean(int minSize, int trimLowest, int trimLargest) {

		List<Double> valuesToMean = sortSmallestToLargest(minSize, trimLowest, trimLargest);

		if (valuesToMean != null) {

			double total = 0;
			for (double val : valuesToMean) {
				total += val;
			}
			return total / valuesToMean.size();

		} else {

			return null;
		}
	}

	// Get the mean of the most recent 'size' values removing trimLowest & trimLargest
	public Double getMeanTail(int size, int trimLowest, int trimLargest) {

		if (size > values.size()) {
			// Not enough values
			return null;
		}

		final int offset = values.size();
		// The sub-list holds exactly size values, so passing size as minSize always meets the
		// count; trimLowest + trimLargest must still be below size or an IllegalArgumentException
		// is thrown.
		final ValueList subValueList = getSubList(offset - size, offset);

		Double meanTail = null;

		if (subValueList != null) {
			meanTail = subValueList.getMean(size, trimLowest, trimLargest);
		}

		return meanTail;
	}

	// Gets the median of all values
	public Double getMedian() {
		return getMedian(1, 0, 0);
	}

	public Double getMedian(int minSize, int trimLowest, int trimLargest) {

		final List<Double> valuesToMean = sortSmallestToLargest(minSize, trimLowest, trimLargest);

		if (valuesToMean != null) {

			// For an even count this picks the upper of the two middle values, e.g. [1,2,3,4]
			// gives index 2, value 3.
			int mid_index = (int) Math.floor(valuesToMean.size() / 2.0);

			return valuesToMean.get(mid_index);
		} else {
			return null;
		}
	}

	public ValueList getSubList(int start, int end) {

		if (end > values.size()) {
			return null;
		}

		final ValueList subValueList = new ValueList(end - start);

		for (int i = start; i < end; i++) {
			subValueList.add(values.get(i));
		}

		return subValueList;
	}

	public int size() {
		return values.size();
	}

	public List<Double> sortSmallestToLargest() {

		// Sorting a copy keeps values in insertion order, which add relies on to drop the oldest
		// first.
		final List<Double> valuesCopy = new ArrayList<Double>(values);

		Collections.sort(valuesCopy);

		return valuesCopy;
	}

	public List<Double> sortSmallestToLargest(int minSize, int trimLowest, int trimLargest) {

		// Checked before the size test, so bad trim counts throw even when too few values are
		// held.
		if ((trimLowest + trimLargest) >= minSize) {
			throw new IllegalArgumentException(
					"sortSmallestToLargest nonsense arguments (trimLowest + trimLargest) is bigger than minSize");
		}

		if (values.size() >= minSize) {

			final List<Double> valuesSorted = sortSmallestToLargest();

			for (int i = 0; i < trimLowest; i++) {
				valuesSorted.remove(0);
			}

			for (int i = 0; i < trimLargest; i++) {
				valuesSorted.remove(valuesSorted.size() - 1);
			}

			return valuesSorted;

		} else {

			return null;
		}
	}

}
