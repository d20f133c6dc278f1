package com.ralrevio.connector.pages.antplus.shifting;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.GearSelection;

/**
 * Decodes the shift system status page. Byte 0 is the page number, byte 1 the event count, byte 2
 * is skipped, and bytes 3 to 7 hold gear and count fields.
 */
public class ANTPlusShiftingShiftSystemStatusDataPage extends ANTPlusShiftingDataPage {

    /**
     * Returned by getCurrentGear when the field holds its all-ones value.
     */
    public static final int CURRENT_GEAR_ERROR = -1;
    public static final int GEAR_COUNT_ERROR = 0;

    private final int currentGearRear;
    private final int currentGearFront;
    private final int totalGearsRear;
    private final int totalGearsFront;
    private final int invalidInboardShiftCountRear;
    private final int invalidOutboardShiftCountRear;
    private final int invalidInboardShiftCountFront;
    private final int invalidOutboardShiftCountFront;
    private final int shiftFailureCountRear;
    private final int shiftFailureCountFront;

    private final int eventCount;

    public ANTPlusShiftingShiftSystemStatusDataPage(byte[] pl) {
        super(pl);

        Decoder decoder = new Decoder(pl);

        // Skips the page number byte, which the superclass already reads.
        decoder.uint8();

        eventCount = decoder.uint8();

        // Byte 2 is not decoded. It is read only so that the next field lands on byte 3.
        decoder.uint8();

        // Current Gear Byte
        int currentGearRaw = decoder.uint8();
        // Example: raw 0x43 gives rear = 0x43 & 0x1F = 3 and front = 0x43 >> 5 = 2.
        currentGearRear = MessageUtils.numberFromBits(currentGearRaw, 0b00011111, 0); // bits(0-5)
        currentGearFront = MessageUtils.numberFromBits(currentGearRaw, 0b11100000, 5); // bits(5-8)

        // Total Gears Byte
        int totalGearsRaw = decoder.uint8();
        totalGearsRear = MessageUtils.numberFromBits(totalGearsRaw, 0b00011111, 0); // bits(0-5)
        totalGearsFront = MessageUtils.numberFromBits(totalGearsRaw, 0b11100000, 5); // bits(5-8)

        // Invalid Inboard Shift Count Rear and Invalid Outboard Shift Count Rear
        int invalidShiftCountsByte = decoder.uint8();
        invalidInboardShiftCountRear = MessageUtils.numberFromBits(invalidShiftCountsByte, 0b00001111, 0); // bits(0-4)
        invalidOutboardShiftCountRear = MessageUtils.numberFromBits(invalidShiftCountsByte, 0b11110000, 4); // bits(4-8)

        // Byte 6 is read only to advance the decoder to the failure count byte.
        decoder.uint8();

        // Invalid Inboard Shift Count Front and Invalid Outboard Shift Count Front
        invalidInboardShiftCountFront = MessageUtils.numberFromBits(invalidShiftCountsByte, 0b00001111, 0); // bits(0-4)
        invalidOutboardShiftCountFront = MessageUtils.numberFromBits(invalidShiftCountsByte, 0b11110000, 4); // bits(4-8)

        // Shift Failure Count Rear and Shift Failure Count Front
        int shiftFailureCountsByte = decoder.uint8();
        shiftFailureCountRear = MessageUtils.numberFromBits(shiftFailureCountsByte, 0b00001111, 0); // bits(0-4)
        shiftFailureCountFront = MessageUtils.numberFromBits(shiftFailureCountsByte, 0b11110000, 4); // bits(4-8)
    }

    public int getEventCount() {
        return eventCount;
    }

    /**
     * Returns the current gear (of the appropriate index type) based on the specified safe gear type.
     * <p>
     * NOTE: If the System Reports an Error then {@link #CURRENT_GEAR_ERROR} will be returned.
     *
     * @param gearType The specific gear type to check.
     * @return Int containing the detected gear index or {@link #CURRENT_GEAR_ERROR}.
     */
    public int getCurrentGear(final GearSelection.GearType gearType) {
        // An all-ones field marks an error: 0b111 for the 3-bit front gear and 0b11111 for the
        // 5-bit rear gear. Other values are returned raw.
        switch (gearType) {
            case FRONT:
                return currentGearFront == 0b111 ? CURRENT_GEAR_ERROR : currentGearFront;
            case REAR:
                return currentGearRear == 0b11111 ? CURRENT_GEAR_ERROR : currentGearRear;
            default:
                throw new AssertionError(gearType.name());
        }
    }

    /**
     * Returns the total number of gears (of the appropriate index type) based on the specified safe gear type.
     *
     * @param gearType The specific gear type to check.
     * @return Int containing the number of gear sets.
     */
    public int getTotalNumberOfGears(final GearSelection.GearType gearType) {
        // Returns the raw field value with no error check.
        switch (gearType) {
            case FRONT:
                return totalGearsFront;
            case REAR:
                return totalGearsRear;
            default:
                throw new AssertionError(gearType.name());
        }
    }

    @Override
    public String toString() {
        return "ANTPlusShiftingShiftSystemStatusDataPage{" +
                "mEventCount=" + eventCount +
                ", mCurrentGearRear=" + currentGearRear +
                ", mCurrentGearFront=" + currentGearFront +
                ", mTotalGearsRear=" + totalGearsRear +
                ", mTotalGearsFront=" + totalGearsFront +
                ", mInvalidInboardShiftCountRear=" + invalidInboardShiftCountRear +
                ", mInvalidOutboardShiftCountRear=" + invalidOutboardShiftCountRear +
                ", mInvalidInboardShiftCountFront=" + invalidInboardShiftCountFront +
                ", mInvalidOutboardShiftCountFront=" + invalidOutboardShiftCountFront +
                ", mShiftFailureCountRear=" + shiftFailureCountRear +
                ", mShiftFailureCountFront=" + shiftFailureCountFront +
                '}';
    }

    /**
     * Always SHIFT_SYSTEM_STATUS, whatever the payload's page number.
     */
    @NonNull
    @Override
    public Type getPageType() {
        return Type.SHIFT_SYSTEM_STATUS;
    }
}
