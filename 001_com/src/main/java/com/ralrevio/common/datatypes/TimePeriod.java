package com.ralrevio.common.datatypes;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Used to store an absolute length of time.
 * This could be a length of time between two instants in time or a duration of an event. 
 * 
 * Formatters
 * D = Day
 * H = Hours (24 hour clock)
 * M = Minutes 
 * S = Seconds
 * x = milliseconds
 * 
 * For example:  
 *    TimePeriod tp = TimePeriod.fromHours(1.33).add( TimePeriod.fromMinutes(5) );
 *    String formatString = "[H]:[MM]:[SS].[x]"
 *    
 * 
 */
public class TimePeriod {

    /**
     * Static constants are built in order, and each runs the constructor. This is safe because the
     * constructor uses only static methods, not these fields.
     */
    public static final TimePeriod DAY    = fromDays           (1);
    public static final TimePeriod HOUR   = fromHours          (1);
    public static final TimePeriod MINUTE = fromMinutes        (1);
    public static final TimePeriod SECOND = fromSeconds        (1);
    public static final TimePeriod ZERO   = fromMilliseconds   (0);

    /**
     * Return a time period between two time instances
     * @param timeInstance1 the later in time
     * @param timeInstance2 the earlier in time
     * @return a time period between two time instances
     */
    public static TimePeriod between(TimeInstant timeInstance1, TimeInstant timeInstance2) {
        // Math.abs makes the argument order irrelevant: either order gives the same period.
        return fromMilliseconds(Math.abs(timeInstance1.asMillisecondsSinceRef() - timeInstance2.asMillisecondsSinceRef()));
    }
    
    public static TimePeriod betweenMilliseconds(long milliseconds1, long milliseconds2) {
        return fromMilliseconds(Math.abs(milliseconds1 - milliseconds2));
    }

    /**
     * Compares two TimePeriod objects. 
     * @param period1
     * @param period2
     * @return -1 if period1 is less than period2.
     *          0 if they are equal.
     *          1 if period1 is greater than period2.
     */
    public static int compare(TimePeriod period1, TimePeriod period2) {
        if(period1.milliseconds < period2.milliseconds)        return -1;
        else if(period1.milliseconds > period2.milliseconds)   return 1;
        else                                                   return 0;
    }
    
    /**
     * 
     * @param ms 
     * @return a "human readable" form of ms like: "1h 6m 6s 42ms" (for 3966042 ms)
     */
    public static String convertMillisecondsToHumanReadable(long ms) {
        // The sign is dropped, so -1500 gives "1s 500ms".
        ms = Math.abs(ms);
        StringBuilder sb = new StringBuilder();
        {
            // Hours are not split into days, so 90000000 ms gives "25h". Each line removes the
            // whole units it counted before the next unit is taken.
            long h = ms >= 60*60*1000            ? ms / (60*60*1000)              : 0; ms -= h*60*60*1000;
            long m = ms >= 60*1000               ? ms / (60*1000)                 : 0; ms -= m*60*1000;
            long s = ms >= 1000                  ? ms / (1000)                    : 0; ms -= s*1000;
            long x = ms                          ;

            if (h > 0) sb.append(h).append("h ");
            if (m > 0) sb.append(m).append("m ");
            if (s > 0) sb.append(s).append("s ");
            
            // Milliseconds print when nonzero or when nothing else printed. So 0 gives "0ms" and
            // 60000 gives "1m".
            if (x>0 || sb.length()==0) sb.append(x).append("ms ");
        }
        
        // Removes the space left after the last unit.
        return sb.toString().trim();
    }
    
