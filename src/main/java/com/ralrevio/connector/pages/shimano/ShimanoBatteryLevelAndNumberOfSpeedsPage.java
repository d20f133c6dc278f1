package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.connector.capabilities.GearSelection;

/**
 * Page layout: byte 0 is the page number, then one byte each for switch state (1), front speeds
 * (2), rear speeds (3), battery (4) and system status (5). The offsets chain, so changing one size
 * moves every later field.
 */
public class ShimanoBatteryLevelAndNumberOfSpeedsPage extends ShimanoDataPage {

    protected static final int SIZE_SWITCH_STATE = 1;
    protected static final int OFFSET_SWITCH_STATE = 1;

    protected static final int SIZE_FRONT_SPEEDS = 1;
    protected static final int OFFSET_FRONT_SPEEDS = OFFSET_SWITCH_STATE + SIZE_SWITCH_STATE;

    protected static final int SIZE_REAR_SPEEDS = 1;
    protected static final int OFFSET_REAR_SPEEDS = OFFSET_FRONT_SPEEDS + SIZE_FRONT_SPEEDS;

    protected static final int SIZE_BATTERY_LEVEL = 1;
    protected static final int OFFSET_BATTERY_LEVEL = OFFSET_REAR_SPEEDS + SIZE_REAR_SPEEDS;

    protected static final int SIZE_SYSTEM_STATUS = 1;
    protected static final int OFFSET_SYSTEM_STATUS = OFFSET_BATTERY_LEVEL + SIZE_BATTERY_LEVEL;

    /**
     * Representation of the Switch State Bitmask.
     */
    private final RemoteSwitchInput switchInput;

    /**
     * Friendly accessor for potentially unavailable or unsupported shifting data.
     */
    private final ShiftingFeatureStatus frontShiftingStatus;

    private final ShiftingFeatureStatus rearShiftingStatus;

    /**
     * Number of front and rear speeds.
     */
    private final int frontSpeeds, rearSpeeds;

    /**
     * Remaining battery capacity: 0 to 100 [%]
     */
    private final int batteryLevelPercent;

    /**
     * Current system status.
     */
    private final SystemStatus systemStatus;
    /**
     * Any unmatched raw value becomes INVALID, and so does 0xFF itself.
     */
    public enum SystemStatus {
        NORMAL(0x0),
        ADJUSTING(0x1),
        RESETTING(0x2),
        INVALID(0xFF);

        private static final SystemStatus[] allValues = values();

        private final int rawValue;

        private SystemStatus(final int rawValue) {
            this.rawValue = rawValue;
        }

        private boolean matchesRawValue(int rawValue) {
            return rawValue == this.rawValue;
        }

        public static SystemStatus fromRawValue(int rawValue) {
            SystemStatus value = INVALID;

            for (SystemStatus item : allValues) {
                if (item.matchesRawValue(rawValue)) {
                    value = item;
                    break;
                }
            }
            return value;
        }

        public int getRawValue() {
            return rawValue;
        }
    }

    public ShimanoBatteryLevelAndNumberOfSpeedsPage(final byte[] pl) {
        super(pl);

        // Parse the remote input value.
        switchInput = new RemoteSwitchInput((int) MessageUtils.numberFromBytes(pl, OFFSET_SWITCH_STATE, SIZE_SWITCH_STATE));

        // Parse the front shifting values
        frontSpeeds = (int) MessageUtils.numberFromBytes(pl, OFFSET_FRONT_SPEEDS, SIZE_FRONT_SPEEDS);
        // The raw count is kept even when the status is not VALID. Check the status before using
        // frontSpeeds.
        frontShiftingStatus = ShiftingFeatureStatus.fromRawValue(frontSpeeds);

        // Parse out the rear shifting values
        rearSpeeds = (int) MessageUtils.numberFromBytes(pl, OFFSET_REAR_SPEEDS, SIZE_REAR_SPEEDS);
        rearShiftingStatus = ShiftingFeatureStatus.fromRawValue(rearSpeeds);

        // Calculate battery level
        batteryLevelPercent = parseBatteryLevel(pl);

        // Parse out the system status
        final int status = (int) MessageUtils.numberFromBytes(pl, OFFSET_SYSTEM_STATUS, SIZE_SYSTEM_STATUS);
        systemStatus = SystemStatus.fromRawValue(status);
    }

    /**
     * Method that returns the <u>raw</u> gear index for the specified gear type.
     * <p>
     * NOTE: Returns -1 if the shifting status of the specified gear type is not valid.
     *
     * @param gearType GearType that specifies which gear configuration you wish to retrieve.
     * @return The current index of the selected gear, or -1.
     */
    public int getGearIndex(final GearSelection.GearType gearType) {
        // The wire value is 1-based, so a raw 2 gives index 1. 0x00 and 0xFF give -1.
        switch(gearType) {
            case FRONT:
                return frontShiftingStatus == ShiftingFeatureStatus.VALID ? frontSpeeds - 1 : -1;
            case REAR:
                return rearShiftingStatus == ShiftingFeatureStatus.VALID ? rearSpeeds - 1 : -1;
            default:
                throw new AssertionError(gearType.name());
        }
    }

    /**
     * Internal parser for battery data
     * @param pl Encoded payload from the sensor radio.
     */
    private static int parseBatteryLevel(final byte[] pl) {
        // Out-of-range values become 0, so 0 can mean either an empty battery or bad data.
        int batteryLevel = (int) MessageUtils.numberFromBytes(pl, OFFSET_BATTERY_LEVEL, SIZE_BATTERY_LEVEL);

        // Sanity check battery 100%
        if (batteryLevel < 0 || batteryLevel > 100) {
            batteryLevel = 0;   // Out of range, so assume 0%
        }

        return batteryLevel;
    }

    /**
     * Returns the 0 - 100 integer value that represents the battery capacity of the sensor.
     *
     * @return The integer battery level if available, 0 otherwise.
     */
    public int getBatteryLevelPercent() {
        return batteryLevelPercent;
    }

    @Override
    public String toString() {
        return "ShimanoBatteryLevelAndNumberOfSpeedsPage [sys=" + systemStatus + ", frontShift=" + frontShiftingStatus + ", rearShift=" + rearShiftingStatus + ", frontSpd=" + frontSpeeds
                + ", rearSpd=" + rearSpeeds + ", switchIn=" + switchInput + ", batt=" + batteryLevelPercent + "]";
    }

    @NonNull
    @Override
    public Type getPageType() {
        return Type.BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS;
    }
}
