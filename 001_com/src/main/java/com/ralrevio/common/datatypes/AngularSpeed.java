package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class AngularSpeed {
    public static final AngularSpeed ZERO = fromRevolutionsPerMinute(0);
    
    /**
     * "#.00" prints zero as ".00", with no leading digit.
     */
    private static final DecimalFormat formatter = new DecimalFormat("#.00");
    
    private final double revolutionsPerMinute;
    
    private AngularSpeed(double revolutionsPerMinute) {
        this.revolutionsPerMinute = revolutionsPerMinute;
    }

    /**
     * @return the angular speed measurement in radians per second.
     */
    public double asRadiansPerSecond() {
        // Example: 60 rpm gives 2 * PI, about 6.283 rad/s.
        return convertRevolutionsPerMinuteToRadiansPerSecond(this.revolutionsPerMinute);
    }
    
    /**
     * @return the angular speed measurement in revolutions per minute.
     */
    public double asRevolutionsPerMinute() {
        return revolutionsPerMinute;
    }

    /**
     * Bit-pattern compare: -0.0 does not equal ZERO, and NaN equals NaN.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AngularSpeed other = (AngularSpeed) obj;
        if (Double.doubleToLongBits(revolutionsPerMinute) != Double
                .doubleToLongBits(other.revolutionsPerMinute))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(revolutionsPerMinute);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
    
    @Override
    public String toString() {
        return formatter.format(revolutionsPerMinute) + " rpm";
    }
    
    /**
     * @param revolutionsPerMinute
     * @return the angular speed converted to radians/sec
     */
    public static double convertRevolutionsPerMinuteToRadiansPerSecond(double revolutionsPerMinute) {
        // 1 rev = 2PI radians, 1 minute = 60 seconds
        // radians / sec = 2 * PI * rev / 60 = PI * rev / 30
        
        return Math.PI * revolutionsPerMinute / 30;
    }
    
    /**
     * Creates an angular speed from the specified value. 
     * @param revolutionsPerMinute
     * @return the angular speed
     */
    public static AngularSpeed fromRevolutionsPerMinute(double revolutionsPerMinute) {
        return new AngularSpeed(revolutionsPerMinute);
    }
}
