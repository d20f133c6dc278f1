/*
 * Runs several moving averages of different window lengths over one input stream. The factories
 * build one MovAvg per window, keyed by its length in milliseconds. Each add passes the same
 * sample to every window. The last sample is kept, and the relative add methods build on it.
 * Queries pick a window by its exact millisecond key.
 */
package com.ralrevio.common.avg;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxAvgType;

/**
 * A collection of MovAvgs.
 */
public class MovAvgSet {

    /**
     * Keyed by window length in ms. A duplicate length in a factory call replaces the earlier
     * MovAvg, so there is one per distinct length.
     */
    @NonNull private final SparseArray<MovAvg> mas = new SparseArray<>();

    /**
     * Wall-clock time of the last add, or -1 before any add and after reset. This is separate from
     * the sample times.
     */
    private long lastAddTimeMs = -1;

    private MovAvg.Entry lastEntry; // Entry that was last added

    protected MovAvgSet() {}

    @NonNull
    public static MovAvgSet fromSeconds(@NonNull int... periodsSecs) {
        MovAvgSet set = new MovAvgSet();
        for (int periodSec : periodsSecs) {
            // Keys are in ms, so fromSeconds(60) is queried with 60000, i.e. MovAvg.MS_60S.
            int periodMs = periodSec *1000;
            set.mas.put(periodMs, new MovAvg(periodMs));
        }
        return set;
    }

    @NonNull
    public static MovAvgSet fromMs(@NonNull int... periodsMs) {
        MovAvgSet set = new MovAvgSet();
        for (int periodMs : periodsMs) {
            set.mas.put(periodMs, new MovAvg(periodMs));
        }
        return set;
    }

    public void add(long timeMs, double value) {
        // One Entry object is shared by all windows. This works because Entry's fields are final.
        MovAvg.Entry entry = new MovAvg.Entry(timeMs, value);
        int size = mas.size();
        for (int i=0; i<size; i++) {
            MovAvg movAvg = mas.valueAt(i);
            assert movAvg != null;
            movAvg.add(entry);
        }
        lastEntry=entry;
        lastAddTimeMs = System.currentTimeMillis();
    }

    public void add_Dt(long deltaTimeMs, double value) {
        if (lastEntry == null) throw new AssertionError("add_Dt() requires an initialisation call to add()");
        add(lastEntry.timeMs + deltaTimeMs, value);
    }

    public void add_Dt_Dy(long deltaTimeMs, double deltaValue) {
        // With no earlier sample, a (0, 0) sample is added first, so the deltas are applied
        // relative to time 0 and value 0.
        if (lastEntry == null) add(0, 0);
        add(lastEntry.timeMs+deltaTimeMs, lastEntry.value+deltaValue);
    }

    public void add_Dy(long timeMs, double deltaValue) {
        if (lastEntry == null) throw new AssertionError("add_Dy() requires an initialisation call to add()");
        add(timeMs, lastEntry.value+deltaValue);
    }

    public double get(@NonNull CruxAvgType at, int periodMs, double def) {
        // The period must equal a key given at build time. Any other value returns def.
        MovAvg ma = mas.get(periodMs);
        if (ma!=null) return ma.get(at, def);
        else return def;
    }

    public double getIfFull(@NonNull CruxAvgType at, int periodMs, double def) {
        MovAvg ma = mas.get(periodMs);
        if (ma!=null) return ma.getIfFull(at, def);
        else return def;
    }

    public boolean isInitialised() {return lastEntry != null;}

    public long lastAddTimeMs() {return lastAddTimeMs;}

    public void reset() {
        int size = mas.size();
        for (int i=0; i<size; i++) {
            MovAvg movAvg = mas.valueAt(i);
            assert movAvg != null;
            movAvg.reset();
        }
        lastAddTimeMs=-1;
        lastEntry=null;
    }


}
