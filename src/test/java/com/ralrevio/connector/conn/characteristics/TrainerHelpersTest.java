/*
 * Drives the trainer and power-meter helpers through a simulated BTLESensor. Each test builds a
 * sensor with the characteristics it needs and takes capabilities from it. It then checks the
 * exact bytes each call writes with expectWritten and feeds the device's replies with send. A
 * helper's getters change only once a reply has arrived, so most tests pair a write with its
 * response before asserting. Listeners built by HelperHost.recorder turn each callback into a
 * string such as "onFailed[BLUETOOTH_ERROR]", so the order and arguments of callbacks can be
 * compared as one list.
 */
package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.CalibrationStatus;
import com.ralrevio.connector.capabilities.CalibrationStatus.CalibrationType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.capabilities.KickrAdvanced;
import com.ralrevio.connector.capabilities.KickrCfg.KickrFeature;
import com.ralrevio.connector.capabilities.KickrSerialCheck;
import com.ralrevio.connector.capabilities.KickrSerialCheck.KickrSerialCheckState;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.capabilities.SpinDownAdvanced;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Trainer and power meter control over their
 * control points, the sensor connected through HardwareConnector. KickrCfg and KickrSerialCheck
 * are behind feature 20: their helpers, as BTLEDevice made them, are driven directly.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainerHelpersTest {

    /**
     * Every Kickr, BikeTrainer and CalibrationStatus command below is written to this
     * characteristic, and every reply to it is fed back on it.
     */
    private static final Type WAHOO_CP = Type.CYC_POWER_METER_WAHOO_CONTROL_POINT;

    /**
     * Each test must assign it, directly or through beginSerialCheck, because tearDown closes it
     * unconditionally.
     */
    private BTLESensor sensor;

    @After
    public void tearDown() {
        sensor.close();
    }

    /**
     * A connected power sensor exposing the power measurement and the Wahoo control point; the
     * Kickr, BikeTrainer, CalibrationStatus and SpinDownAdvanced capabilities used below all come
     * from this sensor.
     */
    private BTLESensor kickr() {
        return new BTLESensor("Wahoo KICKR 1A2B", SensorType.BIKE_POWER).with(Type.CYC_POWER_METER_MEASUREMENT)
                .with(WAHOO_CP).connect();
    }

    @Test
    public void ergModeAndGradeAreWrittenAndConfirmedByResponses() {
        sensor = kickr();
        Kickr kickr = sensor.cap(CapabilityType.Kickr);

        assertTrue(kickr.sendSetErgMode(250));
        // 250 W is 0x00FA, sent low byte first after the 0x42 op code.
        sensor.expectWritten(0x42, 0xFA, 0x00); // set ERG mode, 250 W
        assertEquals(Integer.MIN_VALUE, kickr.getErgModePower()); // not confirmed yet
        sensor.send(WAHOO_CP, 0x01, 0x42, 0x01, 0x01); // response to 0x42: success
        // The reply carries no wattage, so the confirmed 250 comes from the pending request once
        // its success reply lands.
        assertEquals(250, kickr.getErgModePower());

        // Grade 5 % maps -1..1 onto 0..65536: 34406.
        assertTrue(kickr.sendSetSimModeGrade(0.05f));
        // (0.05 + 1) / 2 * 65536 gives 34406, which is 0x8666 and is sent low byte first as 0x66,
        // 0x86.
        sensor.expectWritten(0x46, 0x66, 0x86);
        sensor.send(WAHOO_CP, 0x01, 0x46, 0x01, 0x01);
        assertEquals(Float.MIN_VALUE, kickr.getSimModeGrade(), 0); // held for SIM mode, still in ERG
        // 1.5 lies outside -1..1, so the call throws instead of clamping the grade.
        assertThrows(IllegalArgumentException.class, () -> kickr.sendSetSimModeGrade(1.5f));
    }

    @Test
    public void calibrationStatusOffersSpinDownWhichFailsBackToReady() {
        sensor = kickr();
        CalibrationStatus status = sensor.cap(CapabilityType.CalibrationStatus);
        // The answer is tri-state: null means the trainer has not yet answered the 0x5E query, not
        // that no calibration is needed.
        assertNull(status.isRequired(CalibrationType.BRAKE_STRENGTH_SPINDOWN));

        // The helper asked for the calibration capabilities on connect (0x5E); the trainer
        // supports and requires a brake-strength spindown (0x0004) only.
        sensor.send(WAHOO_CP, 0x01, 0x5E, 0x01, 0x01, 0x04, 0x00, 0x04, 0x00);
        // The supported and required masks both carry 0x0004 only. So brake-strength spindown
        // reads true, and manual zero reads false rather than null once the reply is in.
        assertTrue(status.isRequired(CalibrationType.BRAKE_STRENGTH_SPINDOWN));
        assertFalse(status.isSupported(CalibrationType.MANUAL_ZERO));

        SpinDownAdvanced spinDown = sensor.cap(CapabilityType.SpinDownAdvanced);
        assertTrue(spinDown.startSpindown(false));
        sensor.expectWritten(0x49);
        // The state moves to BRAKE_OFF_SPINUP as soon as the 0x49 write is made, ahead of any
        // reply.
        assertEquals(SpinDownAdvanced.State.BRAKE_OFF_SPINUP, spinDown.getSpindownState());
        sensor.send(WAHOO_CP, 0x01, 0x49, 0x03); // unspecified error
        // An error reply returns the spindown to READY rather than leaving it partway through.
        assertEquals(SpinDownAdvanced.State.READY, spinDown.getSpindownState());
    }

    @Test
    public void calibrationStatusReachesItsListenerOnTheMainThread() {
        sensor = kickr();
        CalibrationStatus status = sensor.cap(CapabilityType.CalibrationStatus);
        List<Thread> threads = new ArrayList<>();
        // Records the thread of each callback, so the assertion below checks both that exactly one
        // notification came and that it ran on the main looper.
        status.addListener(data -> threads.add(Thread.currentThread()));
        sensor.send(WAHOO_CP, 0x01, 0x5E, 0x01, 0x01, 0x04, 0x00, 0x04, 0x00);
        assertEquals(List.of(Looper.getMainLooper().getThread()), threads);
    }

    /** Starts the serial check behind feature 20 on a connected trainer, up to its device info request. */
    private KickrSerialCheck beginSerialCheck(List<String> heard) {
        sensor = kickr();
        sensor.cap(CapabilityType.Kickr);
        KickrSerialCheck check = sensor.helper(KickrSerialCheckHelper.class);
        check.addListener(HelperHost.recorder(KickrSerialCheck.Listener.class, heard));
        // begin() issues the device info read straight away; callers carry on by feeding the 0x0A
        // reply.
        check.begin();
        sensor.expectWrittenOpCode(0x0A); // read device info
        return check;
    }

    @Test
    public void serialCheckAsksForTheSerialAndGivesUpAfterThreeBadOnes() {
        List<String> heard = new ArrayList<>();
        KickrSerialCheck check = beginSerialCheck(heard);
        assertEquals(KickrSerialCheckState.PROCESSING, check.getState());
        // The board reports serial 0xFFFFFFFF (unset) and ANT id 0x1234.
        sensor.send(WAHOO_CP, 0x01, 0x0A, 0x01, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0x34, 0x12);
        // With the serial reported as unset, the check waits for the user to type one.
        assertEquals(KickrSerialCheckState.AWAITING_SERIAL_INPUT, check.getState());
        // None of these three inputs is accepted as a serial, and after the third the check gives
        // up instead of asking again.
        for (String typed : new String[] {"TRNR-12", "0", "serial"}) {
            check.setInputSerial(typed);
        }
        BTLESensor.settle(0);
        assertEquals(List.of("onRequireInputSerial()", "onRequireInputSerial()", "onRequireInputSerial()",
                "onFailed[INVALID_SERIAL_INPUT]"), heard);
        // A failed check falls back to READY, the same end state as in the two failure tests
        // below.
        assertEquals(KickrSerialCheckState.READY, check.getState());
    }

    @Test
    public void serialCheckFailsWhenTheSerialCannotBeRead() {
        List<String> heard = new ArrayList<>();
        KickrSerialCheck check = beginSerialCheck(heard);
        sensor.send(WAHOO_CP, 0x01, 0x0A, 0x03); // unspecified error: no status byte, no serial
        // A failed device info read is reported as BLUETOOTH_ERROR, without asking the user for a
        // serial.
        assertEquals(List.of("onFailed[BLUETOOTH_ERROR]"), heard);
        assertEquals(KickrSerialCheckState.READY, check.getState());
    }

    @Test
    public void serialCheckReportsAFailedBrakeStrengthWrite() {
        List<String> heard = new ArrayList<>();
        KickrSerialCheck check = beginSerialCheck(heard);
        sensor.send(WAHOO_CP, 0x01, 0x0A, 0x01, 0x01, 0x39, 0x30, 0x00, 0x00, 0x34, 0x12); // serial 12345
        // A readable serial skips user input and moves straight on to the brake strength factor.
        sensor.expectWritten(0x5D); // read the brake strength factor
        sensor.send(WAHOO_CP, 0x01, 0x5D, 0x01, 0x01, 0xDC, 0x05); // 1.5, written back as read
        // 0xDC, 0x05 is 1500, so the factor travels in thousandths; the write repeats the bytes
        // just read.
        sensor.expectWritten(0x5B, 0xDC, 0x05);
        sensor.send(WAHOO_CP, 0x01, 0x5B, 0x03); // unspecified error: no factor echoed
        // A failed write ends the check with the same BLUETOOTH_ERROR as a failed read.
        assertEquals(List.of("onFailed[BLUETOOTH_ERROR]"), heard);
        assertEquals(KickrSerialCheckState.READY, check.getState());
    }

    @Test
    public void failedReadsReachTheTrainerListeners() {
        sensor = kickr();
        BikeTrainer trainer = sensor.cap(CapabilityType.BikeTrainer);
        Kickr kickr = sensor.cap(CapabilityType.Kickr);
        CalibrationStatus status = sensor.cap(CapabilityType.CalibrationStatus);
        List<String> heard = new ArrayList<>();
        // All three listeners write into one list, so the assertion also fixes the order in which
        // the four failures are reported.
        trainer.addListener(HelperHost.recorder(BikeTrainer.Listener.class, heard));
        kickr.addListener(HelperHost.recorder(Kickr.Listener.class, heard));
        status.addListener(HelperHost.recorder(CalibrationStatus.Listener.class, heard));

        // A failed read is answered with its op code and the response code only.
        trainer.sendGetTemperature();
        sensor.expectWritten(0x08);
        sensor.send(WAHOO_CP, 0x01, 0x08, 0x03);
        trainer.sendGetCalibrationInfo();
        // Unlike the neighbouring reads, only the op code of the calibration info request is
        // checked here.
        sensor.expectWrittenOpCode(0x09);
        sensor.send(WAHOO_CP, 0x01, 0x09, 0x03);
        assertTrue(kickr.sendGetBikeTrainerMode());
        sensor.expectWritten(0x4A);
        sensor.send(WAHOO_CP, 0x01, 0x4A, 0x03);
        assertTrue(status.sendGetCalibrationStatus());
        sensor.expectWritten(0x5E);
        sensor.send(WAHOO_CP, 0x01, 0x5E, 0x03);
        // Failed reads still call back, with the success flag false and the value null, or
        // Integer.MIN_VALUE for the int temperature.
        assertEquals(List.of("onGetTemperatureResponse[false, -2147483648]", "onGetCalibrationInfoResponse[false, null]",
                "onGetBikeTrainerModeResponse[false, null]", "onCalibrationStatus[null]"), heard);
    }

    @Test
    public void kickrFeatureIsSetBehindTheGate() {
        sensor = kickr();
        sensor.cap(CapabilityType.Kickr);
        // The KickrCfg capability stays absent while its gate is off, yet its helper exists on the
        // sensor and is fetched by class.
        assertNull(sensor.sc.getCurrentCapability(CapabilityType.KickrCfg)); // feature 20 is off
        KickrCfgHelper cfg = sensor.helper(KickrCfgHelper.class);

        assertTrue(cfg.sendSetKickrFeatureEnabled(KickrFeature.ERG_MODE_POWER_SMOOTHING, true));
        sensor.expectWritten(0x54, 0x06, 0x01);
        // The reply echoes the request's bytes after the success code, and only then is the
        // feature recorded as enabled.
        sensor.send(WAHOO_CP, 0x01, 0x54, 0x01, 0x01, 0x06, 0x01);
        assertEquals(Boolean.TRUE, cfg.isKickrFeatureEnabled(KickrFeature.ERG_MODE_POWER_SMOOTHING));
        // A feature that was never set or reported stays null (unknown) rather than false.
        assertNull(cfg.isKickrFeatureEnabled(KickrFeature.CONSUME_ANT_CADENCE));
    }

    @Test
    public void climbTiltIsSetAndFollowsEvents() {
        sensor = new BTLESensor("KICKR CLIMB 1A2B", SensorType.BIKE_POWER).with(Type.WAHOO_ADVANCED_TRAINER_CONTROL_POINT)
                .connect();
        KickrAdvanced climb = sensor.cap(CapabilityType.KickrAdvanced);

        // -250 is 0xFF06 in 16-bit two's complement, sent low byte first as 0x06, 0xFF.
        assertTrue(climb.sendSetTargetTilt(-2.5));
        sensor.expectWritten(0x66, 0x06, 0xFF); // -250 hundredths of a degree
        sensor.send(Type.WAHOO_ADVANCED_TRAINER_CONTROL_POINT, 0xFE, 0x66, 0x01, 0x06, 0xFF);
        assertEquals(-2.5, climb.getTargetTilt(), 0);
        sensor.send(Type.WAHOO_ADVANCED_TRAINER_CONTROL_POINT, 0xFD, 0x34, 0x2C, 0x01); // tilt now 3.00
        // 0x012C is 300 hundredths, so 3.00. The current tilt is tracked apart from the 2.5 target
        // set above.
        assertEquals(3.0, climb.getTilt(), 0);
    }

    @Test
    public void climbTiltLimitsAreInPercent() {
        sensor = new BTLESensor("KICKR CLIMB 1A2B", SensorType.BIKE_POWER).with(Type.WAHOO_ADVANCED_TRAINER_CONTROL_POINT)
                .connect();
        KickrAdvanced climb = sensor.cap(CapabilityType.KickrAdvanced);

        // 0xFE0C is -500 and 0x03E8 is 1000, both in hundredths, giving the -5.00 to 10.00 range.
        sensor.send(Type.WAHOO_ADVANCED_TRAINER_CONTROL_POINT, 0xFE, 0x69, 0x01, 0x0C, 0xFE, 0xE8, 0x03); // -5.00 to 10.00
        assertEquals(-5.0, climb.getTiltLimitMinimum(), 0);
        assertEquals(10.0, climb.getTiltLimitMaximum(), 0);
        // 0xFF38 is -200 and 0x07D0 is 2000; this later frame replaces both limits.
        sensor.send(Type.WAHOO_ADVANCED_TRAINER_CONTROL_POINT, 0xFD, 0x35, 0x38, 0xFF, 0xD0, 0x07); // -2.00 to 20.00
        assertEquals(-2.0, climb.getTiltLimitMinimum(), 0);
        assertEquals(20.0, climb.getTiltLimitMaximum(), 0);
    }

    @Test
    public void powerMeterCrankLengthAndManualZeroAfterAFailure() {
        sensor = new BTLESensor("Stages 1234", SensorType.BIKE_POWER).with(Type.CYC_POWER_METER_MEASUREMENT)
                .withValue(Type.CYC_POWER_METER_FEATURE, 0x00, 0x10, 0x00, 0x00) // bit 12: crank length settable
                .with(Type.CYC_POWER_METER_CONTROL_POINT).connect();
        CrankLength crankLength = sensor.cap(CapabilityType.CrankLength);
        ManualZeroCalibration zero = sensor.cap(CapabilityType.ManualZeroCalibration);

        // The features are read after connecting, so the test polls for up to 2000 ms for the
        // crank-length flag instead of asserting at once.
        BTLESensor.runUntil("features read", 2_000, () -> Boolean.TRUE.equals(crankLength.isSetCrankLengthSupported()));
        List<String> heard = new ArrayList<>();
        zero.addListener(HelperHost.recorder(ManualZeroCalibration.Listener.class, heard));
        assertTrue(zero.sendStartManualZeroCalibration());
        sensor.expectWritten(0x0C);
        sensor.send(Type.CYC_POWER_METER_CONTROL_POINT, 0x20, 0x0C, 0x04); // operation failed, no offset
        // A failed zero calibration reports false with no result object.
        assertEquals(List.of("onManualZeroCalibrationResult[false, null]"), heard);

        assertTrue(crankLength.sendSetCrankLength(Distance.fromMillimeters(172.5)));
        // 172.5 mm goes out as 1725 (0x06BD), so the length travels in tenths of a millimetre.
        sensor.expectWritten(0x04, 0xBD, 0x06);
        sensor.send(Type.CYC_POWER_METER_CONTROL_POINT, 0x20, 0x04, 0x01);
        assertEquals(172.5, crankLength.getCrankLength().asMillimeters(), 1e-9);

        // The earlier failed attempt does not stop a second zero calibration from being sent.
        assertTrue(zero.sendStartManualZeroCalibration());
        sensor.expectWritten(0x0C);
        sensor.send(Type.CYC_POWER_METER_CONTROL_POINT, 0x20, 0x0C, 0x01, 0x34, 0x12);
        // The offset arrives low byte first, so 0x34, 0x12 reads as 0x1234.
        assertEquals(0x1234, zero.getManualZeroCalibrationResult().getTorqueOffset());
    }
}
