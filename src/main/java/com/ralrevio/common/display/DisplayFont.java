/*
 * Maps font ids to names and back. getString gives the name for each id, and a static block fills
 * STRINGS from the values array with the names upper-cased. fromString looks a string up there
 * without regard to case, then falls back to parsing a plain integer. getHeight extracts the
 * number from a name.
 */
package com.ralrevio.common.display;

import android.support.annotation.IntDef;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a display font.
 */
public class DisplayFont {

    private static final Logger L = new Logger("DisplayFont");

    /**
     * Ids are not contiguous: they run from 0x00 to 0x07, then from 0x13 to 0x1C, with INVALID at
     * 0xFF.
     */
    public static final int
            SYSTEM10 = 0x00,
            SYSTEM19 = 0x01,
            SYSTEM26 = 0x02,
            SYSTEM33 = 0x03,
            SYSTEM48 = 0x04,
            SYSTEM12 = 0x05,
            SYSTEM14 = 0x06,
            SYSTEM16 = 0x07,
            SYSTEM18 = 0x13,
            SYSTEM24 = 0x14,
            SYSTEM30 = 0x15,
            SYSTEM36 = 0x16,
            SYSTEM42 = 0x17,
            SYSTEM52 = 0x18,
            SYSTEM62 = 0x19,
            SYSTEM76 = 0x1A,
            SYSTEM94 = 0x1B,
            SYSTEM39 = 0x1C,
            INVALID = 0xFF;

    /**
     * Feeds the STRINGS table and must be initialised before the static block below, which its
     * position in the class ensures. INVALID is included, so the empty name maps to INVALID.
     */
    private static int[] values = {
            SYSTEM10,
            SYSTEM19,
            SYSTEM26,
            SYSTEM33,
            SYSTEM48,
            SYSTEM12,
            SYSTEM14,
            SYSTEM16,
            SYSTEM18,
            SYSTEM24,
            SYSTEM30,
            SYSTEM36,
            SYSTEM42,
            SYSTEM52,
            SYSTEM62,
            SYSTEM76,
            SYSTEM94,
            SYSTEM39,
            INVALID
    };

    /**
     * Unlike values, this lint annotation leaves out INVALID.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
            SYSTEM10,
            SYSTEM19,
            SYSTEM26,
            SYSTEM33,
            SYSTEM48,
            SYSTEM12,
            SYSTEM14,
            SYSTEM16,
            SYSTEM18,
            SYSTEM24,
            SYSTEM30,
            SYSTEM36,
            SYSTEM42,
            SYSTEM52,
            SYSTEM62,
            SYSTEM76,
            SYSTEM94,
            SYSTEM39,
    })
    public @interface DisplayFontEnum {
    }

    public static String getString(@DisplayFontEnum int font) {
        switch (font) {
            case SYSTEM10:
                return "System10";
            case SYSTEM19:
                return "System19";
            case SYSTEM26:
                return "System26";
            case SYSTEM33:
                return "System33";
            case SYSTEM48:
                return "System48";
            case SYSTEM12:
                return "System12";
            case SYSTEM14:
                return "System14";
            case SYSTEM16:
                return "System16";
            case SYSTEM18:
                return "System18";
            case SYSTEM24:
                return "System24";
            case SYSTEM30:
                return "System30";
            case SYSTEM36:
                return "System36";
            case SYSTEM42:
                return "System42";
            case SYSTEM52:
                return "System52";
            case SYSTEM62:
                return "System62";
            case SYSTEM76:
                return "System76";
            case SYSTEM94:
                return "System94";
            case SYSTEM39:
                return "System39";
            case INVALID:
                return "";
            default:
                // Unknown ids go to Logger.assert_ and return the same empty name as INVALID.
                Logger.assert_(font);
                return "";
        }
    }

    private final static Map<String, Integer> STRINGS = new HashMap<>();

    static {
        for (@DisplayFontEnum int font : values) {
            // For example, SYSTEM24 stores "SYSTEM24" mapped to 0x14, and INVALID stores the empty
            // string.
            STRINGS.put(getString(font).toUpperCase(Locale.US), font);
        }
    }

    /**
     * "system24" upper-cases to a table hit and returns 0x14. "7" misses the table and parses to 7
     * with no range check. "abc" is logged and gives INVALID, "" returns INVALID from the table,
     * and a null string throws.
     */
    public static int fromString(String str) {
        @DisplayFontEnum Integer font = STRINGS.get(str.toUpperCase(Locale.US));
        if (font == null) {
            try {
                font = Integer.parseInt(str);
            } catch (Exception e) {
                L.e("fromString unrecognized font string", str);
                font = INVALID;
            }
        }
        return font;
    }

    /**
     * An instance method that uses no fields: it upper-cases the name, strips SYSTEM and parses
     * the rest, so "System26" gives 26, while a name with any other text left over throws
     * NumberFormatException.
     */
    public int getHeight(String font) {
        String heightStr = font.toUpperCase(Locale.US).replace("SYSTEM", "");
        return Integer.parseInt(heightStr);
    }
}
