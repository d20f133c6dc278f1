package com.ralrevio.common.util;

/**
 *  Utility to round off whole numbers to a specific precision.
 */
public class NumberRounder {

    /**
     * Round down x to the nearest multiple of 'precision' by dropping the remainder
     */
    public static long roundDownTo(final long x, final long precision) {
        // For example, roundDownTo(1234, 100) gives 1234 - 34 = 1200. A precision of zero throws
        // ArithmeticException.
        return x - (x % precision);  
    }
    
    /**
     * Truncating division gives the same result as the long version for non-negative x: 1234 / 100
     * * 100 = 1200.
     */
    public static int roundDownTo(final int x, final int precision) {
        return ((x / precision) * precision);
    }
    

    /**
     * Round up x to the nearest multiple of 'precision' by increasing to the next multiple of 'precision' if there is a remainder
     */
    public static long roundUpTo(final long x, final long precision) {
        long remainder = x % precision;
        if (remainder > 0) {
            // For example, 1234 with precision 100 has remainder 34 and becomes 1234 - 34 + 100 =
            // 1300. Exact multiples are returned unchanged.
            return x - remainder + precision;  
        } else { 
            return x;
        }
    }
    
    public static int roundUpTo(final int x, final int precision) {
        int remainder = x % precision;
        if (remainder > 0) {
            return x - remainder + precision;  
        } else { 
            return x;
        }
    }
}
