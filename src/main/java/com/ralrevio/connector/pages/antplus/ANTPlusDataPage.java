/*
 * Abstract ANTDataPage built from the raw payload of an ANT data message.
 */
package com.ralrevio.connector.pages.antplus;

import androidx.annotation.NonNull;

import com.ralrevio.connector.pages.ANTDataPage;

/**
 * Base of the ANT+ pages that keep the payload they are decoded from.
 */
public abstract class ANTPlusDataPage extends ANTDataPage {

    protected ANTPlusDataPage(@NonNull byte[] antDataMessagePayload) {
        // The payload goes to ANTDataPage unchanged.
        super(antDataMessagePayload);
    }
}
