/*
 * Maps integer codes to pedal sides. fromCode scans the cached values() array and returns null for
 * any code other than 0, 1 or -1, so callers must handle null as well as UNKNOWN.
 */
package com.ralrevio.connector.pages.antplus.bikepower;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum ANTPlusBikePowerComponentType {
	
	RIGHT_PEDAL(0),
	
	LEFT_PEDAL(1),

	UNKNOWN(-1);
	
	private final int mCode;
	
	@NonNull
	private static final ANTPlusBikePowerComponentType[] VALUES = values();

	ANTPlusBikePowerComponentType(int code) {
		mCode = code;
	}

	@Nullable
	public static ANTPlusBikePowerComponentType fromCode(int code) {
		for(ANTPlusBikePowerComponentType val : VALUES) {
			if (val.mCode == code) {
				return val;
			}
		}
		return null;
	}
	
	public int getCode() {
		return mCode;
	}

}
