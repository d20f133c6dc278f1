/*
 * Converts between Unix milliseconds and ANT+/FIT time, which counts whole seconds from the
 * reference offset below. It also converts time-zone offsets between minutes and ANT+ 15-minute
 * units. The methods are plain static arithmetic, and the current-time helpers simply feed the
 * system clock into the converters.
 */
package com.ralrevio.connector.util.ant;

import androidx.annotation.NonNull;

import com.garmin.fit.DateTime;
import com.ralrevio.common.datatypes.TimeInstant;

import java.util.concurrent.TimeUnit;

public class ANTTime {

    /**
     * ANT+ time is 0.0 hours on December 31, 1989.
     */
    public static final long ANTPLUS_TIME_REFERENCE_OFFSET_MS = 631065600000L;

    /**
     * Each synchronous time unit is equal to 15 minutes
     */
    private static final int MINUTES_IN_TIMEZONE_OFFSET_UNITS = 15;

    public static long currentAntPlusTime() {
        return toAntPlusTime(System.currentTimeMillis());
    }

    @NonNull
    public static DateTime currentDateTime() {
        return toDateTime(System.currentTimeMillis());
    }

    public static long toAntPlusTime(long timeMs) {
        // Integer division drops any sub-second part. For example, reference + 1500 ms gives 1,
        // and toUnixTime(1) returns reference + 1000, so a round trip loses the milliseconds.
        return (timeMs - ANTPLUS_TIME_REFERENCE_OFFSET_MS) / 1000;
    }

    public static int toAntPlusTimezoneOffset(@NonNull TimeInstant time) {
        final int offsetFromUtcSecs = time.getOffsetFromUtcSecs();
        final int localTimeOffsetMins = (int) TimeUnit.SECONDS.toMinutes(offsetFromUtcSecs);
        return toAntPlusTimezoneOffset(localTimeOffsetMins);
    }

    public static int toAntPlusTimezoneOffset(int timezoneOffsetMinutes) {
        // Integer division truncates toward zero. For example, +330 minutes gives 22 units, while
        // -220 minutes gives -14, not -15.
        return timezoneOffsetMinutes / MINUTES_IN_TIMEZONE_OFFSET_UNITS;
    }

    @NonNull
    public static DateTime toDateTime(long millisecondsSinceUnixRef) {
        return new DateTime(toAntPlusTime(millisecondsSinceUnixRef));
    }

    public static int toTimezoneOffsetMinutes(int antPlusTimezoneOffsetFifteenMinutes) {
        return antPlusTimezoneOffsetFifteenMinutes * MINUTES_IN_TIMEZONE_OFFSET_UNITS;
    }

    public static long toUnixTime(long secondsSinceAntPlusRef) {
        return secondsSinceAntPlusRef * 1000 + ANTPLUS_TIME_REFERENCE_OFFSET_MS;
    }
}
