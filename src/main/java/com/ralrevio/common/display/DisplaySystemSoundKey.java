/*
 * Maps system sound keys between their int codes and their names. fromString matches names without
 * regard to case or surrounding spaces, and returns 0 when nothing matches.
 */
package com.ralrevio.common.display;

import android.support.annotation.IntDef;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

class DisplaySystemSoundKey {

    /**
     * Codes 1 to 5 are the named sounds. 0 is UNKNOWN, which is also what fromString returns when
     * nothing matches.
     */
    final static int systemSoundPowerOn = 1;
    final static int systemSoundPowerOff = 2;
    final static int systemSoundButton = 3;
    final static int systemSoundNotApplicable = 4;
    final static int systemSoundAlertDefault = 5;
    final static int UNKNOWN = 0;

    @SuppressWarnings("WeakerAccess")
    public static final int[] VALUES = {
            systemSoundPowerOn, systemSoundPowerOff, systemSoundButton, systemSoundNotApplicable,
            systemSoundAlertDefault,
            UNKNOWN
    };

    // Annotation for compile time type safety
    @SuppressWarnings("WeakerAccess")
    @IntDef(value = {
            systemSoundPowerOn, systemSoundPowerOff, systemSoundButton, systemSoundNotApplicable,
            systemSoundAlertDefault,
            UNKNOWN,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplaySystemSoundKeyEnum {
    }

    /**
     * Convert string to type
     *
     * @param str string representation of type
     * @return int value for type
     */
    public static int fromString(String str) {
        // Each entry of VALUES is rendered by toString, lowercased and trimmed, then compared with
        // the input treated the same way, so " SystemSoundButton" returns 3. str must not be null.
        for (int val : VALUES) {
            String typeStr = toString(val).toLowerCase(Locale.US).trim();
            String lStr = str.toLowerCase(Locale.US).trim();
            if (typeStr.equals(lStr))
                return val;
        }
        // This is the same 0 as UNKNOWN, so a caller cannot tell an unmatched string from
        // "unknown".
        return 0;
    }

    /**
     * Return the DisplaySystemSoundKey type value as a string.
     */
    public static String toString(@DisplaySystemSoundKeyEnum int value) {
        switch (value) {
            case systemSoundPowerOn: {
                return "systemSoundPowerOn";
            }
            case systemSoundPowerOff: {
                return "systemSoundPowerOff";
            }
            case systemSoundButton: {
                return "systemSoundButton";
            }
            case systemSoundNotApplicable: {
                return "systemSoundNotApplicable";
            }
            case systemSoundAlertDefault: {
                return "systemSoundAlertDefault";
            }
            case UNKNOWN:
                return "UNKNOWN";
        }
        // Reached only for codes outside the switch. fromString never gets here, because it passes
        // only codes from VALUES.
        Logger.assert_(value);
        return "";
    }

}
