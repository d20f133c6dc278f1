/*
 * Decodes and encodes the Shimano page that lists which bike data fields are available. Its layout
 * is a page number byte, a 32-bit flag word and three reserved bytes. A field counts as present
 * when its flag bit is cleared, so the constructor collects types whose bit is 0 into dataTypes,
 * and encodePayload clears the bit of each requested type in an all-ones word.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

import java.util.EnumSet;
import java.util.Set;

public class ShimanoAntSlaveStatusPage extends ShimanoDataPage {

    /**
     * Map of byte data position based on constants found in the Shimano Specification.
     * <p>
     * Constants are used to inform the developer what fields are available or unavailable.
     */
    public enum BikeDataType {
        BATTERY_INDICATOR(0x1),
        SYSTEM_STATUS(0x2),
        NUMBER_OF_UNITS_CONNECTED_TO_A_SWITCH(0x4),
        FRONT_SPEEDS_CURRENT(0x10),
        REAR_SPEEDS_CURRENT(0x20),
        FRONT_SPEEDS_MAX(0x40),
        REAR_SPEEDS_MAX(0x80),
        FRONT_ADJUSTMENT_CURRENT(0x100),
        REAR_ADJUSTMENT_CURRENT(0x200),
        FRONT_ADJUSTMENT_MAX(0x400),
        REAR_ADJUSTMENT_MAX(0x800),
        FRONT_ADJUSTMENT_MIN(0x1000),
        REAR_ADJUSTMENT_MIN(0x2000),
        SUSPENSION_POSITION(0x8000),
        SWITCH_COMMAND_NUMBER(0x10000);
        
        private final int flag;
        
        private BikeDataType(int flag) {
            this.flag = flag;
        }
        
        public int getFlag() {
            return flag;
        }
    }
    
    /**
     * Filled only by the constructor; EnumSet keeps declaration order, which toString follows.
     */
    @NonNull
    private final Set<BikeDataType> dataTypes = EnumSet.noneOf(BikeDataType.class);
    
    public ShimanoAntSlaveStatusPage(@NonNull byte[] pl) {
        super(pl);

        Decoder decoder = new Decoder(pl);

        // Skips the page number byte; the page kind comes from getPageType instead.
        decoder.uint8();
        
        // Bike data flags
        long bikeDataFlags = decoder.uint32();
        
        // A type is added when its bit is 0, e.g. flags 0xFFFFFFFE add only BATTERY_INDICATOR.
        for (BikeDataType bdt : EnumSet.allOf(BikeDataType.class)) {
            if ((bikeDataFlags & bdt.getFlag()) == 0) {
                dataTypes.add(bdt);
            }
        }
        
        // Reserved bytes
        decoder.uint8();
        decoder.uint8();
        decoder.uint8();
    }
    
    @NonNull
    protected static final ShimanoDataPage.Type MY_TYPE = ShimanoDataPage.Type.ANT_SLAVE_STATUS;
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (BikeDataType bdt : dataTypes) {
            sb.append(bdt).append(" ");
        }
        return "ShimanoAntSlaveStatusPage [" + sb.toString() + "]";
    }
    
    @NonNull
    @Override
    public ShimanoDataPage.Type getPageType() {
        return MY_TYPE;
    }
    
    public static byte[] encodePayload(@NonNull Set<BikeDataType> dataTypes) {
        Encoder encoder = new Encoder();
        
        // Starts with all 32 bits set so types that were not requested stay marked absent;
        // requesting BATTERY_INDICATOR and SYSTEM_STATUS leaves 0xFFFFFFFC.
        long dataBits = 0xFFFFFFFFL;
        for (BikeDataType bdt : dataTypes) {
            int flag = bdt.getFlag();
            dataBits &= ~flag;
        }
        
        encoder.uint8(MY_TYPE.getPageNumber());
        encoder.uint32(dataBits);
        // Reserved bytes are filled with 0xFF, matching the three bytes the constructor skips.
        encoder.uint8(0xFF);
        encoder.uint8(0xFF);
        encoder.uint8(0xFF);
        
        return encoder.toByteArray();
    }

}
