package com.ralrevio.common.datatypes;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

/**
 * Helper class to hold a time period.
 */
public class TimePeriod {
    
    /**
     * Some common time periods
     */
    @NonNull public static final TimePeriod ZERO =      fromMs(0);
    /**
     * Values come from the factory methods, so they follow the same truncation rules as any
     * caller-built period. MAX is Long.MAX_VALUE milliseconds.
     */
    @NonNull public static final TimePeriod SECOND =    fromSeconds(1);
    @NonNull public static final TimePeriod MINUTE =    fromMinutes(1);
    @NonNull public static final TimePeriod HOUR =      fromHours(1);
    @NonNull public static final TimePeriod _10HOUR =   fromHours(10);
    @NonNull public static final TimePeriod DAY =       fromDays(1);
    @NonNull public static final TimePeriod MAX =       fromMs(Long.MAX_VALUE);
    
    private final long mMilliseconds;

    private TimePeriod(long milliseconds) {
        super();
        // Periods are never negative: a negative input keeps only its magnitude. For example,
        // fromMs(-1500) equals fromMs(1500).
        mMilliseconds = Math.abs(milliseconds);
    }

    public TimePeriod add(long milliseconds) {
        // The sum goes through the constructor, so adding a negative amount larger than this
        // period flips to its magnitude. For example, 5000 ms plus -8000 ms gives 3000 ms, not
        // zero.
        return fromMs(mMilliseconds + milliseconds);
    }
    
    @NonNull
    public TimePeriod add(@NonNull TimePeriod rhs) {
        return fromMs(mMilliseconds + rhs.mMilliseconds);
    }

    public double asDays() {
        return (double) mMilliseconds / 86400000L;
    }

    public double asHours() {
        return (double) mMilliseconds / 3600000L;
    }

    public long asMilliseconds() {
        return mMilliseconds;
    }

    public double asMin() {
        return (double) mMilliseconds / 60000L;
    }
    
    public double asMinutes() {
        return (double) mMilliseconds / 60000L;
    }
    
    public long asMs() {
        return mMilliseconds;
    }

    public double asSeconds() {
        return (double) mMilliseconds / 1000L;
    }

    public double asUs() {
        // Microseconds are 1000 per millisecond, so this multiplies where the other conversions
        // divide. For example, 3 ms gives 3000.0.
        return (double) mMilliseconds * 1000L;
    }

    public int compare(@NonNull TimePeriod rhs) {
        return compare(this, rhs);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TimePeriod other = (TimePeriod) obj;
        if (mMilliseconds != other.mMilliseconds)
            return false;
        return true;
    }

    /**
     * Format this TimePeriod according to the specified pattern:
     * <ul>
     * <li>[D] = total number of days
     * <li>[HH] = total number of hours, at least 2 digits
     * <li>[H] = total number of hours
     * <li>[hh] = number of hours 00-23
     * <li>[h] = number of hours 0-23
     * <li>[MM] = total number of minutes, at least 2 digits
     * <li>[M] = total number of minutes
     * <li>[mm] = number of minutes 00-59
     * <li>[m] = number of minutes 0-59
     * <li>[SS] = total number of seconds, at least 2 digits
     * <li>[S] = total number of seconds
     * <li>[ss] = number of seconds 00-59
     * <li>[s] = number of seconds 0-59
     * <li>[xxx] = number of milliseconds 000-999
     * <li>[xx] = number of hundredths of a second 00-99
     * <li>[x] = number of tenths of a second 0-9
     * </ul>
     */
    @NonNull
    public String format(@NonNull String fmt) {
        return formatMilliseconds(asMilliseconds(), fmt);
    }
    
    /**
     * Helper to format this TimePeriod with one format if it is at least one minute,
     * otherwise with another.
     * 
     * @param immaxFmt  format to use if at least one minute
     * @param minsFmt   format to use if less than one minute
     * @return          the constructed String
     */
    public String format(@NonNull String immaxFmt, @NonNull String minsFmt) {
        
        // The comparison uses >= 0, so exactly one minute already uses immaxFmt.
        if (compare(MINUTE) >= 0) {
            return format(immaxFmt);
        } else {
            return format(minsFmt);
        }
    }
    
