package com.ralrevio.connector.pages.shimano;

/**
 * A raw current adjustment value of 255 (0xFF) indicates that the adjustment function is
 * not available, in which case the current, minimum and maximum adjustment values are invalid.
 */
public class ShimanoAdjustment {

	public static final int NO_ADJUSTMENT_FUNCTION_VALUE = 0xFF;

	private final boolean mHasAdjustment;
	private final int mCurrentAdjustment;
	private final int mMinimumAdjustment;
	private final int mMaximumAdjustment;

	public ShimanoAdjustment(int current, int min, int max, int offset) {
		// Availability is judged on the raw current value, before the offset is applied.
		mHasAdjustment = NO_ADJUSTMENT_FUNCTION_VALUE != current;
		// The offset shifts all three values even when the function is unavailable. For example,
		// current 3, min 0, max 6 and offset -3 give 0, -3 and 3.
		mCurrentAdjustment = current + offset;
		mMinimumAdjustment = min + offset;
		mMaximumAdjustment = max + offset;		
	}

	public boolean hasAdjustment() {
		return mHasAdjustment;
	}

	public int getCurrentAdjustment() {
		return mCurrentAdjustment;
	}

	public int getMinAdjustment() {
		return mMinimumAdjustment;
	}

	public int getMaxAdjustment() {
		return mMaximumAdjustment;
	}

	@Override
	public String toString() {
		return "ShimanoAdjustment [hasAdj=" + mHasAdjustment + ", curr=" + mCurrentAdjustment + ", min=" + mMinimumAdjustment + ", max=" + mMaximumAdjustment + "]";
	}
	
}
