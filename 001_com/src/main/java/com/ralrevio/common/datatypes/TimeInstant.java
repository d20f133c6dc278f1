package com.ralrevio.common.datatypes;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Represents a specific instant in time.
 * <br>Example: <br>
 * (a) Jan 1, 1970 (midnight) <br><br>
 *  
 * A java Calendar and Date object represent the instant in time expressed in milliseconds since January 1, 1970, epoch. <br>
 * The current millisecond since January 1, 1970, can be found by: <br>
 * <code>Calendar.getTimeInMillis()</code> <br><br>
 *
 */
public class TimeInstant implements Comparable<TimeInstant> {
    
    
    /* ====================================================================================== */

    private final long ms;

    /**
     * Add the specified time period to this time instant.
     * @param timePeriod the specified time period
     * @return a time instant whose value is equal to the sum of this time instant plus the time period provided by timePeriod
     */
    public TimeInstant add(TimePeriod timePeriod) {
        // TimePeriod is never negative, so add never moves the instant backwards. A long overflow
        // wraps silently.
        return fromMs(ms + timePeriod.asMs());
    }

    public TimeInstant addMs(long ms) {
        return fromMs(this.ms + ms);
    }

    /**
     * @return a <code>Calendar</code> object describing this instant in time
     */
    public Calendar asCalandar() {
        return convertTimeInstantToCalendar(this);
    }

    public double asDaysSinceRef() {
        // 86400000 ms per day, giving fractional days since the epoch.
        return ((double)ms / 86400000.0);
    }        
    
    public double asHoursSinceRef() {
        return ((double)ms / 3600000.0);
    }        
    
    public long asMillisecondsSinceRef() {
        return ms;
    }        

    public long asMs() {
        return ms;
    }        

    public double asMinutesSinceRef() {
        return ((double)ms / 60000.0);
    }        

    public double asSecondsSinceRef() {
        return ((double)ms / 1000.0);
    }        

    @Override
    public int compareTo(TimeInstant timeInstant) {
        // Long.compare orders by the same field equals uses, so compareTo is consistent with
        // equals.
        return Long.compare(this.ms, timeInstant.ms);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        
        TimeInstant other = (TimeInstant)obj;
        if ( this.ms != other.ms) return false;
        
        return true;
    }        
    
    /**
     * 
     * @param format of the date
     * @return a String that represents time in the given pattern 
     */
    public String format(String format) {
        // A new formatter is made on each call, so no formatter is shared between calls. It uses
        // the JVM default time zone, and Locale.US fixes month and day names.
        return new SimpleDateFormat(format, Locale.US).format(new Date(ms));
    }        
    
