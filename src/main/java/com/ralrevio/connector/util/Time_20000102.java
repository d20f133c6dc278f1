/*
 * Converts between TimeInstant values and millisecond offsets from a fixed reference instant that
 * is computed once at class load. decode adds the reference and encode subtracts it, so with the
 * same reference each undoes the other.
 */
package com.ralrevio.connector.util;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Wahoo epoch time
 * <p>
 * Origin: January 2, 2000, 00:00:00.
 */
public class Time_20000102 {

    private static final String TAG = "Time_20000102";
    private static final Logger L = new Logger(TAG);

    /**
     * Wahoo epoch time reference in milliseconds since 1/1/1970.
     */
    private static final long firstSundayMsSinceRef;

    static {
        // The reference literal is parsed in the device's default time zone, so it marks local
        // midnight as of class load; later time zone changes do not move it. Locale.US fixes how
        // the pattern's fields are parsed.
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getDefault());
        try {
            firstSundayMsSinceRef = df.parse("01/02/2000 00:00:00").getTime();
        } catch (ParseException e) {
            // The input is a constant literal, so a parse failure becomes an AssertionError and
            // the class fails to initialize.
            throw new AssertionError(e.getMessage());
        }
    }

    /**
     * Example: an offset of 0 decodes to the reference instant itself, and 60000 to one minute
     * after it.
     */
    public static TimeInstant decode(long offsetMs) {
        TimeInstant time = TimeInstant.fromMillisecondsSinceRef(firstSundayMsSinceRef + offsetMs);
        L.v("decode", offsetMs, ">>", time);
        return time;
    }

    public static long encode(TimeInstant time) {
        // The result is negative for any instant before the reference.
        long offsetMs = time.asMillisecondsSinceRef() - firstSundayMsSinceRef;
        L.v("encode", offsetMs, "<<", time);
        return offsetMs;
    }
}
