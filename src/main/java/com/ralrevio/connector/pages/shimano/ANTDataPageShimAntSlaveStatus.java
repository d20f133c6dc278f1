package com.ralrevio.connector.pages.shimano;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

import java.util.EnumSet;
import java.util.Set;

/**
 * ANT Data Page: 
 * 
 * <pre>
 * Data Page Name: ANT Slave Status
 * Data Page Description: Communicates back with the ANT master to indicate what information a ANTslave would like to 
 *   					  stop receiving for power saving purposes
 * </pre>
 * 
 * [1-4]
 * Indicate which gathered data should not be broadcast
 * <pre>
 * • 1 : Battery Indicator
 * • 2 : System Status
 * • 4 : # of units connected to a switch
 * • 16 : Front speeds Current value
 * • 32 : Rear speeds Current value
 * • 64 : Front speeds Max value
 * • 128 : Rear speeds Max Value
 * • 256 : Front adjustments Current value
 * • 512 : Rear adjustments Current value
 * • 1024 : Front adjustments Max value
 * • 2048 : Rear adjustments Max value
 * • 4096 : Front adjustments Min value
 * • 8192 : Rear adjustments Min value
 * • 32768 : Suspension Position
 * • 65536 : Switch Command number (for commands requested by remotes)
 * </pre>
 * [5]
 * Calibration Id: Calibration version of the ANTslave
 * <pre>
 * • bits 0 - 4 are the calibration number
 * • bits 5 - 7 are the Synchro slave number
 * </pre>
 * [6]
 * Software Id: Software version of the antslave
 * <pre>
 * • bits 0 - 4 are the major # (not used for syncros which is always 0)
 * • bits 5 - 7 are the minor # (not used for syncros which is always 0)
 * </pre>
 * [7]
 * Manufacturer Id: set to 255 for indicating Shimano components
 * <pre>
 * • Not currently used - set to 255 by default
 * </pre>
 */
public class ANTDataPageShimAntSlaveStatus extends ANTDataPageShim {

	/**
	 * [1-4]
	 */
    public enum BikeDataType {
    	/**
    	 * Each flag is a single bit in the 32-bit field at bytes 1-4. Bit 3 (0x8) and bit 14
    	 * (0x4000) have no constant.
    	 */
    	BATTERY_INDICATOR(0x0001),
		SYSTEM_STATUS(0x0002),
		NUMBER_OF_UNITS_CONNECTED_TO_A_SWITCH(0x0004),
		FRONT_SPEEDS_CURRENT(0x0010),
		REAR_SPEEDS_CURRENT(0x0020),
		FRONT_SPEEDS_MAX(0x0040),
		REAR_SPEEDS_MAX(0x0080),
		FRONT_ADJUSTMENT_CURRENT(0x0100),
		REAR_ADJUSTMENT_CURRENT(0x0200),
		FRONT_ADJUSTMENT_MAX(0x0400),
		REAR_ADJUSTMENT_MAX(0x0800),
		FRONT_ADJUSTMENT_MIN(0x1000),
		REAR_ADJUSTMENT_MIN(0x2000),
		SUSPENSION_POSITION(0x8000),
		SWITCH_COMMAND_NUMBER(0x10000);

		private final int mFlag;
		
    	BikeDataType(int flag) {
    		mFlag = flag;
    	}

    	public int getFlag() {
			return mFlag;
		}
	}

    /**
     * Holds the types whose bit was cleared in the received field, meaning data the slave asked
     * not to have broadcast.
     */
    @NonNull
    private final Set<BikeDataType> mStaleBikeDataTypes = EnumSet.noneOf(BikeDataType.class);
    
    public ANTDataPageShimAntSlaveStatus(@NonNull byte[] payload) {
    	
        Decoder dec = new Decoder(payload);
        
        dec.uint8(); // [0]
        
    	final long staleBikeDataTypesCode = dec.uint32(); // [1-4]
        
    	// A cleared bit adds the type and a set bit leaves it out. A field of 0xFFFFFFFF gives an
    	// empty set, and 0 gives every type.
    	for (BikeDataType bikeDataType : EnumSet.allOf(BikeDataType.class)) {
			if ((staleBikeDataTypesCode & bikeDataType.getFlag()) == 0) {
				mStaleBikeDataTypes.add(bikeDataType);
			}
		}

        // Bytes 5-7 are read but not kept.
        dec.uint8(); // [5] calibration
        dec.uint8(); // [6] software
        dec.uint8(); // [7] manufacturer
    }

    @Override
	public String toString() {
    	final StringBuilder sb = new StringBuilder();
    	// EnumSet iterates in declaration order, so the listing order is stable.
    	for (BikeDataType staleBikeDataType : mStaleBikeDataTypes) {
			sb.append(staleBikeDataType).append(" ");
		}
    	
    	return "ANTDataPageShimAntSlaveStatus [" + sb.toString() + "]";
	}

	@NonNull
	@Override
	public ANTDataPageShimType getANTDataPageShimType() {
		return ANTDataPageShimType.ANT_SLAVE_STATUS;
	}

    /**
     * Inverse of the constructor: every bit starts set, then the bit of each requested type is
     * cleared. For example, {BATTERY_INDICATOR, SYSTEM_STATUS} gives 0xFFFFFFFC, and an empty set
     * gives 0xFFFFFFFF.
     */
    public static byte[] encodePayload(@NonNull Set<BikeDataType> dataTypes) {

        Encoder enc = new Encoder();
        
    	long flags = 0xFFFFFFFFL;
    	for (BikeDataType bikeDataType : dataTypes) {
    		// The complement of the int flag sign-extends when widened to long. Because flags
    		// starts within 32 bits, the AND still keeps only the low 32 bits.
    		flags &= ~bikeDataType.getFlag();
		}
    	
        enc.uint8(ANTDataPageShimType.ANT_SLAVE_STATUS.getPageNumber()); // [0]
        enc.uint32(flags); // [1-4]
        // Calibration, software and manufacturer bytes are always sent as 0xff.
        enc.uint8(0xff); // [5]
        enc.uint8(0xff); // [6]
        enc.uint8(0xff); // [7]
        
        return enc.toByteArray();
    }

}
