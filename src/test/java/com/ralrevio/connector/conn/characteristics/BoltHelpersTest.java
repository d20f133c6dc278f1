/*
 * Connects a simulated device that has the notification characteristic plus one other, checks that
 * their capabilities are not offered through the connection, then drives the helpers directly.
 * Each test checks the exact bytes written to the device and the listener calls caused by what the
 * device sends. Each test gets a fresh BTLESensor in setUp and shuts it down in tearDown. heard
 * collects listener calls as strings of the method name and its arguments.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.conn.characteristics.HelperHost.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.bolt.BoltFile;
import com.ralrevio.connector.capabilities.bolt.BoltFileQuery;
import com.ralrevio.connector.capabilities.bolt.BoltFileTransfer;
import com.ralrevio.connector.capabilities.bolt.BoltFit;
import com.ralrevio.connector.capabilities.bolt.BoltFolderTransfer;
import com.ralrevio.connector.capabilities.bolt.BoltNotif;
import com.ralrevio.connector.conn.characteristics.bolt.BFileHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BFitHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BNotifHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Behind feature 16: phone notifications to the companion device, a FIT file
 * coming back from it and a file pushed to it, through the helpers BTLEDevice made for the
 * connected device.
 */
@RunWith(RobolectricTestRunner.class)
public class BoltHelpersTest {

    /**
     * JUnit builds a new instance for each test, so this list starts empty every time.
     */
    private final List<String> heard = new ArrayList<>();

    private BTLESensor bolt;

    @Before
    public void setUp() {
        // Every test has the notification characteristic; connect() adds the second one before
        // connecting.
        bolt = new BTLESensor("ELEMNT BOLT 1A2B", SensorType.BOLT).with(Type.BOLT_NOTIF);
    }

    /** Connects with the characteristic; its capability stays behind the gate. */
    private void connect(Type type, CapabilityType capabilityType) {
        bolt.with(type).connect();
        assertNull(bolt.sc.getCurrentCapability(CapabilityType.BoltNotif));
        assertNull(bolt.sc.getCurrentCapability(capabilityType));
    }

    @After
    public void tearDown() {
        bolt.close();
    }

    @Test
    public void incomingCallIsSentAndItsResultReported() {
        connect(Type.BOLT_FIT, CapabilityType.BoltFit);
        BoltNotif notif = bolt.helper(BNotifHelper.class);
        notif.addListener(recorder(BoltNotif.Listener.class, heard));

        assertTrue(notif.sendCallIncoming(7, "Anna"));
        // last part (0x01) of blob 7, sequence 0: event type 0 (incoming call), then the caller
        bolt.expectWritten(0x01, 7, 0, 0x00, 4, 'A', 'n', 'n', 'a');
        bolt.send(Type.BOLT_NOTIF, 0x00, 7, 0, 3); // packet received: not passed on
        bolt.send(Type.BOLT_NOTIF, 0x00, 7, 0, 0); // shown
        // Exactly one callback: status 0 reports OK, and status 3 produced none.
        assertEquals(List.of("onNotifRsp[7, OK]"), heard);
    }

