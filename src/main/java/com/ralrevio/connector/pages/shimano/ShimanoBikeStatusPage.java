/*
 * Decodes the Shimano bike status page into the maximum number of front and rear speeds, read from
 * payload bytes 2 and 3, and classifies each with ShiftingFeatureStatus. All fields are final and
 * set in the constructor; the getters only return them.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

public class ShimanoBikeStatusPage extends ShimanoDataPage {

    protected static final int SIZE_FRONT_SPEEDS_MAX = 1;
    /**
     * Byte 1 is not read by this page; the rear maximum follows directly at offset 3.
     */
    protected static final int OFFSET_FRONT_SPEEDS_MAX = 2;

    protected static final int SIZE_REAR_SPEEDS_MAX = 1;
    protected static final int OFFSET_REAR_SPEEDS_MAX = OFFSET_FRONT_SPEEDS_MAX + SIZE_FRONT_SPEEDS_MAX;

    private final ShiftingFeatureStatus frontShiftingStatus;

    private final ShiftingFeatureStatus rearShiftingStatus;

    /**
     * Max number of front and rear speeds.
     */
    private final int maxFrontSpeeds, maxRearSpeeds;

    public ShimanoBikeStatusPage(final byte[] pl) {
        super(pl);

        // Parse the front shifting values
        maxFrontSpeeds = (int) MessageUtils.numberFromBytes(pl, OFFSET_FRONT_SPEEDS_MAX, SIZE_FRONT_SPEEDS_MAX);
        // The raw count is kept even when it is a marker, so a 0x00 byte leaves maxFrontSpeeds at
        // 0 while the status is UNAVAILABLE; check the status before using the count.
        frontShiftingStatus = ShiftingFeatureStatus.fromRawValue(maxFrontSpeeds);

        // Parse out the rear shifting values
        maxRearSpeeds = (int) MessageUtils.numberFromBytes(pl, OFFSET_REAR_SPEEDS_MAX, SIZE_REAR_SPEEDS_MAX);
        rearShiftingStatus = ShiftingFeatureStatus.fromRawValue(maxRearSpeeds);
    }

    public ShiftingFeatureStatus getFrontShiftingStatus() {
        return frontShiftingStatus;
    }

    public int getMaxFrontSpeeds() {
        return maxFrontSpeeds;
    }

    public ShiftingFeatureStatus getRearShiftingStatus() {
        return rearShiftingStatus;
    }

    public int getMaxRearSpeeds() {
        return maxRearSpeeds;
    }

    @Override
    public String toString() {
        return "ShimanoBikeStatusPage [frontShift=" + frontShiftingStatus + ", rearShift=" + rearShiftingStatus +
                ", maxFrontSpd=" + maxFrontSpeeds + ", maxRearSpd=" + maxRearSpeeds + "]";
    }

    @NonNull
    @Override
    public Type getPageType() {
        return Type.BIKE_STATUS;
    }
}
