/*
 * Classifies a raw speed count: 0x00 means UNAVAILABLE, 0xFF means NO_FEATURE, and any other
 * value, e.g. 11, means VALID.
 */
package com.ralrevio.connector.pages.shimano;

public enum ShiftingFeatureStatus {
    UNAVAILABLE,
    VALID,
    NO_FEATURE;

    public static ShiftingFeatureStatus fromRawValue(int rawValue) {
        if (0x00 == rawValue) {
            return ShiftingFeatureStatus.UNAVAILABLE;
        }
        else if (0xFF == rawValue) {
            return NO_FEATURE;
        }
        else {
            return VALID;
        }
    }
};
