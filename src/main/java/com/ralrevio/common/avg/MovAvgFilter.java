/*
 * Averages a sliding window of the most recent timed values after dropping the highest and lowest
 * outliers. Once the window is full, each accepted value pushes out the oldest one. The window is
 * then trimmed and averaged into a new smoothed value stamped with the newest value's time. The
 * previous smoothed value is kept for the delta helpers of Filter, and reset empties the window
 * and all results.
 */
package com.ralrevio.common.avg;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Timed;
import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MovAvgFilter extends Filter {

    private static final Logger log = new Logger("MovAvg");

    private final int size;

    private final int trim;

    private final List<Timed<Double>> window = new ArrayList<Timed<Double>>();

    private int count = 0;

    private Timed<Double> smooth;

    private Timed<Double> prevSmooth;

    public MovAvgFilter(int size, int trim) {
        if (size <= 0) {
            throw new IllegalArgumentException("Invalid MA size " + size);
        }

        // size must exceed 2 * trim, so a full window always keeps at least one value after
        // trimming. A trim of zero or less disables trimming.
        if (size - trim - trim <= 0) {
            throw new IllegalArgumentException("All values will trimmed");
        }

        this.size = size;
        this.trim = trim;
    }

    @Override
    public Timed<Double> add(Timed<Double> value) {
        Timed<Double> lastValue = getLastValue();

        boolean addValue = false;
        if (lastValue == null) {
            addValue = true;
        } else {
            // Only values later than the newest one in the window are taken. Other values leave
            // the result unchanged.
            if (value.getTime().compareTo(lastValue.getTime()) > 0) {
                addValue = true;
            }
        }

        if (addValue == true) {
            // Drops the oldest entries so the window holds at most size values after the add.
            while (window.size() + 1 > size) {
                window.remove(0);
            }

            window.add(value);

            List<Timed<Double>> trimmedValues = trimOutliers(window, trim);

            double sum = 0.0;
            for (Timed<Double> v : trimmedValues) {
                sum += v.getValue();
            }

            prevSmooth = smooth;
            smooth = new Timed<Double>(getLastValue().getTime(), sum / trimmedValues.size());
            // count counts every accepted value, not the window length, so it keeps growing after
            // the window is full.
            count++;
        }

        return smooth;
    }

    public Timed<Double> getAvg() {
        return getSmooth();
    }

    /**
     * Reads the field directly and gives the same result as getSmooth(defaultValue).
     */
    public double getAvgValue(double defaultValue) {
        return (smooth != null) ? smooth.getValue() : defaultValue;
    }

    @Override
    public int getCount() {
        return count;
    }

    public Double getLastAvgDelta() {
        return getSmoothDelta();
    }

    /**
     * The span between the times of the current and previous smoothed values. It is null until two
     * values have been accepted.
     */
    public TimePeriod getLastTimeDelta() {
        return getTimeDelta();
    }

    @Override
    public Timed<Double> getLastValue() {
        return (window.size() > 0) ? window.get(window.size() - 1) : null;
    }

    @Override
    public Timed<Double> getPrevSmooth() {
        return prevSmooth;
    }

    @Override
    public Timed<Double> getSmooth() {
        return smooth;
    }

    @Override
    public void reset() {
        smooth = null;
        prevSmooth = null;
        window.clear();
        count = 0;
    }

    /**
     * Removes trim values from each end of a value-sorted copy. When the window holds 2 * trim
     * values or fewer, the paired removals either empty the copy or throw on an empty list, and
     * the untrimmed window is used instead. For example, with size 5, trim 1 and window 3, 9, 4,
     * 100, 5: sorted it is 3, 4, 5, 9, 100, trimmed it is 4, 5, 9, and the average is 6.
     */
    private static List<Timed<Double>> trimOutliers(List<Timed<Double>> values, int trim) {

        if (values.isEmpty())
            throw new AssertionError();

        if (trim > 0) {
            // Sorting a copy leaves the window in time order, which the removal of the oldest
            // entry relies on.
            List<Timed<Double>> sortedValues = new ArrayList<Timed<Double>>(values);
            Collections.sort(sortedValues, new TimedValueComparator());

            try {
                for (int i = 0; i < trim; i++) {
                    sortedValues.remove(0); // Trim bottom
                    sortedValues.remove(sortedValues.size() - 1); // Trim top
                }
            } catch (IndexOutOfBoundsException ignore) {
            }

            return sortedValues.isEmpty() ? values : sortedValues;
        }
        return values;
    }

    /**
     * Orders timed values by value alone, ignoring their times.
     */
    private static class TimedValueComparator implements Comparator<Timed<Double>> {

        public int compareValues(Timed<Double> v1, Timed<Double> v2) {
            return Double.compare(v1.getValue(), v2.getValue());
        }

        @Override
        public int compare(Timed<Double> v1, Timed<Double> v2) {
            return compareValues(v1, v2);
        }

    }
}
