package com.ralrevio.common.datatypes;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Represents an instant in time as a positive or negative (before 1970) long number of milliseconds from a reference.
 * <p/>
 * It is intended to be immutable.
 *
 */
public class TimeInstant implements Comparable<TimeInstant> {

    /**
     * Mirrors DateFormat's style constants so the values pass straight to getDateInstance and
     * getTimeInstance. The IntDef has source retention only, so it guides lint and checks nothing
     * at run time.
     */
    public static class DateTimeStyle {
        public static final int FULL = DateFormat.FULL;
        public static final int LONG = DateFormat.LONG;
        public static final int MEDIUM = DateFormat.MEDIUM;
        public static final int SHORT = DateFormat.SHORT;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({FULL, LONG, MEDIUM, SHORT})
        public @interface DateTimeStyleEnum {
        }

    }

    /**
     * Used to represent a quantity of zero milliseconds from the reference.
     */
    @NonNull
    public final static TimeInstant ZERO = new TimeInstant(0);

    /**
     * Shared and not thread-safe, so toString() locks it for each use. Its time zone is the
     * default one when the class initialises, so later changes to the default zone do not affect
     * toString().
     */
    private static final SimpleDateFormat TO_STRING_FMT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

    /**
     * The number of seconds between 1-JAN-1970 and 1-JAN-2001.
     */
    private static final long UNIX_SEC_2001 = 978307200l;

    private final long mMillisecondsSinceRef;

    private TimeInstant mPreviousMidnight;

    private TimeInstant(long millisecondsSinceRef) {
        mMillisecondsSinceRef = millisecondsSinceRef;
    }

    /**
     * Returns a TimeInstant that represents the later instant in time (ie is after)
     *
     * @param period to be added date instant date to
     * @return a TimeInstant that represents the later instant in time (ie is after)
     */
    @NonNull
    public TimeInstant add(@NonNull TimePeriod period) {
        // Long addition is unchecked, so adding to eternity() or to other values near the limits
        // wraps around.
        return TimeInstant.fromMs(mMillisecondsSinceRef + period.asMs());
    }

    /**
     * Returns a TimeInstant that represents the later instant in time (ie is after)
     *
     * @param ms to be added date instant date to
     * @return a TimeInstant that represents the later instant in time (ie is after)
     */
    @NonNull
    public TimeInstant addMs(long ms) {
        return TimeInstant.fromMs(mMillisecondsSinceRef + ms);
    }

    @NonNull
    public Calendar asCalandar() {
        return TimeInstant.convertTimeInstantToCalendar(this);
    }

    @NonNull
    public Date asDate() {
        return new Date(mMillisecondsSinceRef);
    }

    public double asDaysSinceRef() {
        // Plain division of the UTC milliseconds, so day boundaries here are UTC midnights, not
        // local ones.
        return mMillisecondsSinceRef / 86400000.0;
    }

    public double asHoursSinceRef() {
        return mMillisecondsSinceRef / 3600000.0;
    }

    public long asMillisecondsSinceRef() {
        return mMillisecondsSinceRef;
    }

    public double asMinutesSinceRef() {
        return mMillisecondsSinceRef / 60000.0;
    }

    public long asMs() {
        return mMillisecondsSinceRef;
    }

    public double asSecondsSince2001Ref() {
        return ms1970_to_sec2001(mMillisecondsSinceRef);
    }

    public double asSecondsSinceRef() {
        return mMillisecondsSinceRef / 1000.0;
    }

    @Override
    public int compareTo(@NonNull TimeInstant another) {
        return Long.compare(mMillisecondsSinceRef, another.mMillisecondsSinceRef);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TimeInstant other = (TimeInstant) obj;
        // equals, hashCode and compareTo all depend only on the millisecond value.
        if (mMillisecondsSinceRef != other.mMillisecondsSinceRef)
            return false;
        return true;
    }

    /**
     * Returns this TimeInstant formatted in the specified format.
     *
     * @param format in the form specified in SimpleDateFormat
     * @return this TimeInstant formatted in the specified format.
     */
    @NonNull
    public String format(@NonNull SimpleDateFormat format) {
        final Date date = new Date(mMillisecondsSinceRef);
        return format.format(date);
    }

