/*
 * Names the kinds of display update as int codes 0 to 11, and turns a code back into its
 * constant's name.
 */
package com.ralrevio.common.display;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("WeakerAccess")
public class DisplayUpdateType {

    /**
     * The codes run from 0 to 11 with no gaps. There is no UNKNOWN here, so 0 is a real kind,
     * VALUE.
     */
    public static final int VALUE = 0;
    public static final int FRAME = 1;
    public static final int ALIGN = 2;
    public static final int FONT = 3;
    public static final int FORMAT = 4;
    public static final int MASK = 5;
    public static final int SCROLL = 6;
    public static final int DELAY = 7;
    public static final int ENABLED = 8;
    public static final int HIDDEN = 9;
    public static final int VALUE_UINT8 = 10;
    public static final int VALUE_DECIMAL8 = 11;

    // Annotation for compile time type safety
    @SuppressWarnings("WeakerAccess")
    @IntDef({
            // This IntDef has source retention: lint checks the arguments passed to toString at
            // build time, but nothing is enforced at run time.
            VALUE, FRAME, ALIGN,
            FONT, FORMAT, MASK,
            SCROLL, DELAY, ENABLED,
            HIDDEN, VALUE_UINT8, VALUE_DECIMAL8
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayUpdateTypeEnum {
    }

    /**
     * Return the DisplayUpdateType type value as a string.
     */
    @NonNull
    public static String toString(@DisplayUpdateTypeEnum int value) {
        // Each code maps to its constant's name, so 7 gives "DELAY". This class has no reverse
        // lookup.
        switch (value) {
            case VALUE: {
                return "VALUE";
            }
            case FRAME: {
                return "FRAME";
            }
            case ALIGN: {
                return "ALIGN";
            }
            case FONT: {
                return "FONT";
            }
            case FORMAT: {
                return "FORMAT";
            }
            case MASK: {
                return "MASK";
            }
            case SCROLL: {
                return "SCROLL";
            }
            case DELAY: {
                return "DELAY";
            }
            case ENABLED: {
                return "ENABLED";
            }
            case HIDDEN: {
                return "HIDDEN";
            }
            case VALUE_UINT8: {
                return "VALUE_UINT8";
            }
            case VALUE_DECIMAL8: {
                return "VALUE_DECIMAL8";
            }
        }
        // Any int outside 0 to 11, such as 12 or -1, falls through the switch to here and gets an
        // empty string.
        Logger.assert_(value);
        return "";
    }
}