    /**
     * Return the formatted String of a ms period of time
     * 
     * Formatters
     * D = Day
     * H = Hours (24 hour clock)
     * M = Minutes 
     * S = Seconds
     * x = milliseconds
     * 
     * So, 1 minute would be equal to 60000 ms
     *    
     * @param ms Desired number of milliseconds
     * @param formatterString
     * 
     * @return Formatted String that represents ms
     */
    public static String formatMilliseconds(long ms, String formatterString) {
        // Upper-case tokens are totals, and lower-case tokens wrap within the next larger unit.
        // For 3966042 ms: [H]=1, [MM]=66, [mm]=06, [ss]=06, [xxx]=042, [xx]=04, [x]=0. Negative
        // input makes every field negative.
        long days           = TimeUnit.MILLISECONDS.toDays(ms);
        long totalHours     = TimeUnit.MILLISECONDS.toHours(ms);
        long hoursOfDay     = TimeUnit.MILLISECONDS.toHours(ms) % 24;
        long totalMinutes   = TimeUnit.MILLISECONDS.toMinutes(ms);
        long minutesOfHour  = TimeUnit.MILLISECONDS.toMinutes(ms) % 60;
        long totalSeconds   = TimeUnit.MILLISECONDS.toSeconds(ms);
        long secondsOfMin   = TimeUnit.MILLISECONDS.toSeconds(ms) % 60;
        long milli          = ms %1000;
        long hundredths     = (ms %1000)/10;
        long tenths         = (ms %1000)/100;
        
        String ret = formatterString;
        
        // Tokens include their brackets, so "[H]" never matches inside "[HH]", and the replacement
        // order does not matter.
        ret = ret.replace("[D]", String.format(Locale.US,"%01d", days));
        ret = ret.replace("[HH]", String.format(Locale.US, "%02d", totalHours));
        ret = ret.replace("[H]",  String.format(Locale.US, "%01d", totalHours));
        ret = ret.replace("[hh]", String.format(Locale.US, "%02d", hoursOfDay));
        ret = ret.replace("[h]",  String.format(Locale.US, "%01d", hoursOfDay));
        ret = ret.replace("[MM]", String.format(Locale.US, "%02d", totalMinutes));
        ret = ret.replace("[M]",  String.format(Locale.US, "%01d", totalMinutes));
        ret = ret.replace("[mm]", String.format(Locale.US, "%02d", minutesOfHour));
        ret = ret.replace("[m]",  String.format(Locale.US, "%01d", minutesOfHour));
        ret = ret.replace("[SS]", String.format(Locale.US, "%02d", totalSeconds));
        ret = ret.replace("[S]",  String.format(Locale.US, "%01d", totalSeconds));
        ret = ret.replace("[ss]", String.format(Locale.US, "%02d", secondsOfMin));
        ret = ret.replace("[s]",  String.format(Locale.US, "%01d", secondsOfMin));
        // The number of x's sets the precision: [xxx] is milliseconds, [xx] is hundredths and [x]
        // is tenths, all truncated.
        ret = ret.replace("[xxx]",String.format(Locale.US, "%03d", milli));
        ret = ret.replace("[xx]", String.format(Locale.US, "%02d", hundredths));
        ret = ret.replace("[x]",  String.format(Locale.US, "%01d", tenths));        

        return ret;
    }

    /*****************************************************************************************
     *                                                                                       *
     *  Instance Variables, Constants, Initialization                                        *
     *                                                                                       *
     ****************************************************************************************/

    private final long milliseconds;
    private final String humanReadable;

    private TimePeriod(long milliseconds) {
        // Every period is non-negative. The text form is computed once, which is valid because the
        // value never changes.
        this.milliseconds = Math.abs(milliseconds);
        this.humanReadable = convertMillisecondsToHumanReadable(this.milliseconds);
    }

    /**
     * Returns the sum of <timePeriods>
     * @param timePeriods
     * @return
     */
    public static TimePeriod fromAdditionOf(TimePeriod... timePeriods) {
        long sum = 0;
        for(TimePeriod tp : timePeriods) {
            // An empty argument list gives a zero period. A long overflow wraps before the
            // absolute value is taken.
            sum += tp.asMilliseconds();
        }
        return new TimePeriod(sum);
    }

    public static TimePeriod fromDays(double days) {
        // Truncates toward zero to whole milliseconds, e.g. 1.5 days gives 129600000 ms. Negative
        // input becomes positive.
        return new TimePeriod((long)(days * 86400000.0));
    }

    public static TimePeriod fromHours(double hours) {
        return new TimePeriod((long)(hours * 3600000.0));
    }

    public static TimePeriod fromMilliseconds(long milliseconds) {
        return new TimePeriod(milliseconds);
    }

    public static TimePeriod fromMs(long ms) {
        return new TimePeriod(ms);
    }

    public static TimePeriod fromMinutes(double minutes) {
        return new TimePeriod((long)(minutes * 60000.0));
    }

    public static TimePeriod fromSeconds(double seconds) {
        return new TimePeriod((long)(seconds * 1000.0));
    }

    public static TimePeriod subtract(TimePeriod timePeriod1, TimePeriod subtrahend) {
        // The result is the magnitude of the difference, so 5 s minus 8 s gives 3 s.
        return new TimePeriod(timePeriod1.milliseconds - subtrahend.milliseconds);
    }

    public TimePeriod add(long millisecondsToAdd) {
        // A negative argument can reduce the period, but the result is still a magnitude: 5000
        // plus -8000 gives 3000 ms.
        return fromMilliseconds(milliseconds + millisecondsToAdd);
    }

