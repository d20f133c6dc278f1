/*
 * Maps the calibration speed condition code to an enum constant; fromCode scans the constants in
 * order and returns null for any code that has no constant, such as 3.
 */
package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum FECCalibrationSpeedCondition {

	NOT_APPLICABLE	(0),
	TOO_LOW			(1),
	OK				(2);
	
	public static final @NonNull FECCalibrationSpeedCondition VALUES[] = values();

	private final int code;

	FECCalibrationSpeedCondition(final int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	

	public static @Nullable FECCalibrationSpeedCondition fromCode(final int code) {
		for (FECCalibrationSpeedCondition t : VALUES) {
			if (t.code == code) {
				return t;
			}
		}
		return null;
	}

}
