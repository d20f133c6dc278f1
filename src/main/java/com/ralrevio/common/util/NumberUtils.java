/*
 * Static helpers that snap int or long values to a multiple of a step, rounding down or up, and
 * clamp values into a range.
 */
package com.ralrevio.common.util;

public class NumberUtils {

    public static long roundDownTo(long value, long numTo) {
        // Java's remainder takes the dividend's sign, so this truncates toward zero: (17, 5) gives
        // 15, but (-7, 5) gives -5.
        return value - value % numTo; 
    }
    
    public static int roundDownTo(int value, int numTo) {
        return value - value % numTo; 
    }
    
    public static long roundUpTo(long value, long numTo) {
        long remainder = value % numTo;
        if (remainder > 0) {
            return (value - remainder) + numTo;
        }
        return value;
    }
    
    public static int roundUpTo(int value, int numTo) {
        int remainder = value % numTo;
        if (remainder > 0) {
            return (value - remainder) + numTo;
        }
        return value;
    }
    
    public static int between(int value, int min, int max) {
        if (value > max) value = max;
        // Min is checked last, so min wins when min exceeds max.
        if (value < min) value = min;
        return value;
    }

    public static long between(long value, long min, long max) {
        if (value > max) value = max;
        if (value < min) value = min;
        return value;
    }
}
