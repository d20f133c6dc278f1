package com.ralrevio.connector.pages.shimano;

import androidx.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

/**
 * ANT Data Page: Bike Status
 * 
 * <pre>
 * Most the information is not implemented and is reserved for future use.
 * </pre>
 * [1]
 * <pre>
 * • 0 - Not configured
 * • 1 - Configured
 * • 2 - in programming mode
 * • 3 – not used
 * </pre>
 * [2]
 * Front Speeds Max value
 * <pre>
 * • 01-13 1-13 speeds
 * • 89 Power meters
 * <p>
 * • 00 - reserved
 * • 14-88 reserved
 * • 90-254 – reserved
 * • 255 Not valid - Unknown state
 * </pre>
 * [3]
 * Rear Speeds Max value
 * <pre>
 * • 01-13 1-13 speeds
 * • 89 Power meters
 * <p>
 * • 00 - reserved
 * • 14-88 – reserved
 * • 90-254 – reserved
 * • 255 Not valid - Unknown state
 * </pre>
 * [4]
 * Bike Type - reserved
 * <pre>
 * • 0 - Unknown
 * • 1 - Mountain bike
 * • 2 - Road (wide bars)
 * • 3 – Road (narrow bars)
 * • 4 – 254 reserved
 * • 255 – invalid
 * </pre>
 */
public class ANTDataPageShimBikeStatus extends ANTDataPageShim {
	
	@NonNull
	private final ShiftingFeatureStatus mFrontShiftingStatus;

	private final int mMaxFrontSpeeds;
	
	@NonNull
	private final ShiftingFeatureStatus mRearShiftingStatus;

	private final int mMaxRearSpeeds;

	public ANTDataPageShimBikeStatus(@NonNull byte[] payload) {

		// Starts at byte 2, skipping the configuration byte 1. Bytes 2 and 3 are the only ones
		// read, and byte 4 is ignored.
		byte offset = 2;
		mMaxFrontSpeeds = (int)MessageUtils.numberFromBytes(payload, offset ++, 1);
		// The count is kept raw even when the status is not valid, so getMaxFrontSpeeds can return
		// values such as 255. Read it together with its status.
		mFrontShiftingStatus = ShiftingFeatureStatus.fromRawValue(mMaxFrontSpeeds);
		
		mMaxRearSpeeds = (int)MessageUtils.numberFromBytes(payload, offset ++, 1);
		// The rear status and count come from byte 3 under the same rule.
		mRearShiftingStatus = ShiftingFeatureStatus.fromRawValue(mMaxRearSpeeds);
	}

	@NonNull
	public ShiftingFeatureStatus getFrontShiftingStatus() {
		return mFrontShiftingStatus;
	}

	public int getMaxFrontSpeeds() {
		return mMaxFrontSpeeds;
	}

	@NonNull
	public ShiftingFeatureStatus getRearShiftingStatus() {
		return mRearShiftingStatus;
	}

	public int getMaxRearSpeeds() {
		return mMaxRearSpeeds;
	}

	@Override
	public String toString() {
		return "ANTDataPageShimBikeStatus [frontShift=" + mFrontShiftingStatus + " rearShift=" + mRearShiftingStatus + 
				" maxFrontSpd=" + mMaxFrontSpeeds + " maxRearSpd=" + mMaxRearSpeeds + "]";
	}

	@NonNull
	@Override
	public ANTDataPageShimType getANTDataPageShimType() {
		return ANTDataPageShimType.BIKE_STATUS;
	}
	
}
