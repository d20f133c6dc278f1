package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Immutable rate stored only as events per second. Every other unit is converted on each call.
 */
public class Rate {

   /**
    * Built before decimalFormat in static initialization order. This works because the constructor
    * never touches the formatter.
    */
   public static final Rate ZERO = new Rate(0);

   /* ====================================================================================== */

   public double asEventsPerHour() {
      // 3600 seconds per hour, e.g. 1.5/s gives 5400/h.
      return eventsPerSecond * (60 * 60);
   }

   public double asEventsPerMillisecond() {
      // 1.5/s gives 0.0015/ms.
      return eventsPerSecond / 1000;
   }

   public double asEventsPerMinute() {
      return eventsPerSecond * (60);
   }

   public double asEventsPerSecond() {
      return eventsPerSecond;
   }

   /**
    * Sorting
    * 
    * @param otherRate
    * @return
    */
   public int compare(Rate otherRate) {
      // Double.compare puts NaN above every other value and -0.0 below 0.0, matching the bit-level
      // equals.
      return Double.compare(eventsPerSecond, otherRate.eventsPerSecond);
   }

   /* ====================================================================================== */

   /** The number of events per second represented by <code>this</code> object */
   private final double eventsPerSecond;

   /**
    * @param eventsPerSecond
    */
   private Rate(double eventsPerSecond) {
      this.eventsPerSecond = eventsPerSecond;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;

      Rate other = (Rate)obj;
      if (Double.doubleToLongBits(eventsPerSecond) != Double.doubleToLongBits(other.eventsPerSecond)) return false;
      return true;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      long temp = Double.doubleToLongBits(eventsPerSecond);
      result = prime * result + (int)(temp ^ (temp >>> 32));
      return result;
   }

   /**
    * @return true if the number of represented events per second is negative (less than zero)
    */
   public boolean isNegative() {
      return (eventsPerSecond < 0);
   }

   /**
    * @return true if the number of represented events per second is positive (greater than zero)
    */
   public boolean isPositive() {
      return (eventsPerSecond > 0);
   }

   /**
    * @return true if the number of represented events per second is zero
    */
   public boolean isZero() {
      return (eventsPerSecond == 0);
   }

   /**
    * Returns <code>this</code> Rate expressed as a <code>String</code>. <br>
    * For example, "1.50/sec, 90.00/min."
    * 
    * @return String describing <code>this</code> object
    */
   @Override
   public String toString() {
      // 1.5 events per second prints as "1.50/sec, 90.00/min".
      return decimalFormat.format(eventsPerSecond) + "/sec, " + decimalFormat.format(asEventsPerMinute()) + "/min";
   }

   private static final DecimalFormat decimalFormat = new DecimalFormat("#.00");

   /* ====================================================================================== */

   /**
    * Compares two rates by their events per second
    * 
    * @param event1
    * @param event2
    * @return
    */
   public static int compare(Rate event1, Rate event2) {
      return Double.compare(event1.eventsPerSecond, event2.eventsPerSecond);
   }

   /**
    * Creates a Rate from events per hour
    */
   public static Rate fromEventsPerHour(double eventsPerHour) {
      // Inverse of asEventsPerHour: 5400/h gives 1.5/s.
      return new Rate(eventsPerHour / (60 * 60));
   }

   /**
    * Creates a Rate from events per millisecond
    */
   public static Rate fromEventsPerMillisecond(double eventsPerMillisecond) {
      // Inverse of asEventsPerMillisecond: 0.0015/ms gives 1.5/s.
      return new Rate(eventsPerMillisecond * 1000);
   }

   /**
    * Creates a Rate from events per minute
    */
   public static Rate fromEventsPerMinute(double eventsPerMinute) {
      return new Rate(eventsPerMinute / 60);
   }

   /**
    * Creates a Rate from events per second
    */
   public static Rate fromEventsPerSecond(double eventsPerSecond) {
      return new Rate(eventsPerSecond);
   }

}
