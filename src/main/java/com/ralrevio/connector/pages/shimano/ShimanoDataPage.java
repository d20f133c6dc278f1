/*
 * Common base for Shimano pages: it passes the payload to the parent and requires each subclass to
 * report its page kind. The Type enum maps page numbers to kinds for ShimanoDataPageFactory,
 * returning the first match or UNKNOWN.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.ralrevio.connector.pages.ANTDataPage;

public abstract class ShimanoDataPage extends ANTDataPage {
    
    
    public enum Type {
        BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS(0x0),
        GEAR_SHIFTING_ADJUSTMENT(0x2),
        SUSPENSION_STATUS(0x3),
        SWITCH_STATUS(0x4),
        BIKE_STATUS(0x11),
        ANT_SLAVE_STATUS(0x80),
        /**
         * 0xFFFF lies outside the 0 to 255 range the factory passes in, so UNKNOWN is reached only
         * as the fallback, never by a match.
         */
        UNKNOWN(0xFFFF);

        @NonNull
        private static final Type[] allValues = values();
        
        private final int pageNumber;
        
        private Type(final int pageNumber) {
            this.pageNumber = pageNumber;
        }

        private boolean matchesPageNumber(int pageNumber) {
            return pageNumber == this.pageNumber;
        }
        
        @NonNull
        public static Type fromPageNumber(int pageNumber) {
            for (Type item : allValues) {
                if (item.matchesPageNumber(pageNumber)) {
                    return item;
                }
            }
            return UNKNOWN;
        }

        public int getPageNumber() {
            return pageNumber;
        }
    }

    protected ShimanoDataPage(@NonNull byte[] pl) {
        super(pl);
    }

    @NonNull
    public abstract ShimanoDataPage.Type getPageType();
}
