/*
 * Converts FIT timestamps into Java epoch milliseconds.
 */
package com.ralrevio.crux.fit;

import com.garmin.fit.DateTime;

/**
 * FIT helpers for the crux FIT classes.
 */
public class CruxFitUtils {

    /**
     * @param fitTimeSec a FIT timestamp: seconds since 1989-12-31 00:00 UTC
     * @return the same instant in ms since 1970-01-01 00:00 UTC
     */
    public static long toTimeMs(long fitTimeSec) {
        // The seconds are scaled to ms first, then DateTime.OFFSET from the Garmin FIT SDK (the
        // FIT epoch in Unix ms) is added. So 0 returns OFFSET, and 60 returns OFFSET plus 60000.
        return fitTimeSec * 1000 + DateTime.OFFSET;
    }
}