    @Test
    public void fitFileArrivesInSequencedGzipParts() throws IOException {
        connect(Type.BOLT_FIT, CapabilityType.BoltFit);
        BoltFit fit = bolt.helper(BFitHelper.class);
        Map<String, Object[]> last = new HashMap<>();
        // This recorder also keeps each method's last arguments in last, keyed by method name.
        fit.addListener(recorder(BoltFit.Listener.class, heard, last));

        assertTrue(fit.sendStartFitTransfer(5, 0));
        bolt.expectWritten(0x00, 0x00, 5, 0, 0, 0, 0, 0); // start, format 0, workout 5, offset 0
        bolt.send(Type.BOLT_FIT, 0x00, 0x00, 5, 0, 0, 0, 0, 0, 0x00, 0x40, 0, 0, 0); // OK, 64 bytes
        // The OK response makes workout 5 the transferring one.
        assertEquals(5, fit.getTransferringWorkoutId());

        byte[] file = "....FIT records of workout 5....".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // The file is 32 bytes, so the prefix is 32, 0, 0, 0.
        gz.write(new byte[] {(byte) file.length, 0, 0, 0}); // the plain length, little-endian, then gzip
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(file);
        }
        byte[] gzip = gz.toByteArray();
        // The split gives two parts: op code 0x02 with sequence 0 for the first, and op code 0x03
        // (last) with sequence 1 for the second.
        int half = gzip.length / 2;
        bolt.send(Type.BOLT_FIT, part(0x02, 0, gzip, 0, half));        // a part
        bolt.send(Type.BOLT_FIT, part(0x03, 1, gzip, half, gzip.length)); // the last part
        Object[] data = last.get("onFitData");
        assertEquals(5, data[0]);
        assertEquals((long) gzip.length, data[1]); // offset: compressed bytes received
        assertArrayEquals(file, (byte[]) data[2]);

        bolt.send(Type.BOLT_FIT, part(0x03, 5, gzip, 0, half)); // out of sequence: the transfer stops
        // The helper stops the transfer itself by writing stop (0x01) for workout 5.
        bolt.expectWritten(0x01, 5, 0);
        assertTrue(heard.contains("onStopFitTransferRsp[5, OUT_OF_SEQUENCE]"));
        // -1 means no transfer is in progress.
        assertEquals(-1, fit.getTransferringWorkoutId());
    }

    @Test
    public void deltaPushSendsOnlyTheBytesTheDeviceLacks() throws IOException {
        connect(Type.BOLT_FILE, CapabilityType.BoltFile);
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ride.fit");
        Files.write(local.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));

        bolt.helper(BFileHelper.class).registerFileTransfer("app", BoltFileTransfer.pushDelta(local, new File("/rides/ride.fit")));
        bolt.expectWrittenOpCode(0x07); // last part of the start request 0
        // OK for request 0: format 0, push without zip, result OK, the device holds 4 bytes
        bolt.send(Type.BOLT_FILE, 0x08, 0, 0, 0, 0, 0x00, 0, 4, 0, 0, 0);
        // The device holds 4 of the 10 bytes, so the data part carries only '4' to '9'. "Among" is
        // used because later writes may follow it.
        bolt.expectWrittenAmong(0x0B, 0, 0, '4', '5', '6', '7', '8', '9'); // last data part of request 0
    }

    @Test
    public void pushOfAnEmptyFolderIsReportedComplete() {
        connect(Type.BOLT_FILE, CapabilityType.BoltFile);
        BFileHelper files = bolt.helper(BFileHelper.class);
        files.addListener(recorder(BoltFile.Listener.class, heard));
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rides");
        // mkdirs returns true only if it created the folder, so the folder is new and empty.
        assertTrue(empty.mkdirs());

        files.registerFolderTransfer("app", BoltFolderTransfer.push(BoltFileQuery.files(empty.getPath()), new File("/rides")));
        // The device sends nothing here, so completion for an empty folder comes without any reply
        // from it.
        BTLESensor.runUntil("folder complete", 2_000, () -> !heard.isEmpty());
        // startsWith leaves the rest of the arguments unchecked.
        assertTrue(heard.get(0).startsWith("onFolderTransferComplete[app, "));
    }

    /**
     * Lays out a part as op code, sequence, then data[from, to) as ints 0..255 for send(). The
     * first half gives half + 2 entries.
     */
    private static int[] part(int opCode, int sequence, byte[] data, int from, int to) {
        int[] bytes = new int[2 + to - from];
        bytes[0] = opCode;
        bytes[1] = sequence;
        for (int i = from; i < to; i++) {
            bytes[2 + i - from] = data[i] & 0xFF;
        }
        return bytes;
    }
}
