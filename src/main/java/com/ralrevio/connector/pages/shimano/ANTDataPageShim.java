package com.ralrevio.connector.pages.shimano;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.pages.ANTDataPage;

/**
 * ANT data page:
 * 
 * <pre>
 * 00 - Battery Level and Number of Speeds - see {@link ANTDataPageShimBattSpeeds}
 * 02 - Gear Shifting Adjustment Page - see {@link ANTDataPageShimGearShiftAdjustment}
 * 03 - Suspension Status / lockout - see {@link ANTDataPageShimSuspensionStatus}
 * 04 - Switch Status - see {@link ANTDataPageShimSwitchStatus}
 * 11 - Bike Status - see {@link ANTDataPageShimBikeStatus}
 * 80 - ANT Slave Status - see {@link ANTDataPageShimAntSlaveStatus}
 * </pre>
 *
 */
public abstract class ANTDataPageShim extends ANTDataPage {
	
    @NonNull
    private final static Logger L = new Logger("ANTDataPageShim");
    
	/**
     * Data Page Name: Battery Level and Number of Speeds, Gear Shifting Adjustment, Switch Status, 
     *                       	Suspension Status, ANTslave Status, Bike Status
     */
    public enum ANTDataPageShimType {
    	BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS(0x00),
		GEAR_SHIFTING_ADJUSTMENT(0x02),
		SUSPENSION_STATUS(0x03),
		SWITCH_STATUS(0x04),
    	BIKE_STATUS(0x11),
		ANT_SLAVE_STATUS(0x80),
		/**
		 * 0xffff cannot come from a single payload byte, so only unmatched page numbers reach
		 * UNKNOWN.
		 */
		UNKNOWN(0xffff);

    	@NonNull
		private static final ANTDataPageShimType[] VALUES = values();
		
		private final int mPageNumber;
		
		ANTDataPageShimType(int pageNumber) {
			mPageNumber = pageNumber;
		}
		
        private boolean equals(int pageNumber) {
        	return (pageNumber == mPageNumber);
        }
        
		@NonNull
		public static ANTDataPageShimType fromPageNumber(int pageNumber) {
            for (ANTDataPageShimType value : VALUES) {
                if (value.equals(pageNumber)) {
                    return value;
                }
            }
            return UNKNOWN;
		}

		public int getPageNumber() {
			return mPageNumber;
		}
    }

    protected ANTDataPageShim() {
    }

    /**
     * Each subclass returns its own fixed type, independent of the page number byte.
     */
    @NonNull
    public abstract ANTDataPageShimType getANTDataPageShimType();

	/**
     * @param payload ANT 8 byte payload
     * @return subclass or null 
     */
    @Nullable
    public static ANTDataPageShim create(@NonNull byte[] payload) {

    	// The payload must hold at least one byte. The chosen subclass reads further bytes at
    	// fixed offsets, up to byte 7. An unlisted page number returns null.
    	final int pageNumber = payload[0] & 0xff;
		final ANTDataPageShimType pageType = ANTDataPageShimType.fromPageNumber(pageNumber);
		
		switch (pageType) {
		case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
			return new ANTDataPageShimBattSpeeds(payload);
		case GEAR_SHIFTING_ADJUSTMENT:
			return new ANTDataPageShimGearShiftAdjustment(payload);
		case BIKE_STATUS:
			return new ANTDataPageShimBikeStatus(payload);
		case ANT_SLAVE_STATUS:
			return new ANTDataPageShimAntSlaveStatus(payload);
		case SUSPENSION_STATUS:
			return new ANTDataPageShimSuspensionStatus(payload);
		case SWITCH_STATUS:
			return new ANTDataPageShimSwitchStatus(payload);
		case UNKNOWN:
			L.w("create unknown pageNumber", pageNumber);
			return null;
		// Only a constant added to ANTDataPageShimType without a case here lands here. It is
		// flagged and null is returned.
		default:
			Logger.assert_(pageType);
			return null;
		}
    }

}
