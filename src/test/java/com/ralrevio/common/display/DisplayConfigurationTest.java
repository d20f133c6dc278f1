package com.ralrevio.common.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A display configuration as the display unit receives it (protocol version 3). */
@RunWith(RobolectricTestRunner.class)
public class DisplayConfigurationTest {

    @Test
    public void globalStringsAndSoundsGetKeysAndEncodeNoteNames() throws Exception {
        DisplayConfiguration cfg = DisplayConfiguration.fromJson("{\"id\":\"c\",\"pages\":[],"
                + "\"strings\":[{\"key\":\"greeting\",\"value\":\"Hi\"}],"
                + "\"sounds\":[{\"key\":\"tune\",\"value\":\"A4 100, C#4 50, 300 0\"}]}");
        byte[] bin = cfg.binaryRepresentationForVersion(3);
        byte[] expected = {3, 1, 'c', 5, 0, 0, 0, 0, 0, 0, // version, id, buttons, no pages
                2, 9, 0, 1, 0, // strings section: 9 bytes, 1 string
                9, 6, 0, 2, 1, 18, 2, 'H', 'i', // global string: source global, key 1, max length 18
                1, 19, 0, 1, 0, // sounds section: 19 bytes, 1 sound
                8, 16, 0, 2, 1, 3, 0, // sound: source global, key 1, 3 tones of (Hz, ms), uint16 LE
                (byte) 0xB8, 1, 100, 0, 0x15, 1, 50, 0, 0x2C, 1, 0, 0}; // A4=440, C#4=277, 300
        assertArrayEquals(expected, bin);
    }

    @Test
    public void configurationWithoutIdEncodesAnEmptyId() throws Exception {
        byte[] bin = new DisplayConfiguration().binaryRepresentationForVersion(3);
        assertArrayEquals(new byte[] {3, 0, 5, 0, 0, 0, 0, 0, 0}, bin); // version, empty id, buttons, no pages
    }

    @Test
    public void numbersThatAreNotSentAsNumbersGoOutAsTheirOwnText() throws Exception {
        byte[] expected = {0, 11, '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '1'}; // text, 11 bytes
        assertArrayEquals(expected, DisplayElementString.updateDataForString("12345678901", (byte) 18));
        assertArrayEquals(new byte[] {0, 4, '-', '0', '.', '5'}, DisplayElementString.updateDataForString("-0.5", (byte) 18));
    }

    @Test
    public void builtInIconsDecodeToBitmaps() {
        // Each icon holds 54 bytes of 2-bit pixels: 12 rows of 18.
        Bitmap battery = DisplayIcon.toBitmap(DisplayIcon.BATTERY);
        assertEquals(18, battery.getWidth());
        assertEquals(12, battery.getHeight());
    }
}
