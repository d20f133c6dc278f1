/*
 * Collects a time series at a fixed period, with the points produced by an Interpolator from
 * irregular raw samples. Each raw add may make the Interpolator emit zero or more points, and its
 * callback appends each one to a locked list. Readers then fetch entries by index or take the
 * newest ones. Raw time and value come from the Interpolator, not from the stored entries.
 */
package com.ralrevio.common.avg;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores periodic values linearly interpolated from the added raw values.
 */
public class InterpolatedArray {

    /**
     * All access to the entry list happens while synchronized on this holder. The callback runs
     * inside the Interpolator's own lock and then takes this one.
     */
    private static class MustLock {
        @NonNull final List<Entry> entries = new ArrayList<>();
    }

    @NonNull private final MustLock ML = new MustLock();

    public static class Entry {
        private final long time;
        private final double value;

        private Entry(long time, double value) {
            this.time = time;
            this.value = value;
        }

        public long getTime() {
            return time;
        }

        public double getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "Entry [" + time + " " + value + "]";
        }
    }

    @NonNull private final Interpolator mInterpolator;

    public InterpolatedArray(int period) {
        // With Long.MAX_VALUE as the maximum gap, the restart branch of Interpolator.add is taken
        // on the first add, not for later gaps.
        mInterpolator = new Interpolator(period, Long.MAX_VALUE) {
            @Override
            protected void onInterpolatedValue(long time, double value, double deltaValue) {
                synchronized (ML) {
                    ML.entries.add(new Entry(time, value));
                }
            }
        };
    }

    public InterpolatedArray(int period, long time, double value) {
        // This constructor passes the first raw sample straight to the Interpolator, which emits
        // the first entry during construction.
        mInterpolator = new Interpolator(period, time, value, Long.MAX_VALUE) {
            @Override
            protected void onInterpolatedValue(long time, double value, double deltaValue) {
                synchronized (ML) {
                    ML.entries.add(new Entry(time, value));
                }
            }
        };
    }

    /**
     * After an entry at time 0 with value 0 and a period of 1000, add(2500, 5) emits 2 at 1000 and
     * 4 at 2000 and returns 2.
     */
    public int add(long time, double value) {
        return mInterpolator.add(time, value);
    }

    public void fastForward(long time) {
        mInterpolator.fastForward(time);
    }

    public Entry get(int index) {
        synchronized (ML) {
            return ML.entries.get(index);
        }
    }

    public Entry[] getLastAdded(int count) {
        Entry[] entries = new Entry[count];
        synchronized (ML) {
            int size = ML.entries.size();
            for (int i = 0; i < count; i++) {
                // count must not exceed size(), otherwise the index goes negative and List.get
                // throws.
                int index = size - count + i;
                Entry entry = ML.entries.get(index);
                entries[i] = entry;
            }
        }
        return entries;
    }

    /**
     * This is the time of the last raw sample, which can lie past the last stored entry's time.
     */
    public long getRawTime() {
        return mInterpolator.getRawTime();
    }

    public double getRawValue() {
        return mInterpolator.getRawValue();
    }

    public long getTime(int index) {
        return get(index).time;
    }

    public double getValue(int index) {
        return get(index).value;
    }

    public int size() {
        synchronized (ML) {
            return ML.entries.size();
        }
    }

}
