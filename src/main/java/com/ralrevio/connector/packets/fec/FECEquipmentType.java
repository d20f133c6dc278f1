/*
 * Maps equipment type codes from general data pages to enum constants; the codes are 16 and 19 to
 * 25, so a code such as 17 matches no constant.
 */
package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Bicycle Trainer == TRAINER
 */
public enum FECEquipmentType {

    GENERAL				(16),
    TREADMILL			(19),
    ELLIPTICAL			(20),
    STATIONARY_BIKE		(21),
    ROWER				(22),
    CLIMBER				(23),
    NORDIC_SKIER		(24),
    TRAINER				(25);
    
	public static final @NonNull FECEquipmentType VALUES[] = values();

	private final int code;

	FECEquipmentType(final int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public boolean isTrainer() {
		return this == TRAINER;
	}
	
	/**
	 * Returns null for an unmatched code; FECGeneralDataPacket turns that null into a decoding
	 * error.
	 */
	public static @Nullable FECEquipmentType fromCode(final int code) {
        for (FECEquipmentType t : VALUES) {
            if (t.code == code) {
                return t;
            }
        }
        return null;
	}

    /**
     * Uses the same scan as the one-argument form but returns the caller's default instead of
     * null, so the result is never null as long as def isn't.
     */
    @NonNull
    public static FECEquipmentType fromCode(int code, @NonNull FECEquipmentType def) {
        for (FECEquipmentType t : VALUES) {
            if (t.code == code) {
                return t;
            }
        }
        return def;
    }
	
}