    /**
     * 
     * @param format of the date
     * @param timezone
     * @return
     */
    public String format(String format, TimeZone timezone) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        // Overrides the default time zone for this call only.
        sdf.setTimeZone(timezone);
        return sdf.format(new Date(ms));
    }        

    /**
     * @return the length of time since this TimeInstant
     */
    public TimePeriod getAge() {
        // TimePeriod stores the absolute value, so an instant in the future yields a positive age
        // here. Use getAgeMs to keep the sign.
        return TimePeriod.fromMilliseconds(getAgeMs());
    }

    /**
     * 
     * @return how many midnights have passed since this TimeInstant
     */
    public long getAgeInMidnights() {
        // The result depends on the current time and the JVM default time zone.
        return this.getAgeInMidnights(TimeInstant.now());
    }

    /**
     * 
     * @param end TimeInstant
     * @return how many midnights have passed since this TimeInstant and end
     */
    public long getAgeInMidnights(TimeInstant end) {
        
        TimeInstant current;
        {
            TimeInstant _end = end;         
            
            // Adds the default zone's offset at this instant, including daylight saving, so
            // truncating to whole days lands on local midnight. In UTC+2, 23:00 UTC is 01:00 on
            // the next local day and counts as that day.
            double offset = TimeZone.getDefault().getOffset(_end.asMillisecondsSinceRef()) / (double)(24 * 60 * 60 * 1000);
            long days = (long)(_end.asDaysSinceRef() +  offset);
            current = TimeInstant.fromMillisecondsSinceRef(days * (long)(24 *60 *60 * 1000));            
        }
        
        TimeInstant start;
        {
            TimeInstant _start = this;
            double offset = TimeZone.getDefault().getOffset(_start.asMillisecondsSinceRef()) / (double)(24 * 60 * 60 * 1000);
            // Each instant uses its own offset, so a daylight saving change between start and end
            // is handled.
            long days = (long)(_start.asDaysSinceRef() +  offset);
            start = TimeInstant.fromMillisecondsSinceRef(days * (long)(24 *60 *60 * 1000));            
        }        
        
        // Difference of local day numbers. The result is negative when end is earlier than this
        // instant.
        long ret = (long)current.asDaysSinceRef() - (long)start.asDaysSinceRef();
        
        return ret;
    }

    /**
     * @return the number of milliseconds since this TimeInstant
     */
    public long getAgeMs() {
        // Negative when this instant lies in the future.
        return System.currentTimeMillis()-ms;
    }

    @Deprecated
    public long getMillisecondsSinceRef() {
        return ms;
    }        

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Same fold of the 64-bit value as Long.hashCode.
        result = prime * result + (int)(ms ^ (ms >>> 32));
        return result;
    }
    
    public TimeInstant nearestSecond(){ 
        // Math.round rounds halves up, so 1500 ms gives 2000 ms and -1500 ms gives -1000 ms.
        double seconds = Math.round(this.asSecondsSinceRef());
        // The cast picks the long overload, which multiplies exactly.
        TimeInstant ret = TimeInstant.fromSecondsSinceRef( (long)seconds);
        return ret;
    }    
    
    
    /**
     * Subtract the specified time period from this time instant.
     * @param timePeriod the specified time period
     * @return a time instant whose value is equal to this instant minus the specified time period
     */
    public TimeInstant subtract(TimePeriod timePeriod) {
        return fromMillisecondsSinceRef( asMillisecondsSinceRef() - timePeriod.asMilliseconds() );
    }

    /**
     * @return a <code>String</code> description this time instant
     */
    @Override
    public String toString() {
        // Formatted in the JVM default time zone. The raw millisecond value is appended to remove
        // any doubt about the zone.
        return format("yyyy/MM/dd HH:mm:ss") + " (" + ms + ")";
    }

    /* ====================================================================================== */

    /**
     * Returns a <code>Calendar</code> set to the instant of <code>timeInstant</code>.
     * @param timeInstant The <code>TimeInstant</code> describing the desired instant
     * @return a <code>Calendar</code> set to the instant of <code>timeInstant</code>
     */
    public static Calendar convertTimeInstantToCalendar(TimeInstant timeInstant) {
        // Calendar.getInstance uses the default time zone and locale. Only the instant is copied
        // in.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInstant.asMillisecondsSinceRef());
        return calendar;           
    }

    /**
     * Returns the <code>TimeInstant</code> of <code>cal</code>
     * (the number of milliseconds since January 1, 1970).
     * @param cal The <code>Calendar</code> describing the desired instant
     * @return the <code>TimeInstant</code> of <code>cal</code>
     */
    public static TimeInstant fromCalendar(Calendar cal) {
        return fromMillisecondsSinceRef(cal.getTimeInMillis());
    }

   /**
     * Static factory method to create a new time instant the specified amount of milliseconds since January 1, 1970.
     * @param millisecondsSinceRef
     * @return a new time instant that occurred <code>millisecondsSinceRef</code> milliseconds since January 1, 1970
     */
    public static TimeInstant fromMillisecondsSinceRef(long millisecondsSinceRef) {
        return new TimeInstant(millisecondsSinceRef);
    }
    
    public static TimeInstant fromMs(long ms) { // alias
        return new TimeInstant(ms);
    }

    /**
     * Static factory method to create a new time instant the specified amount of seconds since January 1, 1970.
     * @param secondsSinceRef
     * @return a new time instant that occurred <code>secondsSinceRef</code> seconds since January 1, 1970
     */
    public static TimeInstant fromSecondsSinceRef(double secondsSinceRef) {
        // Truncates toward zero to whole milliseconds, e.g. 1.0019 s gives 1001 ms.
        return new TimeInstant( (long)(secondsSinceRef * 1000.0) );
    }
    
    public static TimeInstant fromSecondsSinceRef(long secondsSinceRef) {
        return new TimeInstant( (secondsSinceRef * 1000l) );
    }

    /**
     * @return a <code>TimeInstant</code> representing the present time
     */
    public static TimeInstant now() {
        return new TimeInstant( System.currentTimeMillis());
    }

    private TimeInstant(long milisecondsSinceRef) {
        this.ms = milisecondsSinceRef;
    }

}
