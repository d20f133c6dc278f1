// Stand-in for the ANT client library enum of the same name: the high priority search timeout, in
// ANT's units of 2.5 seconds (255 searches without end).
package com.dsi.ant.message;

public enum HighPrioritySearchTimeout {
    DISABLED(0),
    FIVE_SECONDS(2),
    TEN_SECONDS(4),
    TWENTY_FIVE_SECONDS(10),
    INFINITE(255);

    private final int rawValue;

    HighPrioritySearchTimeout(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }
}
