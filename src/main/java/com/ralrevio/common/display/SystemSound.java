/*
 * Maps named system sounds to integer codes, with UNKNOWN (0) as the fallback.
 */
package com.ralrevio.common.display;

import java.util.Locale;

/**
 * INTERNAL USE.
 */
enum SystemSound {

    systemSoundPowerOn(1), systemSoundPowerOff(2), systemSoundButton(3), systemSoundNotApplicable(4), systemSoundAlertDefault(
            5), UNKNOWN(0);

    public static final SystemSound[] ALL = values();

    private final int value;

    private SystemSound(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Matching ignores case and surrounding spaces, so " SYSTEMSOUNDBUTTON " gives
     * systemSoundButton with value 3; a null name throws NullPointerException.
     */
    public static SystemSound fromName(String name) {
        for (SystemSound systemSound : ALL) {
            if (systemSound.toString().toLowerCase(Locale.US).trim().equals(name.toLowerCase(Locale.US).trim())) {
                return systemSound;
            }
        }

        return UNKNOWN;
    }

}
