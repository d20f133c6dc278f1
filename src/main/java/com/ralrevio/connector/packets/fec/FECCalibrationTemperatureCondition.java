/*
 * Maps the two-bit calibration temperature condition code to an enum constant; fromCode scans the
 * constants for the matching code and returns null for codes outside 0 to 3.
 */
package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum FECCalibrationTemperatureCondition {

	NOT_APPLICABLE	(0),
	TOO_LOW			(1),
	OK				(2),
	TOO_HIGH		(3);

	public static final @NonNull FECCalibrationTemperatureCondition VALUES[] = values();
	
	private final int code;

	FECCalibrationTemperatureCondition(final int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	
	
	public static @Nullable FECCalibrationTemperatureCondition fromCode(final int code) {
		for (FECCalibrationTemperatureCondition t : VALUES) {
			if (t.code == code) {
				return t;
			}
		}
		return null;
	}

}
