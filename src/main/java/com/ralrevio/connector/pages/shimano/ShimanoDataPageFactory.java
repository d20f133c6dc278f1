/*
 * Builds the matching Shimano page subclass from a raw payload by reading its first byte as the
 * page number. Unrecognised numbers are logged and yield null, so callers must handle a null
 * result; an empty payload throws at the first byte read.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

public class ShimanoDataPageFactory {
	private static final Logger log = new Logger("ShimanoDataPageFactory");

	@Nullable
	public static ShimanoDataPage create(@NonNull byte[] pl) {
		// Page numbers are unsigned bytes (e.g. 0x80)
		final int pageNumber = pl[0] & 0xFF;
		final ShimanoDataPage.Type pageType = ShimanoDataPage.Type.fromPageNumber(pageNumber);

		switch (pageType) {
		case ANT_SLAVE_STATUS:
			return new ShimanoAntSlaveStatusPage(pl);
		case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
			return new ShimanoBatteryLevelAndNumberOfSpeedsPage(pl);
		case BIKE_STATUS:
			return new ShimanoBikeStatusPage(pl);
		case GEAR_SHIFTING_ADJUSTMENT:
			return new ShimanoGearShiftingAdjustmentPage(pl);
		case SUSPENSION_STATUS:
			return new ShimanoSuspensionStatusPage(pl);
		case SWITCH_STATUS:
			return new ShimanoSwitchStatusPage(pl);
		case UNKNOWN:
			log.w("create unknown pageNumber", pageNumber);
			break;
		// Reached only if a Type constant is added without a case here, and fails loudly instead
		// of returning null.
		default:
			throw new AssertionError(pageType.name());
		}

		return null;
	}
}
