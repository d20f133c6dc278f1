/*
 * Decodes one fixed-layout payload into a remote-switch input and optional front and rear
 * adjustments, all in the constructor, so every getter returns state fixed at construction. Each
 * field is a single byte at offsets 1 through 7. A current-adjustment byte of 0xFF leaves that
 * side null, and the has methods and toString check for that before use.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

public class ShimanoGearShiftingAdjustmentPage extends ShimanoDataPage {
    /**
     * Every field is one byte, and the offsets 1 to 7 follow one another; byte 0 is not read by
     * this class.
     */
    protected static final int SIZE_SWITCH_STATE = 1;
    protected static final int OFFSET_SWITCH_STATE = 1;

    protected static final int SIZE_FRONT_ADJUSTMENT = 1;
    protected static final int OFFSET_FRONT_ADJUSTMENT = 2;

    protected static final int SIZE_REAR_ADJUSTMENT = 1;
    protected static final int OFFSET_REAR_ADJUSTMENT = 3;

    protected static final int SIZE_FRONT_MAX_ADJUSTMENT = 1;
    protected static final int OFFSET_FRONT_MAX_ADJUSTMENT = 4;

    protected static final int SIZE_REAR_MAX_ADJUSTMENT = 1;
    protected static final int OFFSET_REAR_MAX_ADJUSTMENT = 5;

    protected static final int SIZE_FRONT_MIN_ADJUSTMENT = 1;
    protected static final int OFFSET_FRONT_MIN_ADJUSTMENT = 6;

    protected static final int SIZE_REAR_MIN_ADJUSTMENT = 1;
    protected static final int OFFSET_REAR_MIN_ADJUSTMENT = 7;

    private final RemoteSwitchInput remoteSwitchInput;

    /**
     * Null when the front current-adjustment byte was 0xFF, so callers should test
     * hasFrontAdjustment before calling getFrontAdjustment.
     */
    private final ShimanoAdjustment frontAdjustment;

    /**
     * Null under the same rule as frontAdjustment, using the rear current-adjustment byte at
     * offset 3.
     */
    private final ShimanoAdjustment rearAdjustment;

    public ShimanoGearShiftingAdjustmentPage(byte[] antDataMessagePayload) {
        super(antDataMessagePayload);

        remoteSwitchInput = new RemoteSwitchInput((int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_SWITCH_STATE, SIZE_SWITCH_STATE));

        // All six raw bytes are read before the absence checks, so the min and max bytes of an
        // absent side are read but not kept.
        int frontAdjustmentRaw      = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_FRONT_ADJUSTMENT, SIZE_FRONT_ADJUSTMENT);
        int rearAdjustmentRaw       = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_REAR_ADJUSTMENT, SIZE_REAR_ADJUSTMENT);
        int frontMaxAdjustmentRaw   = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_FRONT_MAX_ADJUSTMENT, SIZE_FRONT_MAX_ADJUSTMENT);
        int rearMaxAdjustmentRaw    = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_REAR_MAX_ADJUSTMENT, SIZE_REAR_MAX_ADJUSTMENT);
        int frontMinAdjustmentRaw   = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_FRONT_MIN_ADJUSTMENT, SIZE_FRONT_MIN_ADJUSTMENT);
        int rearMinAdjustmentRaw    = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_REAR_MIN_ADJUSTMENT, SIZE_REAR_MIN_ADJUSTMENT);

        // Only the current-adjustment byte decides absence; the min and max bytes are not checked.
        // For example, front 0x05 with front max 0xFF still builds an adjustment, while front 0xFF
        // gives null whatever min and max hold.
        if (0xFF == frontAdjustmentRaw) {
            frontAdjustment = null;
        } else {
            frontAdjustment = new ShimanoAdjustment(frontAdjustmentRaw, frontMinAdjustmentRaw, frontMaxAdjustmentRaw, -127);
        }

        if (0xFF == rearAdjustmentRaw) {
            rearAdjustment = null;
        } else {
            rearAdjustment = new ShimanoAdjustment(rearAdjustmentRaw, rearMinAdjustmentRaw, rearMaxAdjustmentRaw, -127);
        }
    }

    /**
     * May return null; see hasFrontAdjustment.
     */
    public ShimanoAdjustment getFrontAdjustment() {
        return frontAdjustment;
    }

    /**
     * May return null; see hasRearAdjustment.
     */
    public ShimanoAdjustment getRearAdjustment() {
        return rearAdjustment;
    }

    public boolean hasFrontAdjustment() {
        return null != frontAdjustment;
    }

    public boolean hasRearAdjustment() {
        return null != rearAdjustment;
    }

    @Override
    public String toString() {
        // Absent sides are left out of the text entirely, rather than printed as null.
        StringBuilder sb = new StringBuilder("Gear Shifting Adjustment Page:");
        sb.append(" Remote Switch Input=");
        sb.append(remoteSwitchInput);
        if (hasFrontAdjustment()) {
            sb.append(" Front Adjustment=");
            sb.append(frontAdjustment);
        }
        if (hasRearAdjustment()) {
            sb.append(" Rear Adjustment=");
            sb.append(rearAdjustment);
        }
        return sb.toString();
    }

    @Override
    @NonNull
    public Type getPageType() {
        return Type.GEAR_SHIFTING_ADJUSTMENT;
    }
}