    /**
     * Helper to format this TimePeriod with the first non-null format whose threshold
     * (1 day, 10 hours, 1 hour, 1 minute) it reaches.
     * 
     * @param daysFmt
     *            format to use if at least 1 day, or null to skip.
     * @param _10HrsFmt
     *            format to use if at least 10 hours, or null to skip.
     * @param hrsFmt
     *            format to use if at least 1 hour, or null to skip.
     * @param nonDaysFmt
     *            format to use if at least 1 minute, or null to skip.
     * @param defaultFmt
     *            the default/final format to use.
     * @return the formatted String.
     */
    @NonNull
    public String format(@Nullable String daysFmt,
                         @Nullable String _10HrsFmt,
                         @Nullable String hrsFmt,
                         @Nullable String nonDaysFmt,
                         @NonNull String defaultFmt) {

        // Thresholds are checked from largest to smallest, so the first match is the largest one
        // reached. A null format falls through to the next smaller threshold, not straight to
        // defaultFmt.
        if (daysFmt != null && compare(DAY) >= 0) 
            return format(daysFmt);
        
        if (_10HrsFmt != null && compare(_10HOUR) >= 0)
            return format(_10HrsFmt);
        
        if (hrsFmt != null && compare(HOUR) >= 0) 
            return format(hrsFmt);
        
        if (nonDaysFmt != null && compare(MINUTE) >= 0) 
            return format(nonDaysFmt);
        
        return format(defaultFmt);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high and low 32 bits of the long into the hash. It depends only on
        // mMilliseconds, which keeps it consistent with equals.
        result = prime * result + (int) (mMilliseconds ^ (mMilliseconds >>> 32));
        return result;
    }

    /**
     * @return true if this TimePeriod > 0 (not zero)
     */
    public boolean isPositive() {
        return mMilliseconds > 0;
    }

    /**
     * @return true if this TimePeriod is exactly 0
     */
    public boolean isZero() {
        return mMilliseconds == 0;
    }
    
    /**
     * @return nearest time period in seconds.
     */
    public TimePeriod nearestSecond() {
        // Rounds half up to whole seconds. For example, 1500 ms becomes 2000 ms and 1499 ms
        // becomes 1000 ms.
        double seconds = asSeconds();
        seconds = Math.round(seconds);
        return fromSeconds(seconds);
    }
    
    @Override
    public String toString() {
        return convertMillisecondsToHumanReadable(mMilliseconds);
    }

    /**
     * Convenience method to create a new TimePeriod from 2 different times.
     * 
     * @param time1
     * @param time2
     */
    public static TimePeriod between(@NonNull TimeInstant time1, @NonNull TimeInstant time2) {
        // The absolute difference makes the argument order irrelevant.
        long milliseconds = Math.abs(time1.asMillisecondsSinceRef() - time2.asMillisecondsSinceRef());
        return fromMs(milliseconds);
    }

    /**
     * Convenience method to create a new TimePeriod from 2 different times in ms.
     * 
     * @param milliseconds1
     * @param milliseconds2
     */
    public static TimePeriod betweenMilliseconds(long milliseconds1, long milliseconds2) {
        long milliseconds = Math.abs(milliseconds1 - milliseconds2);
        return fromMs(milliseconds);
    }

