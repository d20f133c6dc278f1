package com.ralrevio.connector.pages.antplus.shifting;

import androidx.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GearSelection;

/**
 * ANT Data Page - Shift System Status
 * 
 * Notes: The information in this data page is received when a state change occurs. Examples of 
 * state changes include when the number of gears sensed or the current gear has somehow changed.
 *
 * <p>
 * NOTE: ANT device broadcast gear INDICES. i.e on an 8 speed cassette the gear indices are {0,1,2,3,4,5,6,7} whereas
 * the brands describe the same gears as: {1,2,3,4,5,6,7,8}
 */
public class ANTDataPageShiftingSystemStatus extends ANTDataPageShifting {

    /**
     * One decoder per thread, reset onto each payload, so pages parsed on different threads never
     * share a read position.
     */
    @NonNull
    private final static ThreadLocal<Decoder> DECODERS = new ThreadLocal<Decoder>() {

        @Override
        protected Decoder initialValue() {
            return new Decoder(new byte[0]);
        }
    };

    public static final int GEAR_COUNT_ERROR = 0;

    public static final int CURRENT_GEAR_ERROR = -1;

    /**
     * All five rear bits set is the rear field's error value. getCurrentGear maps it to
     * CURRENT_GEAR_ERROR.
     */
    private static final int CURRENT_GEAR_ERROR_REAR = 0b11111;

    /**
     * All three front bits set is the front field's error value.
     */
    private static final int CURRENT_GEAR_ERROR_FRONT = 0b111;

    private final int mCurrentGearRear;

    private final int mCurrentGearFront;

    private final int mTotalGearsRear;

    private final int mTotalGearsFront;

    public ANTDataPageShiftingSystemStatus(@NonNull ANTDataPageShiftingType pageType, @NonNull byte[] payload) {
        super(pageType);

        Decoder decoder = DECODERS.get();
        assert (decoder != null);
        decoder.reset(payload);
        // The first three bytes are read only to move the decoder to byte 3. Removing any of them
        // shifts every field that follows.
        decoder.uint8(); // page type
        decoder.uint8(); // battery status + operating time count
        decoder.uint8(); // operating time count
        {
            // current gear
            int b8 = decoder.uint8();
            // Values are zero-based gear indices. For example, byte 0x43 splits into rear 3 and
            // front 2.
            mCurrentGearRear = MessageUtils.numberFromBits(b8, 0b00011111, 0); // rear is always bits 0..4
            mCurrentGearFront = MessageUtils.numberFromBits(b8, 0b11100000, 5); // front is always bits 5..7
        }
        {
            // number of gears
            int b8 = decoder.uint8();
            // Byte 4 is split the same way. The counts are returned raw, with no error mapping.
            mTotalGearsRear = MessageUtils.numberFromBits(b8, 0b00011111, 0);
            mTotalGearsFront = MessageUtils.numberFromBits(b8, 0b11100000, 5);
        }
    }


    /**
     * @param gearType
     * @return the current gear number 0..X or {@link #CURRENT_GEAR_ERROR}
     */
    public int getCurrentGear(@NonNull GearSelection.GearType gearType) {
        switch (gearType) {
            case FRONT:
                return (mCurrentGearFront != CURRENT_GEAR_ERROR_FRONT) ? mCurrentGearFront : CURRENT_GEAR_ERROR;
            case REAR:
                return (mCurrentGearRear != CURRENT_GEAR_ERROR_REAR) ? mCurrentGearRear : CURRENT_GEAR_ERROR;
            default:
                Logger.assert_(gearType);
                return CURRENT_GEAR_ERROR;
        }
    }

    /**
     * @param gearType
     * @return the number of gears
     */
    public int getTotalNumberOfGears(@NonNull GearSelection.GearType gearType) {
        switch (gearType) {
            case FRONT:
                return mTotalGearsFront;
            case REAR:
                return mTotalGearsRear;
            default:
                Logger.assert_(gearType);
                return GEAR_COUNT_ERROR;
        }
    }

    @Override
    @NonNull
    public ANTDataPageShiftingType getPageType() {
        // Always reports SHIFT_SYSTEM_STATUS, whatever type was passed to the constructor.
        return ANTDataPageShiftingType.SHIFT_SYSTEM_STATUS;
    }
}
