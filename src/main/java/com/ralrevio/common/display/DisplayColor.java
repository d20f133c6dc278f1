/*
 * Defines integer codes for four grey levels, no color and INVALID, and maps each code to an
 * Android Color value and to a display name. A static lookup table built from those names lets
 * fromString map a name back to its code, so getString is the single source of the accepted names.
 */
package com.ralrevio.common.display;

import android.graphics.Color;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Display color.
 */
public class DisplayColor {
    
    @IntDef({BLACK,
        DARK_GREY,
        LIGHT_GREY,
        WHITE,
        NONE,
        INVALID})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayColorEnum {}

    /** Black */
    public static final int BLACK = 0;
    
    /** Dark grey */
    public static final int DARK_GREY = 1;
    
    /** Light grey */
    public static final int LIGHT_GREY = 2;
    
    /** White */
    public static final int WHITE = 3;
    
    /** Transparent or "no color" */
    public static final int NONE = 4;
    
    /** Invalid */
    public static final int INVALID = 255;

    /**
     * Must stay declared above the static block, because static initialisers run in text order and
     * the block below loops over this array.
     */
    @NonNull
    private static int[] VALUES = {BLACK, DARK_GREY, LIGHT_GREY, WHITE, NONE, INVALID};

    /**
     * Keys are the uppercase names from getString: DARK_GREY is stored under "DARKGRAY" and
     * INVALID under "INVALID", so "Invalid" parses to 255.
     */
    @NonNull private static final Map<String, Integer> STRINGS = new HashMap<>();
    static {
        for (int displayColor : DisplayColor.VALUES) {
            assert Locale.US != null;
            STRINGS.put(DisplayColor.getString(displayColor).toUpperCase(Locale.US), displayColor);
        }
    }

    /**
     * @param string    color name, matched case-insensitively against {@link #getString(int)}.
     * @param def       value to return if the name is null or unknown.
     * @return the {@link DisplayColorEnum} code.
     */
    @DisplayColorEnum
    public static Integer fromString(String string, @NonNull Integer def) {
        // Uppercasing with Locale.US makes the match case-insensitive, so "darkGray" gives
        // DARK_GREY. "DarkGrey" is not a key and gives def, as does null.
        @DisplayColorEnum Integer displayColor = null;

        if (string != null) {
            assert Locale.US != null;
            displayColor = DisplayColor.STRINGS.get(string.toUpperCase(Locale.US));
        }

        if (displayColor == null) {
            displayColor = def;
        }
        return displayColor;
    }
    
    public static int getAndroidColorCode(@DisplayColorEnum int code) {
        switch (code) {
            case BLACK: return Color.BLACK;
            case DARK_GREY: return Color.DKGRAY;
            case LIGHT_GREY: return Color.LTGRAY;
            case WHITE: return Color.WHITE;
            // NONE and INVALID both map to transparent, as does any other code after an assert
            // log.
            case NONE: return Color.TRANSPARENT;
            case INVALID: return Color.TRANSPARENT;
            default:
                Logger.assert_(code);
                return Color.TRANSPARENT;
        }
    }
    
    @NonNull
    public static String getString(@DisplayColorEnum int code) {
        switch(code) {
            case BLACK:         return "Black";
            case DARK_GREY:     return "DarkGray";
            case LIGHT_GREY:    return "LightGray";
            case WHITE:         return "White";
            case NONE:          return "None";
            case INVALID:       return "Invalid";
            // Unknown codes are logged and named "Invalid", which fromString turns into INVALID.
            default:
                Logger.assert_(code);
                return "Invalid";
        }
    }
}
