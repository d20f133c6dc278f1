/*
 * Checks how Packet.create decodes raw notification bytes from several companion-device
 * characteristics (configuration, share, notification, Wi-Fi and fit data) into typed packets and
 * their values. Bytes are written as int varargs and cut to bytes by create, and withText puts
 * header bytes in front of text. Some cases instead round-trip through a packet's own encode
 * method. A null return is how the decoder rejects input, and several asserts pin down exactly
 * which inputs are rejected. The last test joins fit-data parts into one blob and requires them in
 * sequence order.
 */
package com.ralrevio.connector.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.capabilities.bolt.BoltNotif;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.cfg.BCompCfgPacket;
import com.ralrevio.connector.packets.bolt.fit.BFitDataCodec.BFitDataPacket;
import com.ralrevio.connector.packets.bolt.notif.BNotifEventCodec;
import com.ralrevio.connector.packets.bolt.share.BGetShareSiteAuthStatusPacket;
import com.ralrevio.connector.packets.bolt.share.BSetRiderNamePacket;
import com.ralrevio.connector.packets.bolt.wifi.BAllowWifiPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Decoding rules of the companion-device characteristics, through Packet.create as
 * BTLE notifications reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class BoltPacketsTest {

    /**
     * A cast to byte keeps the low 8 bits, so values 128 to 255 can be written as plain ints such
     * as 0xFF.
     */
    private static Packet create(BTLECharacteristic.Type type, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        return Packet.create(type, data);
    }

    private static int[] withText(String text, int... head) {
        // Header bytes come first, then one int per char, which create later cuts to a byte; only
        // chars below 256 come through unchanged.
        int[] bytes = new int[head.length + text.length()];
        for (int i = 0; i < head.length; i++) bytes[i] = head[i];
        for (int i = 0; i < text.length(); i++) bytes[head.length + i] = text.charAt(i);
        return bytes;
    }

    @Test
    public void componentSettingsValues() {
        BTLECharacteristic.Type cfg = BTLECharacteristic.Type.BOLT_CFG;

        // COMP_CFG_V1, BOLT_TIME, then the UTC time as length-prefixed text.
        BCompCfgPacket time = (BCompCfgPacket) create(cfg, withText("20240102030405", 0x00, 23, 14));
        // 14 is the length of the 14-character text, read here as year, month, day, hour, minute
        // and second in UTC.
        assertEquals(Instant.parse("2024-01-02T03:04:05Z").toEpochMilli(), ((TimeInstant) time.getValue()).asMs());

        // The length 5 matches "fr_CA", which decodes to the Canada-French locale.
        BCompCfgPacket locale = (BCompCfgPacket) create(cfg, withText("fr_CA", 0x00, 6, 5));
        assertEquals(Locale.CANADA_FRENCH, locale.getValue());

        // A time zone travels as an index; it comes back as the same zone.
        TimeZone paris = TimeZone.getTimeZone("Europe/Paris");
        // The encoder builds these bytes itself, so only the round trip is checked, not the index
        // it writes.
        BCompCfgPacket zone = (BCompCfgPacket) Packet.create(cfg,
                BCompCfgPacket.encodeReqRspV1(BoltCfg.BCompCfg.BOLT_TIME_ZONE, paris, null));
        assertEquals(paris.getID(), ((TimeZone) zone.getValue()).getID());

        // A setting code with no value is a request.
        assertNull(((BCompCfgPacket) create(cfg, 0x00, 23)).getValue());
        // The length byte agrees with the 4-character text, so the rejection comes from the value
        // alone.
        assertNull(create(cfg, withText("2024", 0x00, 23, 4))); // value does not parse
    }

    @Test
    public void shareNotifAndWifiResponses() {
        BGetShareSiteAuthStatusPacket.Rsp status = (BGetShareSiteAuthStatusPacket.Rsp) create(
                BTLECharacteristic.Type.BOLT_SHARE, 0x02, 0x0F, 0x02);
        assertEquals(BoltShare.BShareSiteType.DROPBOX, status.getSiteType());
        assertEquals(BoltShare.BAuthStatus.AUTH_STALE, status.getStatus());
        // An unknown status code rejects the whole packet, rather than mapping to a default
        // status.
        assertNull(create(BTLECharacteristic.Type.BOLT_SHARE, 0x02, 0x0F, 0x09)); // unknown status

        // Rider names go out cut to 14 characters.
        BSetRiderNamePacket name = (BSetRiderNamePacket) Packet.create(BTLECharacteristic.Type.BOLT_SHARE,
                BSetRiderNamePacket.encodeReqRsp(3, "Sunday Morning Ride", 2));
        // The 19-character "Sunday Morning Ride" keeps its first 14 characters, "Sunday Morning",
        // and the count 2 comes back unchanged.
        assertEquals("Sunday Morning", name.getName());
        assertEquals(2, name.getCount());

        // The test pins that these four bytes decode to event id 7 with result OK.
        BNotifEventCodec.Rsp notif = (BNotifEventCodec.Rsp) create(BTLECharacteristic.Type.BOLT_NOTIF, 0x00, 7, 2, 0);
        assertEquals(7, notif.getEventId());
        assertEquals(BoltNotif.BNotifEventResult.OK, notif.getResult());

        // A 1 after the 0x09 code reads as allowed.
        assertTrue(((BAllowWifiPacket) create(BTLECharacteristic.Type.BOLT_WIFI, 0x09, 1)).isAllowed());
    }

    @Test
    public void fitDataPartsJoinInSequence() {
        // Two parts carry "ab" and "c" with sequence numbers 0 and 1; only the second, led by 0x03
        // instead of 0x02, reads as the last one.
        BFitDataPacket first = (BFitDataPacket) create(BTLECharacteristic.Type.BOLT_FIT, 0x02, 0, 'a', 'b');
        BFitDataPacket last = (BFitDataPacket) create(BTLECharacteristic.Type.BOLT_FIT, 0x03, 1, 'c');
        assertTrue(last.isLast());

        Array<BFitDataPacket> parts = new Array<>();
        parts.add(first);
        parts.add(last);
        // Joined in order, the payloads give "abc".
        assertArrayEquals(new byte[] {'a', 'b', 'c'}, BlobUtils.decodeBlobFromPackets(parts).getData());

        Array<BFitDataPacket> outOfOrder = new Array<>();
        outOfOrder.add(last);
        outOfOrder.add(first);
        // Parts out of sequence give null rather than a reordered blob.
        assertNull(BlobUtils.decodeBlobFromPackets(outOfOrder));
    }
}
