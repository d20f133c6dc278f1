/*
 * Base for ANT+ shifting data pages: each subclass passes its raw payload to the constructor,
 * which resolves the page kind once from the page number and keeps it in mPageType for getPageType
 * and toString. The Type lookup maps known page numbers to constants and falls back to UNKNOWN.
 */
package com.ralrevio.connector.pages.antplus.shifting;

import android.support.annotation.NonNull;

import com.ralrevio.connector.pages.ANTDataPage;

public abstract class ANTPlusShiftingDataPage extends ANTDataPage {
    
    public enum Type {
        
        SHIFT_SYSTEM_STATUS(0x01),
        UNKNOWN(0xFF);
        
        @NonNull
        private static final Type[] allValues = values();
        
        private final int pageNumber;
        
        private Type(int pageNumber) {
            this.pageNumber = pageNumber;
        }
        
        private boolean matchesPageNumber(int pageNumber) {
            return pageNumber == this.pageNumber;
        }
        
        @NonNull
        public static Type fromPageNumber(int pageNumber) {
            // Starts as UNKNOWN, so any number without a match, such as 0x05, returns UNKNOWN
            // rather than null.
            Type type = UNKNOWN;
            
            for (Type t : allValues) {
                if (t.matchesPageNumber(pageNumber)) {
                    type = t;
                    break;
                }
            }
            
            return type;
        }
    }
    
    @NonNull
    protected final Type mPageType;
    
    protected ANTPlusShiftingDataPage(@NonNull byte[] pl) {
        super(pl);
        mPageType = Type.fromPageNumber(getPageNumber());
    }
    
    @NonNull
    public Type getPageType() {
        return mPageType;
    }
    
    @Override
    public String toString() {
        // Prints the resolved kind, then the parent's payload text, joined by a colon.
        return mPageType + ":" + getPayloadAsString();
    }
}