    /**
     * Returns this TimeInstant formatted in the specified format.
     *
     * @param formatPattern in the form specified in SimpleDateFormat
     * @return this TimeInstant formatted in the specified format.
     */
    @NonNull
    public String format(@NonNull String formatPattern) {
        // Uses the default locale and time zone, while fromString parses with Locale.US. Localized
        // text such as month names may therefore not parse back.
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.getDefault());
        final Date date = new Date(mMillisecondsSinceRef);
        return sdf.format(date);
    }

    /**
     * Returns this TimeInstant formatted in the specified format.
     *
     * Matched to Android Javadoc for DateFormat.getDateTimeInstance()
     *
     * @param dateStyle in the style specified in java DateFormat
     * @param timeStyle in the style specified in java DateFormat
     * @return this TimeInstant formatted in the specified style.
     */
    @NonNull
    public String format(@Nullable Integer dateStyle, @Nullable Integer timeStyle) {

        // Uses the default locale and zone. When both styles are null it returns an empty string
        // instead of throwing.
        if ((dateStyle != null) && (timeStyle != null)) {
            return DateFormat.getDateTimeInstance(dateStyle, timeStyle).format(asDate());
        } else if (dateStyle != null) {
            return DateFormat.getDateInstance(dateStyle).format(asDate());
        } else if (timeStyle != null) {
            return DateFormat.getTimeInstance(timeStyle).format(asDate());
        } else {
            return "";
        }
    }

    /**
     * Returns this TimeInstant formatted in the specified format.
     *
     * @param formatPattern in the form specified in SimpleDateFormat
     * @return this TimeInstant formatted in the specified format.
     */
    @NonNull
    public String format(@NonNull String formatPattern, @NonNull TimeZone timezone) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.getDefault());
        sdf.setTimeZone(timezone);
        final Date date = new Date(mMillisecondsSinceRef);
        return sdf.format(date);
    }

    @NonNull
    public TimePeriod getAge() {
        return TimePeriod.fromMilliseconds(getAgeMs());
    }

    public long getAgeInMidnights() {
        return getAgeInMidnights(now());
    }

    public long getAgeInMidnights(@NonNull TimeInstant timeNow) {
        final TimeInstant time = this;

        int offsetMs;
        double offsetDays;
        double timeDaysD;
        final long timeNowDays;
        final long timeDays;

        // Each instant is shifted by the default zone's offset at that instant, DST included,
        // before truncating to whole days. The result counts local midnights crossed, not 24-hour
        // spans, so 23:00 to 01:00 the next day gives 1.
        offsetMs = java.util.TimeZone.getDefault().getOffset(timeNow.asMs());
        offsetDays = ((double) (offsetMs)) / 86400000.0;
        timeDaysD = timeNow.asDaysSinceRef() + offsetDays;
        timeNowDays = (long) timeDaysD;

        offsetMs = java.util.TimeZone.getDefault().getOffset(time.asMs());
        offsetDays = ((double) (offsetMs)) / 86400000.0;
        timeDaysD = time.asDaysSinceRef() + offsetDays;
        timeDays = (long) timeDaysD;

        return timeNowDays - timeDays;
    }

    /**
     * Both calendars use the default zone. The year difference loses one when this year's month
     * and day of birth have not yet been reached; the birthday itself counts as reached. Future
     * instants give 0.
     */
    public int getAgeInYears() {
        final Calendar dob = asCalandar();
        final Calendar now = Calendar.getInstance();

        if (dob.after(now)) {
            return 0; // cant be born in the future!
        }

        final int year1 = now.get(Calendar.YEAR);
        final int year2 = dob.get(Calendar.YEAR);
        int age = year1 - year2;
        final int month1 = now.get(Calendar.MONTH);
        final int month2 = dob.get(Calendar.MONTH);
        if (month2 > month1) {
            age--;
        } else if (month1 == month2) {
            final int day1 = now.get(Calendar.DAY_OF_MONTH);
            final int day2 = dob.get(Calendar.DAY_OF_MONTH);
            if (day2 > day1) {
                age--;
            }
        }

        return age;
    }

    public long getAgeMs() {
        // Positive for past instants and negative for future ones.
        return System.currentTimeMillis() - mMillisecondsSinceRef;
    }

    /**
     * @return the raw value in milliseconds used to store this instant of time.
     * @deprecated use asMs()
     */
    @Deprecated
    public long getMillisecondsSinceRef() {
        return mMillisecondsSinceRef;
    }

    @NonNull
    public TimeInstant getNextMidnight() {
        // Adds one calendar day to the local previous midnight, as the static nextMidnight()
        // does.
        final Calendar cal = getPreviousMidnight().asCalandar();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return TimeInstant.fromCalendar(cal);
    }

    public int getOffsetFromUtcSecs() {
        // The offset includes DST at this instant; a zone five hours behind UTC gives -18000.
        return java.util.TimeZone.getDefault().getOffset(mMillisecondsSinceRef) / 1000;
    }

    @NonNull
    public TimeInstant getPreviousMidnight() {
        // Clears the time fields in the default zone, so the result is the start of the local day
        // that contains this instant.
        final Calendar cal = asCalandar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return TimeInstant.fromCalendar(cal);
    }

    public int getWeekOfYear() {
        return asCalandar().get(Calendar.WEEK_OF_YEAR);
    }

    public int getYear() {
        return asCalandar().get(Calendar.YEAR);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high and low 32 bits together, as Long.hashCode does, consistent with
        // equals().
        result = prime * result
                + (int) (mMillisecondsSinceRef ^ (mMillisecondsSinceRef >>> 32));
        return result;
    }

    public boolean isInFuture() {
        return mMillisecondsSinceRef > System.currentTimeMillis();
    }

    /**
     * @return a new TimeInstant that is the nearest whole second rounded to the nearest second
     */
    @NonNull
    public TimeInstant nearestSecond() {
        // Math.round rounds halves toward positive infinity: 1500 ms becomes 2000 ms and -1500 ms
        // becomes -1000 ms.
        double seconds = asSecondsSinceRef();
        seconds = Math.round(seconds);
        // The long cast selects the long overload, which multiplies exactly.
        return TimeInstant.fromSecondsSinceRef((long) seconds);

    }

    /**
     * Returns a TimeInstant that represents the earlier instant in time (ie is before)
     *
     * @param period to be subtracted from this TimeInstant
     * @return a TimeInstant that represents the earlier instant in time (ie is before)
     */
    @NonNull
    public TimeInstant subtract(@NonNull TimePeriod period) {
        return TimeInstant.fromMs(asMs() - period.asMs());
    }

    /**
     * Returns a TimeInstant that represents the earlier instant in time (ie is before)
     *
     * @param periodMs to be subtracted from this TimeInstant
     * @return a TimeInstant that represents the earlier instant in time (ie is before)
     */
    @NonNull
    public TimeInstant subtractMs(long periodMs) {
        return TimeInstant.fromMs(asMs() - periodMs);
    }

    @Override
    public String toString() {
        synchronized (TO_STRING_FMT) {
            return format(TO_STRING_FMT) + " (" + mMillisecondsSinceRef + ")";
        }
    }

    //------------------------------------------------------------------
    // Static Conversion Methods
    //------------------------------------------------------------------

    /**
     * Converts a TimeInstant into a Calendar object.
     *
     * @param time to be converted
     * @return a Calendar representing the <i>time</i>
     */
    @NonNull
    public static Calendar convertTimeInstantToCalendar(@NonNull TimeInstant time) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time.asMs());
        return cal;
    }

    /*
     * Creates a TimeInstant representing all time.
     */
    public static @NonNull TimeInstant eternity() {
        // Largest representable instant, so compareTo orders it after every other instant.
        return new TimeInstant(Long.MAX_VALUE);
    }

    /**
     * Creates a TimeInstant from a Calendar object.
     *
     * @param cal to be converted
     * @return A TimeInstant representing the <i>Calendar cal</i>
     */
    @NonNull
    public static TimeInstant fromCalendar(@NonNull Calendar cal) {
        return TimeInstant.fromMs(cal.getTimeInMillis());
    }

    /**
     * Creates a TimeInstant from a Date object.
     *
     * @param date to be converted
     * @return A TimeInstant representing the <i>Date date</i>
     */
    public static TimeInstant fromDate(@NonNull Date date) {
        return TimeInstant.fromMs(date.getTime());
    }

    @NonNull
    public static TimeInstant fromDaysSinceRef(double daysSinceRef) {
        // The long cast truncates toward zero, dropping fractions of a millisecond.
        return new TimeInstant((long) (daysSinceRef * 86400000.0));
    }

    @NonNull
    public static TimeInstant fromMillisecondsSinceRef(long millisecondsSinceRef) {
        return new TimeInstant(millisecondsSinceRef);
    }

    @NonNull
    public static TimeInstant fromMs(long millisecondsSinceRef) {
        return new TimeInstant(millisecondsSinceRef);
    }

    @NonNull
    public static TimeInstant fromSecondsSinceRef(double secondsSinceRef) {
        return new TimeInstant((long) (secondsSinceRef * 1000.0));
    }

    /**
     * Creates a TimeInstant from a counter value expressed in seconds since ref.
     * NB: The resolution of a TimeInstant is milliseconds since ref. This method simply takes the supplied
     * counter value and multiplies it by 1000 to create a TimeInstant.
     */
    @NonNull
    public static TimeInstant fromSecondsSinceRef(long secondsSinceRef) {
        // Long multiplication is unchecked, so values beyond about 9.2e15 seconds either side wrap
        // around.
        return new TimeInstant(secondsSinceRef * 1000L);
    }

    @Nullable
    public static TimeInstant fromString(@NonNull String format, @NonNull String value) {
        assert Locale.US != null;
        // Parses in the default time zone; the overload that takes a zone sets it explicitly.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return fromString(sdf, value);
    }

    /**
     * Creates a TimeInstant from a String value a format.
     *
     * @param sdf   format
     * @param value a String
     * @return A TimeInstant representing the <i>String value</i>, or null if it cannot be parsed
     */
    @Nullable
    public static TimeInstant fromString(@NonNull SimpleDateFormat sdf,
                                         @NonNull String value) {
        try {
            // parse(String) reads from the start of the text and may ignore trailing characters.
            // Any exception, including a mismatch with the format, gives null instead of
            // propagating.
            Date date = sdf.parse(value);
            assert date != null;
            return fromDate(date);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public static TimeInstant fromString(@NonNull String format, @NonNull String value, @NonNull TimeZone timezone) {
        assert Locale.US != null;
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(timezone);
        return fromString(sdf, value);
    }

    /**
     * Converts milliseconds since 1970 to seconds since 2001.
     *
     * @param ms1970 milliseconds since 1970.
     * @return seconds since 2001.
     */
    public static double ms1970_to_sec2001(long ms1970) {
        // Keeps fractional seconds: 978307200000 ms gives 0.0 and 978307201500 ms gives 1.5.
        return ms1970 / 1000.0 - UNIX_SEC_2001;
    }

    public static @NonNull TimeInstant nextMidnight() {
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Calendar.add moves one calendar day in the default zone and keeps the hour at 0, instead
        // of adding a fixed 24 hours.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return TimeInstant.fromCalendar(cal);
    }

    /**
     * Creates a TimeInstant representing this instant.
     */
    @NonNull
    public static TimeInstant now() {
        return new TimeInstant(System.currentTimeMillis());
    }

    /**
     * @return the current time in ms
     */
    public static long nowMs() {
        return System.currentTimeMillis();
    }

    public static @NonNull TimeInstant prevMidnight() {
        // Start of the current day in the default zone.
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return TimeInstant.fromCalendar(cal);
    }

    public static long sec2001_to_ms1970(long sec2001) {
        // Inverse of ms1970_to_sec2001 for whole seconds, so 0 gives 978307200000.
        return (sec2001 + UNIX_SEC_2001) * 1000L;
    }

}
