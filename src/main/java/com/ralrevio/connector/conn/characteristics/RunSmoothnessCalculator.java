/*
 * Holds two static pure functions with no state. calculateSmoothness maps a jerk vector and a
 * speed to a percent, and colorForSmoothness turns that percent into a three-level color using
 * GOOD_MIN and AVERAGE_MIN. The constants are package-visible, so callers can use the same limits.
 */
package com.ralrevio.connector.conn.characteristics;

/**
 * Turns a runner's motion sample into a smoothness percent and a color, for MAM_Helper.
 * <p>
 * The motion powers are the jerk the sensor accumulated per step along X, Y and Z (device units).
 * The less jerk a step costs for the speed it carries, the smoother the running:
 * {@code smoothness = 100 / (1 + |J| / (speed * JERK_PER_MPS_AT_HALF))}, with |J| the length of the
 * (X, Y, Z) jerk vector. For example 3000 units of jerk at 3 m/s gives 50%, 1000 at 3 m/s gives 75%.
 * A sample with no motion (a power below zero or all zero) or no forward speed gives 0, which
 * MAM_Helper does not publish.
 */
final class RunSmoothnessCalculator {

    /**
     * Jerk per step, per m/s of speed, that scores 50%.
     */
    static final double JERK_PER_MPS_AT_HALF = 1000;

    /**
     * From this percent up the color is good (2); from AVERAGE_MIN up it is average (1); below,
     * bad (0).
     */
    static final double GOOD_MIN = 70;

    /**
     * Lower bound of average. Together with GOOD_MIN, the color ranges are [70, 100) for good,
     * [40, 70) for average, and below 40 for bad.
     */
    static final double AVERAGE_MIN = 40;

    private RunSmoothnessCalculator() {
    }

    /**
     * @return the smoothness in percent, above 0 and below 100, or 0 when the sample has no
     *         motion or no speed
     */
    static double calculateSmoothness(double jerkX, double jerkY, double jerkZ, double speedMps) {
        // Rejects bad input before any division, so speedMps is always positive in the formula.
        // NaN inputs pass these tests and give NaN.
        if (jerkX < 0 || jerkY < 0 || jerkZ < 0 || speedMps <= 0) {
            return 0;
        }
        // Euclidean length: (1000, 2000, 2000) gives sqrt(9,000,000) = 3000.
        final double jerk = Math.sqrt(jerkX * jerkX + jerkY * jerkY + jerkZ * jerkZ);
        // An all-zero jerk means no motion and returns 0, where the formula would give 100.
        if (jerk == 0) {
            return 0;
        }
        // For 1500 at 3 m/s, 1500 / 3000 = 0.5, so the result is 100 / 1.5 ≈ 66.7. The result
        // rises toward 100 as jerk shrinks or speed grows, and never reaches 0 or 100.
        return 100 / (1 + jerk / (speedMps * JERK_PER_MPS_AT_HALF));
    }

    /**
     * @return 0 = bad, 1 = average, 2 = good
     */
    static int colorForSmoothness(double smoothnessPercent) {
        // Limits are inclusive: exactly 70 is good and exactly 40 is average. 66.7 gives 1, and
        // the 0 returned for no motion gives bad.
        if (smoothnessPercent >= GOOD_MIN) {
            return 2;
        } else if (smoothnessPercent >= AVERAGE_MIN) {
            return 1;
        } else {
            return 0;
        }
    }
}