    /**
     * Returns the sum of <code>this</code> and <code>addend</code>
     *
     * @param addend The time period to be added
     * @return the sum of <code>this</code> and <code>addend</code>
     */
    public TimePeriod add(TimePeriod addend) {
        return fromMilliseconds(milliseconds + addend.milliseconds);
    }

    /**
     * 
     * @return the time period represented by this object expressed in days
     */
    public double asDays() {
        return (double)milliseconds / 86400000.0;
    }        
    /**
     * 
     * @return the time period represented by this object expressed in hours
     */
    public double asHours() {
        return milliseconds / 3600000.0; 
    }        

    /**
     * 
     * @return the time period represented by this object expressed in milliseconds 
     */
    public long asMilliseconds() {
        return milliseconds;
    }

    public long asMs() {
        return milliseconds;
    }
    
    /**
     * 
     * @return the time period represented by this object expressed in minutes
     */
    public double asMinutes() {
        return milliseconds / 60000.0;
    }        

    /**
     * 
     * @return the time period represented by this object expressed in seconds
     */
    public double asSeconds() {
        return milliseconds / 1000.0;
    }
    
    /**
     * Compares the this TimePeriod to another TimePeriod. 
     * @param period
     * @return -1 if this is less than period. 
     *          0 if they are equal.
     *          1 if this is greater than period.  
     */
    public int compare(TimePeriod period) {
        return compare(this, period);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        
        TimePeriod other = (TimePeriod)obj;
        if ( this.milliseconds != other.milliseconds) return false;
        
        return true;
    }        
    
    /**
     * Return the formatted String of a milliseconds period of time
     * 
     * Formatters
     * D = Day
     * H = Hours (24 hour clock)
     * M = Minutes 
     * S = Seconds
     * x = milliseconds
     *    
     * @param formatterString 
     * @return Formatted String that represents ms
     */
    public String format(String formatterString) {
        return formatMilliseconds(asMilliseconds(), formatterString);
    }

    /**
     * Return the formatted String given the minute and seconds formatting(using formatMilliseconds method).
     * Depending on value of ms, either minutes or seconds will be formatted.
     * 
     * @param fMinutes format for minutes
     * @param fSeconds format for seconds
     * @return
     */
    public String format(String fMinutes, String fSeconds) {
        // The boundary is inclusive, so exactly 60000 ms uses fMinutes.
        if(compare(MINUTE) >= 0) return format(fMinutes);
        else return format(fSeconds);
    }
    
    /**
     * Return the formatted String given the hour, minute and seconds formatting(using formatMilliseconds method)
     * Depending on value of ms, either hours, minutes, or seconds will be formatted.
     * 
     * @param fHours format for hours
     * @param fMinutes format for minutes
     * @param fSeconds format for seconds
     * @return
     */
    public String format(String fHours, String fMinutes, String fSeconds) {
        if(compare(HOUR) >= 0) return format(fHours);
        else if(compare(MINUTE) >= 0) return format(fMinutes);
        else return format(fSeconds);
    }

    /**
     * Return the formatted String given the day, hour, minute and seconds formatting(using formatMilliseconds method).
     * Depending on value of ms, either days, hours, minutes, or seconds will be formatted.
     * 
     * @param fDays format for days
     * @param fHours format for hours
     * @param fMinutes format for minutes
     * @param fSeconds format for seconds
     * @return
     */
    public String format(String fDays, String fHours, String fMinutes, String fSeconds) {
        // Thresholds are tested from largest to smallest, and each boundary is inclusive. Exactly
        // one day uses fDays.
        if(compare(DAY) >= 0) return format(fDays);
        else if(compare(HOUR) >= 0) return format(fHours);
        else if(compare(MINUTE) >= 0) return format(fMinutes);
        else return format(fSeconds);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int)(milliseconds ^ (milliseconds >>> 32));
        return result;
    }

    /**
     * There is no isNegative because a period is never negative.
     */
    public boolean isPositive() {
        return (milliseconds > 0);
    }

    public boolean isZero() {
        return (milliseconds == 0);
    }

    public TimePeriod nearestSecond() {
        // Periods are never negative, so halves always round up, e.g. 1500 ms gives 2000 ms.
        return fromSeconds( Math.round( asSeconds()) );
    }    
    
    /**
     * @return a <code>String</code> representing a time period in human readable form
     *         (like: 1h 20m 3s 400ms)
     */
    @Override
    public String toString() {
        return humanReadable;
    }

}
