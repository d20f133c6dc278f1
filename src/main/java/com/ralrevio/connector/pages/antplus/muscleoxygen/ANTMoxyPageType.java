/*
 * Names the ANT+ Muscle Oxygen data pages by page number. fromPageNumber scans the cached
 * constants and falls back to UNKNOWN when no number matches.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import androidx.annotation.NonNull;

/**
 * ANT+ Muscle Oxygen data page types.
 */
public enum ANTMoxyPageType {

    MEASUREMENT(1), COMMANDS(16), UNKNOWN(255);

    /**
     * values() builds a new array on each call, so the array is cached once and reused by every
     * lookup.
     */
    @NonNull
    private static final ANTMoxyPageType[] VALUES = values();

    private final int mPageNumber;

    ANTMoxyPageType(int pageNumber) {
        mPageNumber = pageNumber;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // // Utility
    // //////////////////////////////////////////////////////////////////////////////////////////////

    private boolean equals(int pageNumber) {
        return (pageNumber == mPageNumber);
    }

    @NonNull
    public static ANTMoxyPageType fromPageNumber(int pageNumber) {
        // Starts as UNKNOWN so that an unmatched number such as 2 still gives a non-null result;
        // 255 matches UNKNOWN directly.
        ANTMoxyPageType type = UNKNOWN;

        for (ANTMoxyPageType value : VALUES) {
            // Calls the private int overload, not Object.equals.
            if (value.equals(pageNumber)) {
                type = value;
                break;
            }
        }

        return type;
    }

}
