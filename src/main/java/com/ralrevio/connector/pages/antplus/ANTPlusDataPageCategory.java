/*
 * Sorts a data page number into a broad category by testing it against each constant's start and
 * end bounds in declaration order. It returns the first category whose range contains the number,
 * or UNKNOWN otherwise. Numbers that lie between the listed ranges, such as 128 to 239, fall
 * through to UNKNOWN.
 */
package com.ralrevio.connector.pages.antplus;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

public enum ANTPlusDataPageCategory {
    
    /**
     * 0 - 63
     */
    DEVICE_TYPE_SPECIFIC(0, 63),
    
    /**
     * 64 - 93
     */
    COMMON(64, 93),
  
    /**
     * 94 - 127
     */
    BROADCAST_FIT(94, 127), 
    
    
    /**
     * 240 - 255
     */    
    MANUFACTURER_SPECIFIC(240, 255),
    
    UNKNOWN(0xFFFF, 0xFFFF);
    
    private ANTPlusDataPageCategory(int min, int max) {
        startOfPageRange = min;
        endOfPageRange = max;
    }
    
    /**
     * Built once, after all the constants exist, so each lookup reuses it instead of copying
     * values().
     */
    @NonNull
    private final static ANTPlusDataPageCategory[] allCategories = ANTPlusDataPageCategory.values();
    
    /**
     * The listed ranges do not overlap, so declaration order does not change the answer; for
     * example, page 0x52 (82) lands in COMMON.
     */
    @NonNull
    public static ANTPlusDataPageCategory fromPageNumber(int pageNum) {
        
        for (ANTPlusDataPageCategory category: allCategories) {
            
            if (category.isInRange(pageNum)) {
                return category;
            }
            
        }
        
        return UNKNOWN;
    }
    
    private final int startOfPageRange;
    
    private final int endOfPageRange;
    
    /**
     * The bounds check is delegated to MessageUtils.inRange, using this constant's two bounds.
     */
    private boolean isInRange(int pageNum) {
        return MessageUtils.inRange(pageNum, startOfPageRange, endOfPageRange);
    }
    
    
    public int getStartOfPageRange() {
        return startOfPageRange;
    }
    
    public int getEndOfPageRange() {
        return endOfPageRange;
    }
    
}
