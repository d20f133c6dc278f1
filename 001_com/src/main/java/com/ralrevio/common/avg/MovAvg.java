package com.ralrevio.common.avg;

/**
 * Moving average of raw data; prefer {@link MovAvgFilter}.
 */
public class MovAvg extends MovAvgFilter {
    
    /**
     * Behaves exactly like MovAvgFilter with the same size and trim.
     */
    public MovAvg(int size, int trim) {
        super(size, trim);
    }
}
