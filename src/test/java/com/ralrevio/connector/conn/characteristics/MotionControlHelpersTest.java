/*
 * Drives the gated motion-sensor helpers with raw control-point frames and checks what they write
 * and what they report. Each test takes a helper from the connected sensor by class and adds a
 * recorder listener. The recorder logs calls into heard, and for some tests also keeps the last
 * arguments per callback name in a map. A test then alternates a helper call, expectWritten on the
 * bytes that reached the control point, and send of a response (0xFE) or a data part (0xFD).
 * settle lets queued listener calls land before the log is read; the sensor is built before each
 * test and closed after it.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.conn.characteristics.HelperHost.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Behind their gates (features 1, 2 and 3): activity control, run calibration and
 * activity download on the motion sensor's control point (0xE011). The helpers BTLEDevice made
 * for the connected sensor are driven directly.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionControlHelpersTest {

    /**
     * Every command in these tests is written to and answered on this one control point; motion
     * data arrives on its own characteristic.
     */
    private static final Type CP = Type.TICKRX_CONTROL_POINT;

    /**
     * Listener calls logged by the recorders in the order they happen; tests compare the whole
     * list, so an extra or reordered callback fails them.
     */
    private final List<String> heard = new ArrayList<>();

    private BTLESensor tickr;

    @Before
    public void setUp() {
        // A name, a sensor type and three characteristics make a connected sensor; it is built
        // before each test so no state carries over.
        tickr = new BTLESensor("TICKR X 1A2B", SensorType.HEARTRATE).with(Type.HEARTRATE_MEASUREMENT).with(CP)
                .with(Type.MOTION_ANALYSIS_MEASUREMENT).connect();
        for (CapabilityType gated : new CapabilityType[] {CapabilityType.ActivityControl,
                CapabilityType.RunCalibration, CapabilityType.ActivityDownload}) {
            // The three capabilities are not handed out through the capability lookup while gated,
            // which is why the tests reach them with helper(...).
            assertNull(tickr.sc.getCurrentCapability(gated));
        }
    }

    @After
    public void tearDown() {
        // Closes the sensor so one test's connection does not carry into the next.
        tickr.close();
    }

    @Test
    public void activityTypeAndTwoPartCountingCalibration() {
        ActivityControl control = tickr.helper(ActivityControl_Helper.class);
        // Keeps the last arguments per callback name, so a test can pick out an object a listener
        // received.
        Map<String, Object[]> last = new HashMap<>();
        control.addListener(recorder(ActivityControl.Listener.class, heard, last));

        assertTrue(control.sendSetActivityType(ActivityType.RUNNING));
        // Op code 0x0C followed by one byte for RUNNING.
        tickr.expectWritten(0x0C, 0x01);
        tickr.send(CP, 0xFE, 0x0C, 0x01, 0x01, 0x01); // requested and applied: running
        assertEquals(ActivityType.RUNNING, control.getActivityType());
        // Returns false: swimming cannot be set through this helper.
        assertFalse(control.sendSetActivityType(ActivityType.SWIMMING)); // not settable

        // Counting calibration comes in two parts; the helper asks for part 1 once part 0 is in.
        ActivityControl.CalibrationData plank = CalibrationDataFactory.createCalibrationData(
                CalibrationDataFactory.BuiltInXMotionType.Plank);
        assertTrue(control.sendGetActivityCalibration(ActivityType.X_COUNTING));
        // Asks for part 0 of the counting calibration; the byte 0x05 after the op code recurs in
        // every X_COUNTING exchange below.
        tickr.expectWritten(0x15, 0x05, 0x00);
        assertFalse(control.sendGetActivityCalibration(ActivityType.RUNNING)); // one exchange at a time
        // The response header is followed by part 0's own bytes; only once this arrives does the
        // helper write the request for part 1, which the next line checks.
        tickr.send(CP, bytes(plank.getData(0), 0xFE, 0x15, 0x01, 0x05, 0x00));
        tickr.expectWritten(0x15, 0x05, 0x01);
        // Part 1 completes the exchange, and the helper reports one onGetActivityCalibration with
        // the joined data, whose text reads fromData where the built-in one reads Plank.
        tickr.send(CP, bytes(plank.getData(1), 0xFE, 0x15, 0x01, 0x05, 0x01));
        assertEquals(List.of("onSetActivityType[true, RUNNING, RUNNING]",
                "onGetActivityCalibration[true, X_COUNTING, " + plank.toString().replace("Plank", "fromData") + "]"), heard);

        // The app stores the calibration as serialize gives it, and sets it again from the string.
        ActivityControl.CalibrationData got = (ActivityControl.CalibrationData) last.get("onGetActivityCalibration")[2];
        // The round trip through the string form must give an equal object, or a stored
        // calibration would not match what the sensor sent.
        ActivityControl.CalibrationData stored = CalibrationDataFactory.deserialize(got.serialize());
        assertEquals(got, stored);
        assertTrue(control.sendSetActivityCalibration(stored));
        // Setting writes op code 0x16 with part 0 first, the same framing as the refused write in
        // the next test.
        tickr.expectWritten(bytes(plank.getData(0), 0x16, 0x05, 0x00));
    }

    @Test
    public void countingCalibrationWriteEndsWhenPartZeroIsRefused() {
        ActivityControl control = tickr.helper(ActivityControl_Helper.class);
        control.addListener(recorder(ActivityControl.Listener.class, heard));
        ActivityControl.CalibrationData plank = CalibrationDataFactory.createCalibrationData(
                CalibrationDataFactory.BuiltInXMotionType.Plank);

        assertTrue(control.sendSetActivityCalibration(plank));
        tickr.expectWritten(bytes(plank.getData(0), 0x16, 0x05, 0x00));
        // Carries response code 0x04 where the successful responses in these tests carry 0x01.
        tickr.send(CP, 0xFE, 0x16, 0x04, 0x05, 0x00); // part 0: operation failed
        // Waits 500 ms, so a queued part 1 write would already have been made before the checks.
        BTLESensor.settle(500);
        assertEquals(List.of("onSetActivityCalibration[false, X_COUNTING]"), heard);
        tickr.expectWritten(bytes(plank.getData(0), 0x16, 0x05, 0x00)); // part 1 not sent
    }

    @Test
    public void runCalibrationStartsWithTheDefaultCurveAndStops() {
        RunCalibration calibration = tickr.helper(RunCalib_Helper.class);
        calibration.addListener(recorder(RunCalibration.Listener.class, heard));
        // A recording proxy stands in for the treadmill speed; its calls go to a list that is
        // never read.
        SpeedProvider treadmill = recorder(SpeedProvider.class, new ArrayList<>());

        // Starting first stores the default curve and then sets the activity type, so the last
        // write seen is 0x0C 0x01.
        assertEquals(RunCalibration.Result.SUCCESS, calibration.startAutoCalibration(treadmill));
        tickr.expectWritten(0x0C, 0x01); // after the default curve, the activity type: running
        assertTrue(calibration.isCalibrating());
        // A second start while one is running is refused as BUSY.
        assertEquals(RunCalibration.Result.BUSY, calibration.startAutoCalibration(treadmill));
        tickr.send(CP, 0xFE, 0x16, 0x01, 0x01, 0x00); // the default curve is stored
        // No motion data has been sent yet, so progress is still 0.
        assertEquals(0, calibration.getProgress());

        calibration.stopAutoCalibration();
        // Lets the stop and its listener call finish before the state and the log are read.
        BTLESensor.settle(0);
        assertFalse(calibration.isCalibrating());
        assertEquals(RunCalibration.Result.USER_CANCELLED, calibration.getLastCalibrationResult());
        // onCalibrationStopped carries the same reason that getLastCalibrationResult returns.
        assertEquals(List.of("onCalibrationStarted()", "onCalibrationStopped[USER_CANCELLED]"), heard);
    }

    @Test
    public void runCalibrationTakesTwoByteMotionCounts() {
        RunCalibration calibration = tickr.helper(RunCalib_Helper.class);
        // The proxy answers every call with 10 km/h stamped now; for void methods such as
        // addListener, the returned value is ignored.
        SpeedProvider treadmill = (SpeedProvider) Proxy.newProxyInstance(SpeedProvider.class.getClassLoader(),
                new Class<?>[] {SpeedProvider.class},
                (proxy, method, args) -> new SpeedProvider.Data(System.currentTimeMillis(), Speed.fromKilometersPerHour(10)));
        assertEquals(RunCalibration.Result.SUCCESS, calibration.startAutoCalibration(treadmill));

        // Running, 300 motions in two bytes at 1 s, 1000 ms of ground contact.
        tickr.send(Type.MOTION_ANALYSIS_MEASUREMENT, 0x02, 0x01, 0x2C, 0x01, 0x00, 0x04, 0x02, 0xE8, 0x03);
        // One second on (0x0800 = 2048 in 1/1024 s), motions go from 0x012C = 300 to 0x0136 = 310
        // and ground contact from 1000 to 2000 ms; these two-byte counts must leave the
        // calibration running.
        tickr.send(Type.MOTION_ANALYSIS_MEASUREMENT, 0x02, 0x01, 0x36, 0x01, 0x00, 0x08, 0x02, 0xD0, 0x07);
        assertTrue(calibration.isCalibrating());
    }

    @Test
    public void summariesAreDownloadedInSequencedParts() {
        ActivityDownload download = tickr.helper(ActivityDownload_Helper.class);
        Map<String, Object[]> last = new HashMap<>();
        download.addListener(recorder(ActivityDownload.Listener.class, heard, last));

        // Starts with op code 0x29 alone; the response header then gives the format and the number
        // of summaries to expect.
        assertEquals(ActivityDownload.ActivityDownloadResult.SUCCESS, download.downloadSummaries());
        tickr.expectWritten(0x29);
        tickr.send(CP, 0xFE, 0x29, 0x01, 0x00, 0x01, 0x00); // format 0, one summary
        // start 1000 s, 30 min, running, 150 bpm average, 5000 motions: 14 bytes in two parts
        tickr.send(CP, 0xFD, 0x64, 0x00, 0xE8, 0x03, 0x00, 0x00, 0x08, 0x07, 0x00);
        tickr.send(CP, 0xFD, 0x64, 0x01, 0x00, 0x00, 0x01, 150, 0x88, 0x13, 0x00);
        tickr.send(CP, 0xFD, 0x64, 0x02); // the empty part ends it
        // Lets the completed list reach the listener before last is read.
        BTLESensor.settle(0);

        // Argument 0 of the last onDownloadSummaries call is the collection of parsed summaries.
        Collection<?> summaries = (Collection<?>) last.get("onDownloadSummaries")[0];
        assertEquals(1, summaries.size());
        ActivityDownload.ActivitySummary summary = (ActivityDownload.ActivitySummary) summaries.iterator().next();
        assertEquals(ActivityType.RUNNING, summary.getActivityType());
        // 0x0708 read little-endian is 1800 s, the 30 minutes.
        assertEquals(1800, summary.getDuration().asSeconds(), 0);
        assertEquals(150, summary.getAvgHeartrate().asEventsPerMinute(), 0);
        assertEquals(5000, summary.getMotionCount());

        // A part out of sequence aborts the download.
        download.downloadSummaries();
        tickr.send(CP, 0xFE, 0x29, 0x01, 0x00, 0x01, 0x00);
        // Sequence byte 0x05 arrives where 0x00 is due, which triggers OUT_OF_SEQUENCE_ERROR.
        tickr.send(CP, 0xFD, 0x64, 0x05, 0xE8);
        BTLESensor.settle(0);
        assertTrue(heard.contains("onDownloadSummariesFailed[OUT_OF_SEQUENCE_ERROR]"));
    }

    @Test
    public void deviceWithNoSummariesGivesAnEmptyList() {
        ActivityDownload download = tickr.helper(ActivityDownload_Helper.class);
        Map<String, Object[]> last = new HashMap<>();
        download.addListener(recorder(ActivityDownload.Listener.class, heard, last));

        assertEquals(ActivityDownload.ActivityDownloadResult.SUCCESS, download.downloadSummaries());
        tickr.send(CP, 0xFE, 0x29, 0x01, 0x00, 0x00, 0x00); // format 0, no summaries
        // With zero summaries announced, progress is 0, and the empty part that follows still ends
        // the download with an empty list.
        assertEquals(0, download.getDownloadSummariesProgress());
        tickr.send(CP, 0xFD, 0x64, 0x00); // the empty part ends it
        BTLESensor.settle(0);
        assertEquals(0, ((Collection<?>) last.get("onDownloadSummaries")[0]).size());
    }

    @Test
    public void activityIsDownloadedAndTrimmedByItsDiscardCount() {
        ActivityDownload download = tickr.helper(ActivityDownload_Helper.class);
        Map<String, Object[]> last = new HashMap<>();
        download.addListener(recorder(ActivityDownload.Listener.class, heard, last));
        // The same 14 summary bytes the previous test sent in two parts: start 1000 s, 1800 s,
        // running, 150 bpm, 5000 motions.
        byte[] summary = HelperHost.bytes(0xE8, 0x03, 0, 0, 0x08, 0x07, 0, 0, 0, 0x01, 150, 0x88, 0x13, 0);
        download.downloadSummaries();
        tickr.send(CP, 0xFE, 0x29, 0x01, 0x00, 0x01, 0x00);
        tickr.send(CP, bytes(summary, 0xFD, 0x64, 0x00));
        // An empty part with the next sequence byte ends the summary list.
        tickr.send(CP, 0xFD, 0x64, 0x01);
        BTLESensor.settle(0);
        // This summary is the key for downloadActivity; its start time, 1000, comes back in the
        // request.
        ActivityDownload.ActivitySummary started1000 =
                (ActivityDownload.ActivitySummary) ((Collection<?>) last.get("onDownloadSummaries")[0]).iterator().next();

        // The activity: its summary with a CRC, recording scheme 0 at one sample a second, 200
        // samples in blocks of 50 each closed by a checksum, then 160 samples to discard from the
        // end with their checksum (0x65 + 160, within a byte).
        ByteArrayOutputStream activity = new ByteArrayOutputStream();
        // A leading zero byte, then the summary; the CRC is taken over these 15 bytes.
        activity.write(0);
        activity.write(summary, 0, summary.length);
        int crc = Decode.crc16(activity.toByteArray());
        // The CRC goes low byte first, followed by the two bytes the comment above gives as scheme
        // 0 at one sample a second.
        activity.write(new byte[] {(byte) crc, (byte) (crc >> 8), 0, 1}, 0, 4);
        for (int block = 0; block < 4; block++) {
            for (int i = 0; i < 50; i++) {
                // Three bytes per sample; the middle one, 140, is what getHeartrateBpm returns at
                // the end.
                activity.write(new byte[] {0, (byte) 140, 90}, 0, 3);
            }
            // Block checksum is 0x65 plus the block's byte sum, 101 + 50 × 230 = 11601, of which
            // write(int) keeps only the low byte, 81.
            activity.write(0x65 + 50 * (140 + 90));
        }
        // Discard count 160 in two bytes, then its checksum 0x65 + 160 = 261, which the byte cast
        // turns into 5.
        activity.write(new byte[] {(byte) 160, 0, (byte) (0x65 + 160)}, 0, 3);

        assertEquals(ActivityDownload.ActivityDownloadResult.SUCCESS, download.downloadActivity(started1000));
        // Op code 0x2A followed by the summary's start time, 1000, in four bytes.
        tickr.expectWritten(0x2A, 0xE8, 0x03, 0x00, 0x00);
        // The response header repeats the start time and gives the total length, 1 + 14 + 4 + 4 ×
        // 151 + 3 = 626 bytes, low byte first.
        tickr.send(CP, 0xFE, 0x2A, 0x01, 0xE8, 0x03, 0x00, 0x00, 0x00, activity.size(), activity.size() >> 8, 0, 0);
        // The whole activity goes in one part with sequence 0; the empty part after it ends the
        // transfer.
        tickr.send(CP, bytes(activity.toByteArray(), 0xFD, 0x65, 0x00));
        tickr.send(CP, 0xFD, 0x65, 0x01);
        BTLESensor.settle(0);
        ActivityDownload.Activity got = (ActivityDownload.Activity) last.get("onDownloadActivity")[1];
        // 200 samples less the 160 discarded from the end leave 40.
        assertEquals(40, got.getActivitySamples().size());
        assertEquals(140, got.getActivitySamples().get(39).getHeartrateBpm());
    }

    /** The head bytes followed by data. */
    private static int[] bytes(byte[] data, int... head) {
        // Head values come first, then the data masked with 0xFF, since Java bytes are signed and
        // 0xE8 would otherwise be -24.
        int[] bytes = new int[head.length + data.length];
        System.arraycopy(head, 0, bytes, 0, head.length);
        for (int i = 0; i < data.length; i++) {
            bytes[head.length + i] = data[i] & 0xFF;
        }
        return bytes;
    }
}
