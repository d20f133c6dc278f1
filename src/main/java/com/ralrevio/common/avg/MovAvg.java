/*
 * Keeps a sliding time window of (time, value) samples, with a running sum, min and max for fast
 * averages. Each add appends the sample and then drops samples from the front that are more than
 * periodMs older than it. At least two samples are always kept. The min and max are rescanned only
 * when a dropped sample held one of them. Queries go through get, which returns the default for
 * stat types it does not handle. getIfFull further waits until a sample older than the window has
 * been seen.
 */
package com.ralrevio.common.avg;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxAvgType;

import java.util.Iterator;

/**
 * Enables calculation of avg and accumulation values over a time period.
 *
 * This class is not thread safe.
 */
public class MovAvg {

    public static class Entry {
        final long timeMs; final double value;
        public Entry(long timeMs, double value) {this.timeMs=timeMs; this.value=value;}
        @Override
        public String toString() {
            return "MovAvg.Entry [timeMs=" + timeMs + " value=" + value + ']';
        }
    }

    private static final double UNSET = -Double.MAX_VALUE;

    public static final int MS_60S = 60000;
    public static final int MS_20S = 20000;
    public static final int MS_30M = 1000*60*30;

    @NonNull private final Array<Entry> entries = new Array<>();

    private final long periodMs;

    /**
     * Set during add once any sample older than the window is seen, even if it was kept to hold
     * the two-sample minimum. Only reset clears it.
     */
    private boolean isFull = false;

    /**
     * UNSET marks min and max as having no value. The sum holds the values of the samples
     * currently in the window.
     */
    private double min=UNSET, max=UNSET, sum=0;

    public MovAvg(long periodMs) {
        this.periodMs=periodMs;
    }

    public MovAvg(@NonNull TimePeriod period) {
        this.periodMs=period.asMs();
    }

    /**
     * Rate of change per second between the oldest and newest samples, e.g. (0 ms, 10) and (4000
     * ms, 30) give 20 / 4 = 5.
     */
    public double accumAvg(double def) {
        if (entries.size() > 1) {
            Entry first = entries.getFirst();
            Entry last  = entries.getLast();
            assert last != null;
            assert first != null;
            long deltaMs = last.timeMs - first.timeMs;
            if (deltaMs>0) {
                double deltaSec = deltaMs/1000.;
                double deltaValue = last.value - first.value;
                return deltaValue/deltaSec;
            }
        }
        return def;
    }

    @NonNull
    public MovAvg add(long timeMs, double value) {
        return add(new Entry(timeMs, value));
    }

    public void add_Dt_Dy(long deltaMs, double deltaValue) {
        Entry lastEntry = entries.getLast();
        if (lastEntry==null) {
            // With no earlier sample, the deltas are used as the absolute time and value.
            add(deltaMs, deltaValue);
        } else {
            add(lastEntry.timeMs + deltaMs, lastEntry.value + deltaValue);
        }
    }

    public void add_Dy(long timeMs, double deltaValue) {
        Entry lastEntry = entries.getLast();
        if (lastEntry==null) {
            add(timeMs, deltaValue);
        } else {
            add(timeMs, lastEntry.value + deltaValue);
        }
    }

    public void add_Dt(long deltaMs, double value) {
        Entry lastEntry = entries.getLast();
        if (lastEntry==null) {
            add(deltaMs, value);
        } else {
            add(lastEntry.timeMs + deltaMs, value);
        }
    }

    @NonNull
    public MovAvg add(@NonNull Entry entry) {
        entries.add(entry);

        sum+=entry.value;

        boolean maxAdded = false;
        boolean minAdded = false;

        if (max ==UNSET || entry.value >max) {max = entry.value; maxAdded=true;}
        if (min ==UNSET || entry.value <min) {min = entry.value; minAdded=true;}

        // Look for anything outside of period
        Iterator<Entry> it = entries.iterator();
        boolean maxRemoved = false, minRemoved = false;

        // Scans from the oldest sample. This works only if samples come in ascending time order,
        // since the scan stops at the first sample inside the window.
        while(it.hasNext()) {
            Entry tmp = it.next(); assert tmp != null;

            long deltaMs = entry.timeMs - tmp.timeMs;
            // A sample exactly periodMs older than the new one is kept.
            if (deltaMs<=periodMs) break;
            // Example with periodMs 20000 and samples at 0 and 10000: adding 25000 removes the
            // sample at 0 (25000 > 20000, size 3), then stops at 10000.
            if (entries.size()>2) {
                // Delta time is > period; remove it, keeping at least two entries
                it.remove();
                // If the new sample set the extreme, an old one equal to it going away leaves the
                // extreme unchanged, so no rescan is needed.
                if (!maxAdded && tmp.value== max) maxRemoved=true;
                if (!minAdded && tmp.value== min) minRemoved=true;
                sum-=tmp.value;
            }
            isFull=true;

        }

        // If we removed extremes then recalc them
        if (maxRemoved || minRemoved) {
            // Rescans only the remaining samples. At least two always remain, so min and max end
            // up set again.
            max = UNSET; min = UNSET;
            for (Entry e : entries) {
                if (max ==UNSET || e.value > max) max = e.value;
                if (min ==UNSET || e.value < min) min = e.value;
            }
        }

        return this;
    }

    public double avg(double def) {
        if (entries.size()>0) return sum / entries.size();
        else return def;
    }

    public int count() {
        return entries.size();
    }

    /**
     * Only AVG, MIN, MAX and ACCUM_OVER_TIME are computed. Any other type, or an empty window,
     * yields def.
     */
    public double get(@NonNull CruxAvgType at, double def) {
        if (count() > 0) {
            switch(at) {
                case AVG:
                    return avg(def);
                case MIN:
                    return min(def);
                case MAX:
                    return max(def);
                case ACCUM_OVER_TIME:
                    return accumAvg(def);
                default:
                    return def;
            }
        } else {
            return def;
        }
    }

    public double getIfFull(@NonNull CruxAvgType at, double def) {
        // Returns def until the window has spanned more than periodMs, so averages from a partial
        // window are not reported.
        if (isFull()) return get(at, def);
        else return def;
    }

    /**
     * Returns TRUE once an entry older than the period has been seen, i.e. the window has been filled.
     */
    public boolean isFull() {
        return isFull;
    }

    public double max(double def) {
        if (max != UNSET) return max;
        else return def;
    }

    public double min(double def) {
        if (min != UNSET) return min;
        else return def;
    }

    public MovAvg reset() {
        sum =0; min= UNSET; max= UNSET; entries.clear(); isFull=false;
        return this;
    }

    public double sum() { return sum;}

    public long timeMs() {
        Entry last = entries.getLast();
        // Time of the newest sample, or 0 when there are none.
        return last != null ? last.timeMs : 0;
    }

    public long timeRangeMs() {
        // Fewer than two samples span no time, so 0 is returned.
        if (entries.size() <= 1) return 0;
        Entry last = entries.getLast();
        Entry first = entries.getFirst();
        assert last != null;
        assert first != null;
        return last.timeMs - first.timeMs;
    }

}
