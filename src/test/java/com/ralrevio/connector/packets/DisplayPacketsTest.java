/*
 * Checks how Packet.create turns raw bytes from the display control point and the data transfer
 * control point into typed responses. create casts int varargs to bytes. Each test writes a frame
 * and asserts the decoded fields, how failures and unknown result codes are handled, and which
 * inputs return null. The date test sets a fixed default time zone and restores the phone's zone
 * in finally.
 */
package com.ralrevio.connector.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.dcp.DCP_DisplayStatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_BacklightPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ConfigVersionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.dtcp.DTCP_PacketResponsePacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_ConfigHashPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_EndTransferPacket;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Decoding rules of the display control point and the data transfer control point,
 * through Packet.create as BTLE notifications reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayPacketsTest {

    /**
     * Each int keeps its low 8 bits when cast, so codes up to 0xFF can be written as ints.
     */
    private static Packet create(BTLECharacteristic.Type type, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        return Packet.create(type, data);
    }

    @Test
    public void displayResponsesAndState() {
        BTLECharacteristic.Type dcp = BTLECharacteristic.Type.DISPLAY_CONTROL_POINT;

        // RESPONSE, echoed GET_BACKLIGHT, SUCCESS, 75 %.
        DCPR_BacklightPacket on = (DCPR_BacklightPacket) create(dcp, 0x09, 0x05, 0x01, 75);
        assertEquals(75, on.getBacklightPercent());
        // A failed response carries no value and reads as off; an unknown code is a failure.
        DCPR_BacklightPacket failed = (DCPR_BacklightPacket) create(dcp, 0x09, 0x02, 0x07);
        // Both must be false: the response did not succeed and carries no backlight value.
        assertFalse(failed.successfull() || failed.isBacklightOn());

        // After SUCCESS comes a count of 2, then versions 4 and 7.
        assertArrayEquals(new int[] {4, 7},
                ((DCPR_ConfigVersionsPacket) create(dcp, 0x09, 0x0C, 0x01, 2, 4, 7)).getVersions());

        // Timestamp, page 3, buttons 0x0005.
        DCP_DisplayStatePacket state = (DCP_DisplayStatePacket) create(dcp, 0x01, 0x10, 0x00, 3, 0x05, 0x00);
        assertEquals(3, state.getPageIndex());
        // 0x0005 sets bits 0x01 and 0x04, so button 0x04 reads as pressed and 0x02 does not.
        assertTrue(state.getButtonState(0x04));
        assertFalse(state.getButtonState(0x02));

        assertNull(create(dcp, 0x04)); // a request op code is not decoded
    }

    @Test
    public void dateResponseKeepsTheDevicesZoneOffset() {
        TimeZone phoneZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // in daylight saving in July
        try {
            // 2024-07-01 12:00:00 UTC in seconds since 2001, and a device zone of UTC+2 (7200 s).
            int sec = (int) ((1719835200000L - DCPR_DatePacket.OFFSET_MS_1970_2001) / 1000);
            // The seconds value is spread over four little-endian bytes, and 7200 = 0x1C20 is
            // likewise written low byte first.
            DCPR_DatePacket date = (DCPR_DatePacket) create(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT,
                    0x09, 0x08, 0x01, 0x00, sec, sec >> 8, sec >> 16, sec >> 24, 0x20, 0x1C, 0x00, 0x00);
            // 12:00 UTC at an offset of UTC+2 is 14 o'clock.
            assertEquals(14, date.getDate().get(Calendar.HOUR_OF_DAY));
        } finally {
            // Restoring the default keeps the zone change out of other tests in the same process.
            TimeZone.setDefault(phoneZone);
        }
    }

    @Test
    public void dataTransferResponses() {
        BTLECharacteristic.Type dtcp = BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT;

        // Code 0x0A with result 0x01 decodes as success.
        assertTrue(((DTCPR_ConfigHashPacket) create(dtcp, 0x01, 0x0A, 0x01)).successful());
        // An unknown result code is an unspecified error.
        assertFalse(((DTCPR_EndTransferPacket) create(dtcp, 0x01, 0x07, 0x09)).successful());
        // Without its result byte the packet is rejected outright, not read as a failure.
        assertNull(create(dtcp, 0x01, 0x0A)); // no result byte

        // Op code 0x02 carries the sequence number in the next byte, here 5.
        assertEquals(5, ((DTCP_PacketResponsePacket) create(dtcp, 0x02, 0x05)).getSequence());
    }
}
