/*
 * Names the four target power outcomes, codes 0 to 3. Lookup by numeric code returns null, or a
 * given default, when no constant matches.
 */
package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum FECTargetPowerLimits {

    AT_TARGET_POWER(0), 
	TOO_LOW (1), 
	TOO_HIGH (2), 
	UNDETERMINED (3);
	
    /**
     * Cached once, so fromCode scans the same array instead of calling values() each time.
     */
    @NonNull
    public static final FECTargetPowerLimits[] VALUES = FECTargetPowerLimits.values();

    private final int code;

    FECTargetPowerLimits(int code) {
        this.code = code;
    }
    
    public int getCode() {
		return code;
	}

    /**
     * Never null: a code with no constant, such as 4, returns def.
     */
    @NonNull
    public static FECTargetPowerLimits fromCode(int code, @NonNull FECTargetPowerLimits def) {
        FECTargetPowerLimits value = fromCode(code);
        return (value != null) ? value : def;
    }

    /**
     * Returns the first constant whose code equals the argument, and null otherwise.
     */
    @Nullable
    public static FECTargetPowerLimits fromCode(int code) {
        for (FECTargetPowerLimits value : VALUES) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
