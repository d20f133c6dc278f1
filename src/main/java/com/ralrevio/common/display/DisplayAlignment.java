/*
 * Defines integer codes for three horizontal and three vertical alignments plus INVALID, and
 * converts between those codes and lowercase names. The IntDef annotation only lets tools check
 * callers at compile time. At run time any int can be passed, and both conversions then log
 * through Logger.assert_ and fall back instead of throwing.
 */
package com.ralrevio.common.display;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Display alignment.
 */
public class DisplayAlignment {
    
    @IntDef({LEFT,
        CENTER,
        RIGHT,
        VLEFT,
        VCENTER,
        VRIGHT,
        INVALID})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayAlignmentEnum {}

    /** Horz left aligned */
    public static final int LEFT = 0;
    
    /** Horz center aligned */
    public static final int CENTER = 1;
    
    /** Horz right aligned */
    public static final int RIGHT = 2;
    
    /** Vert left aligned */
    public static final int VLEFT = 3;

    /** Vert center aligned */
    public static final int VCENTER = 4;
    
    /** Vert right aligned */
    public static final int VRIGHT = 5;
    
    /** Invalid */
    public static final int INVALID = 255;
    
    /**
     * Lowercases before matching, so "VCenter" gives VCENTER. An unknown name is logged and then
     * falls through to INVALID, while null returns INVALID without logging.
     */
    @DisplayAlignmentEnum
    public static int fromString(@Nullable String alignStr) {
        if (alignStr != null) {
            alignStr = alignStr.toLowerCase();
            switch (alignStr) {
                case "left":   return LEFT;
                case "center": return CENTER;
                case "right":  return RIGHT;
                case "vleft":  return VLEFT;
                case "vcenter":return VCENTER;
                case "vright": return VRIGHT;
                default:
                    Logger.assert_(alignStr);
            }
        }
        return DisplayAlignment.INVALID;
    }
    
    /**
     * INVALID maps to an empty string, which fromString does not recognise, so it comes back as
     * INVALID after an assert log. Other unknown codes are logged and also give an empty string.
     */
    @NonNull
    public static String getString(@DisplayAlignmentEnum int code) {
        switch(code) {
            case LEFT:  return "left";
            case CENTER:return "center";
            case RIGHT: return "right";
            case VLEFT: return "vleft";
            case VCENTER:return "vcenter";
            case VRIGHT:return "vright";
            case INVALID:
                return "";
            default:
                Logger.assert_(code);
                return "";
        }
    }
    
    public static boolean isCenter(@DisplayAlignmentEnum int code) {
        return code == CENTER || code == VCENTER;
    }
    
    public static boolean isRight(@DisplayAlignmentEnum int code) {
        return code == RIGHT || code == VRIGHT;
    }
    
    /**
     * The three V codes count as vertical, while isCenter and isRight accept both the horizontal
     * and the vertical variant.
     */
    public static boolean isVertical(@DisplayAlignmentEnum int code) {
        return code == VRIGHT || code == VCENTER || code == VLEFT;
    }
}
