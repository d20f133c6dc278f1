// Stand-in for the ANT client library enum of the same name: the low priority search timeout, in
// ANT's units of 2.5 seconds.
package com.dsi.ant.message;

public enum LowPrioritySearchTimeout {
    DISABLED(0),
    TWO_AND_A_HALF_SECONDS(1),
    FIVE_SECONDS(2),
    SEVEN_AND_A_HALF_SECONDS(3),
    TEN_SECONDS(4),
    TWELVE_AND_A_HALF_SECONDS(5),
    FIFTEEN_SECONDS(6),
    SEVENTEEN_AND_A_HALF_SECONDS(7),
    TWENTY_SECONDS(8),
    TWENTY_TWO_AND_A_HALF_SECONDS(9),
    TWENTY_FIVE_SECONDS(10);

    public static final int MILLISECONDS_PER_UNIT = 2500;

    private final int rawValue;

    LowPrioritySearchTimeout(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }

    public int getTimeoutMs() {
        return rawValue * MILLISECONDS_PER_UNIT;
    }

    /** The longest timeout not above {@code milliseconds}. */
    public static LowPrioritySearchTimeout create(int milliseconds) {
        LowPrioritySearchTimeout result = DISABLED;
        for (LowPrioritySearchTimeout timeout : values()) {
            if (timeout.getTimeoutMs() <= milliseconds) {
                result = timeout;
            }
        }
        return result;
    }
}
