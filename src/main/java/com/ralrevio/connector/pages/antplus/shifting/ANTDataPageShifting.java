/*
 * Abstract base for ANT+ shifting data pages, holding the page type that subclasses pass to the
 * constructor. The nested enum turns a raw page number into a type: 0x1 gives SHIFT_SYSTEM_STATUS,
 * and any other number gives UNKNOWN.
 */
package com.ralrevio.connector.pages.antplus.shifting;

import androidx.annotation.NonNull;

import com.ralrevio.connector.pages.ANTDataPage;

/**
 * An ANT data page. i.e A specific payload containing sensor data.
 */
public abstract class ANTDataPageShifting extends ANTDataPage {

    public enum ANTDataPageShiftingType {

        SHIFT_SYSTEM_STATUS(0x1), UNKNOWN(0xff);

        @NonNull
        private static final ANTDataPageShiftingType[] VALUES = values();

        private final int mPageNumber;

        ANTDataPageShiftingType(int pageNumber) {
            mPageNumber = pageNumber;
        }

        private boolean equals(int pageNumber) {
            return (pageNumber == mPageNumber);
        }

        @NonNull
        public static ANTDataPageShiftingType fromPageNumber(int pageNumber) {
            // Returns the first constant whose number matches. UNKNOWN (0xff) is in VALUES too, so
            // 0xff matches it directly.
            for (ANTDataPageShiftingType value : VALUES) {
                if (value.equals(pageNumber)) {
                    return value;
                }
            }
            // Reached for any unlisted number, such as 0x2, so the result is never null.
            return UNKNOWN;
        }

    }

    /**
     * Set once in the constructor; subclasses may override getPageType instead of reading it.
     */
    @NonNull
    protected final ANTDataPageShiftingType mPageType;

    protected ANTDataPageShifting(@NonNull ANTDataPageShiftingType pageType) {
        mPageType = pageType;
    }

    @NonNull
    public ANTDataPageShiftingType getPageType() {
        return mPageType;
    }

}
