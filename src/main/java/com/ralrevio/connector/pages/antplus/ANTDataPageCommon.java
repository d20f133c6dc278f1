package com.ralrevio.connector.pages.antplus;

import com.ralrevio.connector.pages.ANTDataPage;

/**
 * Base of the ANT+ common data pages (page numbers 0x40 - 0x5D), each decoded in its subclass's
 * constructor.
 */
public abstract class ANTDataPageCommon extends ANTDataPage {
}