    public static int compare(@NonNull TimePeriod lhs, @NonNull TimePeriod rhs) {
        if (lhs.mMilliseconds < rhs.mMilliseconds) {
            return -1;
        } else if (lhs.mMilliseconds > rhs.mMilliseconds) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Produces units from hours down, with no days, and skips any unit that is zero. For example,
     * 3723004 gives "1h2m3s4ms", 3600004 gives "1h4ms", 60000 gives "1m" and 0 gives "0ms".
     */
    public static String convertMillisecondsToHumanReadable(long milliseconds) {
        milliseconds = Math.abs(milliseconds);
        StringBuilder sb = new StringBuilder();
        long msTmp = milliseconds;
        if (msTmp >= 3600000) {
            long hr = msTmp / 3600000;
            msTmp = msTmp % 3600000;
            sb.append(hr).append("h");
        }
        if (msTmp >= 60000) {
            long mi = msTmp / 60000;
            msTmp = msTmp % 60000;
            sb.append(mi).append("m");
        }
        if (msTmp >= 1000) {
            long se = msTmp / 1000;
            msTmp = msTmp % 1000;
            sb.append(se).append("s");
        }
        // The milliseconds part appears only when non-zero, or when nothing else was written, so a
        // zero period still yields "0ms".
        if (msTmp > 0 || sb.length() == 0)
            sb.append(msTmp).append("ms");

        return sb.toString().trim();
    }
    
    /**
     * Format this millis according to the specified pattern:
     * <ul>
     * <li>[D] = total number of days
     * <li>[HH] = total number of hours, at least 2 digits
     * <li>[H] = total number of hours
     * <li>[hh] = number of hours 00-23
     * <li>[h] = number of hours 0-23
     * <li>[MM] = total number of minutes, at least 2 digits
     * <li>[M] = total number of minutes
     * <li>[mm] = number of minutes 00-59
     * <li>[m] = number of minutes 0-59
     * <li>[SS] = total number of seconds, at least 2 digits
     * <li>[S] = total number of seconds
     * <li>[ss] = number of seconds 00-59
     * <li>[s] = number of seconds 0-59
     * <li>[xxx] = number of milliseconds 000-999
     * <li>[xx] = number of hundredths of a second 00-99
     * <li>[x] = number of tenths of a second 0-9
     * </ul>
     */
    @NonNull
    public static String formatMilliseconds(long millis, @NonNull String fmt) {
        // Uppercase tokens are running totals; lowercase tokens are remainders within the next
        // unit up. For example, 93784005 ms gives D=1, HH=26, hh=2, MM=1563, mm=3, SS=93784, ss=4,
        // xxx=5, xx=0, x=0, so "[H]:[mm]:[ss]" gives "26:03:04". Callers in this class always pass
        // a non-negative value.
        long D = TimeUnit.MILLISECONDS.toDays(millis);
        long HH = TimeUnit.MILLISECONDS.toHours(millis);
        long hh = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long MM = TimeUnit.MILLISECONDS.toMinutes(millis);
        long mm = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long SS = TimeUnit.MILLISECONDS.toSeconds(millis);
        long ss = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        long xxx = millis % 1000;
        long xx = (millis % 1000) / 10;
        long x = (millis % 1000) / 100;

        // Each token includes its closing bracket, so "[H]" cannot match inside "[HH]", nor "[x]"
        // inside "[xx]". The digits that get substituted never form a new token. Replacement is
        // case-sensitive.
        fmt = fmt.replace("[D]", "" + D);
        fmt = fmt.replace("[HH]", pad2(HH));
        fmt = fmt.replace("[H]", "" + HH);
        fmt = fmt.replace("[hh]", pad2(hh));
        fmt = fmt.replace("[h]", "" + hh);
        fmt = fmt.replace("[MM]", pad2(MM));
        fmt = fmt.replace("[M]", "" + MM);
        fmt = fmt.replace("[mm]", pad2(mm));
        fmt = fmt.replace("[m]", "" + mm);
        fmt = fmt.replace("[SS]", pad2(SS));
        fmt = fmt.replace("[S]", "" + SS);
        fmt = fmt.replace("[ss]", pad2(ss));
        fmt = fmt.replace("[s]", "" + ss);
        fmt = fmt.replace("[xxx]", pad3(xxx));
        fmt = fmt.replace("[xx]", pad2(xx));
        fmt = fmt.replace("[x]", "" + x);

        return fmt;
    }

    @NonNull
    private static String pad2(long num) {
        // Pads a single digit only; wider values are written in full. For example, 7 gives "07"
        // and 123 gives "123".
        if (num < 10)
            return "0" + num;
        return "" + num;
    }

    @NonNull
    private static String pad3(long num) {
        // For example, 5 gives "005", 42 gives "042" and 999 gives "999".
        if (num < 10)
            return "00" + num;
        if (num < 100)
            return "0" + num;
        return "" + num;
    }

    @NonNull
    public static TimePeriod fromAdditionOf(@NonNull TimePeriod... periods) {
        // An empty argument list yields a zero period.
        long milliseconds = 0;
        for (TimePeriod period : periods)
            milliseconds += period.asMilliseconds();
        return new TimePeriod(milliseconds);
    }

    @NonNull
    public static TimePeriod fromDays(double days) {
        // The cast truncates toward zero, dropping fractions of a millisecond. For example,
        // fromDays(0.5) is 43200000 ms and fromSeconds(1.9999) is 1999 ms. A negative result then
        // becomes its magnitude in the constructor.
        return new TimePeriod((long) (days * 86400000));
    }

    @NonNull
    public static TimePeriod fromHours(double hours) {
        return new TimePeriod((long) (hours * 3600000));
    }

    @NonNull
    public static TimePeriod fromMilliseconds(long milliseconds) {
        return new TimePeriod(milliseconds);
    }

    @NonNull
    public static TimePeriod fromMinutes(double minutes) {
        return new TimePeriod((long) (minutes * 60000));
    }

    /**
     * @param minutes number of minutes
     * @return TimePeriod for specified number of minutes.
     */
    @NonNull
    public static TimePeriod fromMin(double minutes) {
        return new TimePeriod((long) (minutes * 60000));
    }

    @NonNull
    public static TimePeriod fromMs(long milliseconds) {
        return new TimePeriod(milliseconds);
    }

    /**
     * @param seconds number of seconds
     * @return TimePeriod for specified number of seconds.
     */
    @NonNull
    public static TimePeriod fromSeconds(double seconds) {
        return new TimePeriod((long) (seconds * 1000));
    }

    public static TimePeriod subtract(@NonNull TimePeriod lhs, @NonNull TimePeriod rhs) {
        // Yields the size of the difference, never a negative period. For example, subtracting 3 s
        // from 1 s gives 2 s.
        return new TimePeriod(lhs.mMilliseconds - rhs.mMilliseconds);
    }

    /**
     * @return the current up time in ms, taken from {@link System#nanoTime()}.
     */
    public static long upTimeMs() {
        // System.nanoTime has an arbitrary origin, so only differences between two results of this
        // method are meaningful. It is not a wall-clock time.
        return System.nanoTime() / 1000000;
    }

    /**
     * @param previousUpTimeMs previous up time in ms returned from {@link TimePeriod#upTimeMs()}
     * @param periodMs          number of elapsed ms
     * @return true if specified period of ms has elapsed since the given previous up time.
     */
    public static boolean upTimeHasElapsed(long previousUpTimeMs, long periodMs) {
        return upTimeElapsedMs(previousUpTimeMs) >= periodMs;
    }

    /**
     * @param previousUpTimeMs previous up time in ms returned from {@link TimePeriod#upTimeMs()}
     * @return number of ms elapsed since the given previous up time.
     */
    public static long upTimeElapsedMs(long previousUpTimeMs) {
        long upTimeMs = upTimeMs();
        // A previous value later than now cannot come from an earlier upTimeMs call, so it is
        // rejected rather than returned as a negative elapsed time.
        if (previousUpTimeMs > upTimeMs) {
            throw new IllegalArgumentException("upTimeMs=" + upTimeMs + " previousUpTimeMs=" + previousUpTimeMs);
        }
        return upTimeMs - previousUpTimeMs;
    }

    /**
     * @param previousUpTimeMs previous up time in ms returned from {@link TimePeriod#upTimeMs()}
     * @return number of elapsed ms since the given previous up time.
     */
    public static TimePeriod upTimeElapsed(long previousUpTimeMs) {
        return fromMs(upTimeElapsedMs(previousUpTimeMs));
    }
}
