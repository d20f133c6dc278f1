package com.ralrevio.connector.pages.shimano;

import androidx.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

/**
 * ANT Data Page: 02 - Gear shift adjustment Page. 
 * <pre>
 * eg.
 * 0x02 FF 80 FE FE dd dd 96 96
 * </pre>
 * [0] 0x02 = page number
 * [1] Remote switch input
 * [2] FRONT Gear Shift Adj current value
 * <pre>
 * • 0x00 – 0x80
 * • 0x80 – 0xff (neg value = unsigned - 0x80)
 * • Value 0 is normal position
 * <ul>
 * <li>Front derailer > 0 means adjustment for chain size and more play is needed to the right</li> 
 * <li>Front derailer < 0 means less play to  the right is needed</li> 
 * </ul>
 * 0xFF means the system does not have front gear shifting or the system data is invalid
 * </pre>
 * [3] REAR Gear shift Adj current value
 * <pre>
 * • 0x00 – 0x80
 * • 0x80 – 0xff (neg value = unsigned - 0x80);
 * • 0 – normal position
 * <ul>
 * <li>Rear derailer > 0 means adjustment is needed for cog/wheel size inward to right</li>
 * <li>Rear derailer < 0 means adjustment is needed for cog/wheel size outward to left</li>
 * </ul>
 * • 0xFF means the system does not have rear gear shifting or the system data is invalid
 * </pre>
 * [4] FRONT Gear shift Adj max value
 * <pre>  
 * • 0x00 – 0x80
 * • 0x80 – 0xff (neg value = unsigned - 0x80)
 * • 0f means the system does not have front gear shifting
 * </pre>
 * [5] REAR Gear shift Adj max value
 * <pre>
 * • 0x00 – 0x80
 * • 0x80 – 0xff (neg value = unsigned - 0x80)
 * • 0f means the system does not have rear gear shifting
 * </pre>
 * [6] FRONT Gear shift Adj min value
 * <pre>
 * • 0x00 – 0x80
 * • 0x80 – 0xff (neg value = unsigned - 0x80)
 * • 0f means the system does not have front gear shifting
 * </pre>
 * [7] REAR Gear shift adj Min value
 * <pre>
 * • 0x00 – 0x80
 * • 0x80 – 0xff (neg value = unsigned - 0x80)
 * • 0f means the system does not have rear gear shifting
 * </pre>
 */
public class ANTDataPageShimGearShiftAdjustment extends ANTDataPageShim {

	/**
	 * Each field is one byte and each offset follows the previous one: switch 1, front 2, rear 3,
	 * front max 4, rear max 5, front min 6, rear min 7. Changing any size shifts every later
	 * offset.
	 */
	protected static final int SIZE_SWITCH_STATE = 1; 
	protected static final int OFFSET_SWITCH_STATE = 1;
	
	protected static final int SIZE_FRONT_ADJUSTMENT = 1; 
	protected static final int OFFSET_FRONT_ADJUSTMENT = OFFSET_SWITCH_STATE + SIZE_SWITCH_STATE;
	
	protected static final int SIZE_REAR_ADJUSTMENT = 1; 
	protected static final int OFFSET_REAR_ADJUSTMENT = OFFSET_FRONT_ADJUSTMENT + SIZE_FRONT_ADJUSTMENT;
	
	protected static final int SIZE_FRONT_MAX_ADJUSTMENT = 1; 
	protected static final int OFFSET_FRONT_MAX_ADJUSTMENT = OFFSET_REAR_ADJUSTMENT + SIZE_REAR_ADJUSTMENT;
	
	protected static final int SIZE_REAR_MAX_ADJUSTMENT = 1; 
	protected static final int OFFSET_REAR_MAX_ADJUSTMENT = OFFSET_FRONT_MAX_ADJUSTMENT + SIZE_FRONT_MAX_ADJUSTMENT;
	
	protected static final int SIZE_FRONT_MIN_ADJUSTMENT = 1; 
	protected static final int OFFSET_FRONT_MIN_ADJUSTMENT = OFFSET_REAR_MAX_ADJUSTMENT + SIZE_REAR_MAX_ADJUSTMENT;
	
	protected static final int SIZE_REAR_MIN_ADJUSTMENT = 1; 
	protected static final int OFFSET_REAR_MIN_ADJUSTMENT = OFFSET_FRONT_MIN_ADJUSTMENT + SIZE_FRONT_MIN_ADJUSTMENT;
	
