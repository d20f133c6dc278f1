package com.ralrevio.connector.pages.antplus.shifting;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * Shifting ANT Data Page Factory.
 */
public class ANTPlusShiftingDataPageFactory {

    private static final Logger L = new Logger("ANTPlusShiftingDataPageFactory");

    /**
     * Creates a new {@link ANTDataPageShifting} that contains sensor data.
     * 
     * @param payload an ANT Data page payload.
     * @return a new {@link ANTDataPageShifting}, or null for an unknown page
     */
    public static ANTDataPageShifting create(@NonNull byte[] payload) {
        ANTDataPageShifting page = null;

        // The payload must hold at least one byte. Byte 0 is the page number and is read as a
        // signed Java byte.
        int pageNumber = payload[0];
        ANTDataPageShifting.ANTDataPageShiftingType pageType = ANTDataPageShifting.ANTDataPageShiftingType.fromPageNumber(pageNumber);

        switch (pageType) {
            case SHIFT_SYSTEM_STATUS:
                page = new ANTDataPageShiftingSystemStatus(pageType, payload);
                break;
            case UNKNOWN:
                L.w("Received unknown data page: " + pageNumber);
                break;
            // Only reached by a page type added to the enum without a case here. It returns null
            // without logging.
            default:
                break;
        }

        return page;
    }
}
