package com.ralrevio.connector.pages.shimano;

/**
 * Classifies a raw number-of-speeds value: 0 means UNAVAILABLE, 255 means NO_FEATURE, and any
 * other int, including negatives or values above 255, counts as VALID.
 */
public enum ShiftingFeatureStatus {

	UNAVAILABLE, VALID, NO_FEATURE;
	
	private static final int RAW_NUMBER_OF_SPEEDS_UNAVAILABLE = 0;
	private static final int RAW_NO_GEAR_SHIFTING_FEATURE = 255;
	
	public static ShiftingFeatureStatus fromRawValue(int rawValue) {
		final ShiftingFeatureStatus status;
		if (RAW_NUMBER_OF_SPEEDS_UNAVAILABLE == rawValue) {
			status = UNAVAILABLE;
		} else if (RAW_NO_GEAR_SHIFTING_FEATURE == rawValue) {
			status =  NO_FEATURE;
		} else {
			status = VALID;
		}
		return status;
	}
		
}