	/**
	 * Passed unchanged to each ShimanoAdjustment together with the raw bytes. This class does not
	 * apply it itself.
	 */
	private static final int ADJUSTMENT_VALUE_OFFSET = -127;
	
	private final RemoteSwitchInput mRemoteSwitchInput;
	
	private final ShimanoAdjustment mFrontAdjustment;
	
	private final ShimanoAdjustment mRearAdjustment;
	
	public ANTDataPageShimGearShiftAdjustment(@NonNull byte[] payload) {
		
        // The switch input is kept only for toString.
        mRemoteSwitchInput = new RemoteSwitchInput((int)MessageUtils.numberFromBytes(payload, OFFSET_SWITCH_STATE, SIZE_SWITCH_STATE));

        final int frontAdjustment = (int)MessageUtils.numberFromBytes(payload, OFFSET_FRONT_ADJUSTMENT, SIZE_FRONT_ADJUSTMENT);
        final int rearAdjustment = (int)MessageUtils.numberFromBytes(payload, OFFSET_REAR_ADJUSTMENT, SIZE_REAR_ADJUSTMENT);
        final int frontMaxAdjustment = (int)MessageUtils.numberFromBytes(payload, OFFSET_FRONT_MAX_ADJUSTMENT, SIZE_FRONT_MAX_ADJUSTMENT);
        final int rearMaxAdjustment = (int)MessageUtils.numberFromBytes(payload, OFFSET_REAR_MAX_ADJUSTMENT, SIZE_REAR_MAX_ADJUSTMENT);
        final int frontMinAdjustment = (int)MessageUtils.numberFromBytes(payload, OFFSET_FRONT_MIN_ADJUSTMENT, SIZE_FRONT_MIN_ADJUSTMENT);
        final int rearMinAdjustment = (int)MessageUtils.numberFromBytes(payload, OFFSET_REAR_MIN_ADJUSTMENT, SIZE_REAR_MIN_ADJUSTMENT);
        
        // A current value of 0xff means no front shifting or invalid data. No adjustment is built,
        // and the front min and max bytes are ignored.
        if (0xff == frontAdjustment) {
        	mFrontAdjustment = null;
        } else {
        	// The constructor takes value, min, max in that order, while the page puts max before
        	// min.
        	mFrontAdjustment = new ShimanoAdjustment(frontAdjustment, frontMinAdjustment, frontMaxAdjustment, ADJUSTMENT_VALUE_OFFSET);
        }
        
        // The rear side follows the same 0xff rule, using bytes 3, 5 and 7.
        if (0xff == rearAdjustment) {
        	mRearAdjustment = null;
        } else {
        	mRearAdjustment = new ShimanoAdjustment(rearAdjustment, rearMinAdjustment, rearMaxAdjustment, ADJUSTMENT_VALUE_OFFSET);
        }
	}

	/**
	 * Returns null when byte 2 was 0xff. Check hasFrontAdjustment first.
	 */
	public ShimanoAdjustment getFrontAdjustment() {
		return mFrontAdjustment;
	}
	
	/**
	 * Returns null when byte 3 was 0xff. Check hasRearAdjustment first.
	 */
	public ShimanoAdjustment getRearAdjustment() {
		return mRearAdjustment;
	}

	public boolean hasFrontAdjustment() {
		return mFrontAdjustment != null;
	}
	
	public boolean hasRearAdjustment() {
		return mRearAdjustment != null;
	}

	@Override
    public String toString() {
		StringBuilder toStringBuilder = new StringBuilder("Gear Shifting Adjustment Page:");		
		toStringBuilder.append(" Remote Switch Input=");
	    toStringBuilder.append(mRemoteSwitchInput);
	    
		// Absent adjustments are left out of the text rather than printed as null.
		if (hasFrontAdjustment()) {
	    	toStringBuilder.append(" Front Adjustment=");
	    	toStringBuilder.append(mFrontAdjustment);
	    }
	    
	    if (hasRearAdjustment()) {
	    	toStringBuilder.append(" Rear Adjustment=");
	    	toStringBuilder.append(mRearAdjustment);
	    }

		return toStringBuilder.toString();
    }	
	
	@NonNull
	@Override
	public ANTDataPageShimType getANTDataPageShimType() {
		return ANTDataPageShimType.GEAR_SHIFTING_ADJUSTMENT;
	}

}
