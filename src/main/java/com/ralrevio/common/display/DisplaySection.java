/*
 * Named binary sections of the display format, each carrying a fixed one-byte code from 0 for
 * pages to 4 for bitmaps.
 */
package com.ralrevio.common.display;

enum DisplaySection {

    WF_DISPLAY_SECTION_PAGES(0),
    WF_DISPLAY_SECTION_SOUNDS(1),
    WF_DISPLAY_SECTION_STRINGS(2),
    WF_DISPLAY_SECTION_BUTTONS(3),
    WF_DISPLAY_SECTION_BITMAPS(4);

    private final byte code;

    private DisplaySection(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

}
