/*
 * Tests the GymConnect fitness-equipment helpers against a BTLESensor whose GATT server is a
 * Robolectric shadow. Each test builds a sensor that advertises the GymConnect service code, adds
 * the characteristics it needs, connects, and then sends notification bytes. It checks the
 * capabilities that the connection registers, or the calls that HelperHost.recorder writes as
 * strings into a list. The first test merges a two-packet measurement and sets a target power and
 * an incline. The next two cover the user data control point, and the last mixes the standard
 * heart-rate characteristic with the GymConnect one.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.conn.characteristics.HelperHost.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGattDescriptor;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.GenericCadence;
import com.ralrevio.connector.capabilities.GenericSpeed;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement.FEMeasurementDataType;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.conn.devices.btle.BTLEService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Fitness equipment over its measurement characteristic (one reading split over two
 * packets, feeding the FE, heart-rate and generic helpers), its control point, subscribed on connect,
 * and its user data control point.
 */
@RunWith(RobolectricTestRunner.class)
public class FitnessEquipmentHelpersTest {

    /**
     * Each test assigns this, and tearDown closes it after every test, which shuts its connector
     * down.
     */
    private BTLESensor bike;

    @After
    public void tearDown() {
        bike.close();
    }

    @Test
    public void splitMeasurementIsMergedAndTargetPowerIsSet() {
        // advertising and with must be called before connect, because connect gives the
        // characteristics to the shadow server as it opens the link.
        bike = new BTLESensor("Gym Bike 7", SensorType.FITNESS_EQUIP)
                .advertising(BTLEService.Type.GYMCONNECT.getCode()).with(Type.GYMCONN_FE_MEASUREMENT)
                .with(Type.GYMCONN_FE_CONTROL_CONTROL_POINT).connect();
        // Answers come on the control point: the library switched them on there.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                bike.clientConfig(Type.GYMCONN_FE_CONTROL_CONTROL_POINT));

        // First packet (0x10) with flag byte 1: heart rate 140.
        bike.send(Type.GYMCONN_FE_MEASUREMENT, 0x11, 0x01, 140);
        // Last packet (0x20) with flag byte 1 and elapsed time: 600 s, speed 25.50 km/h,
        // cadence 90.5 rpm, 100 movements, distance 1000 m.
        bike.send(Type.GYMCONN_FE_MEASUREMENT, 0x61, 0x78, 0x58, 0x02, 0xF6, 0x09, 0x89, 0x03, 100, 0, 0xE8, 0x03, 0);

        // Both packets end up in one reading: heart rate 140 comes from the first, and distance
        // from the last as the 3-byte little-endian E8 03 00, which is 1000 m.
        FEMeasurement.Data reading = ((FEMeasurement) bike.cap(CapabilityType.FEMeasurement)).getFEMeasurementData();
        assertEquals(140, reading.getValue(FEMeasurementDataType.HEARTRATE_BPM));
        assertEquals(1000, ((com.ralrevio.common.datatypes.Distance) reading.getValue(
                FEMeasurementDataType.HORIZONTAL_DISTANCE)).asMeters(), 0);
        assertEquals(140, ((Heartrate) bike.cap(CapabilityType.Heartrate)).getHeartrateData().getHeartrateBpm());
        // The bytes F6 09 read little-endian as 2550 hundredths, which is 25.50 km/h.
        assertEquals(25.5, ((GenericSpeed) bike.cap(CapabilityType.GenericSpeed)).getSpeedData().getSpeed()
                .asKilometersPerHour(), 1e-9);
        // The bytes 89 03 read little-endian as 905 tenths, which is 90.5 rpm.
        assertEquals(90.5, ((GenericCadence) bike.cap(CapabilityType.GenericCadence)).getCadenceData().getCadence()
                .asEventsPerMinute(), 1e-9);

        // cap waits up to 2 s for the capability to be registered before returning it.
        FEControl control = bike.cap(CapabilityType.FEControl);
        List<String> heard = new ArrayList<>();
        control.addListener(recorder(FEControl.Listener.class, heard));
        control.sendSetTargetPower(200);
        // The op code 27 is followed by 200 W as little-endian C8 00.
        bike.expectWritten(27, 0xC8, 0x00);
        // A response is FE, then the echoed op code, then the result; result 1 is reported with a
        // null error.
        bike.send(Type.GYMCONN_FE_CONTROL_CONTROL_POINT, 0xFE, 27, 0x01);
        bike.send(Type.GYMCONN_FE_CONTROL_CONTROL_POINT, 0xFE, 27, 0x03); // invalid parameter
        // Only the last two entries are compared, so anything the listener heard earlier is not
        // checked.
        assertEquals(List.of("onSetValueRsp[TARGET_POWER, null]", "onSetValueRsp[TARGET_POWER, INVALID_PARAMETER]"),
                heard.subList(heard.size() - 2, heard.size()));
        assertNull(bike.sc.getCurrentCapability(CapabilityType.GenericPower)); // no power in the reading

        // The features asked for on connect are refused: op code not supported, no feature mask.
        bike.send(Type.GYMCONN_FE_CONTROL_CONTROL_POINT, 0xFE, 0x01, 0x02);
        // This answers op code 1, which the library sent on connect; with result 2 there is no
        // feature mask.
        assertEquals("onFEControlFeatures[GET_FAILED, null]", heard.get(heard.size() - 1));
        control.sendSetIncline(-2.5); // a decline, in hundredths of a percent, signed as the limits read
        // -2.5 % is -250 hundredths, which is 0xFF06 in 16-bit two's complement and goes out
        // little-endian as 06 FF.
        bike.expectWritten(23, 0x06, 0xFF);
        bike.send(Type.GYMCONN_FE_CONTROL_CONTROL_POINT, 0xFE, 102, 0x04); // incline limits: failed, no limits sent
        assertEquals("onFEControlValueSettings[GET_FAILED, INCLINATION, null]", heard.get(heard.size() - 1));
    }

    @Test
    public void supportedWorkoutFormatsAndRefusal() {
        bike = new BTLESensor("Gym Bike 7", SensorType.FITNESS_EQUIP)
                .advertising(BTLEService.Type.GYMCONNECT.getCode()).with(Type.GYMCONN_FE_USER_DATA_CONTROL_POINT).connect();
        FEUserDataControlPoint udcp = bike.cap(CapabilityType.FEUserDataControlPoint);
        List<String> heard = new ArrayList<>();
        udcp.addListener(recorder(FEUserDataControlPoint.Listener.class, heard));

        // SUCCESS only means that the request went out; the answer reaches the listener later.
        assertEquals(FEUserDataControlPoint.FEResult.SUCCESS, udcp.sendGetSupportedWorkouts());
        bike.expectWritten(0x0B);
        // Vendor 1, then the format bit mask: formats 0, 2 and 9.
        bike.send(Type.GYMCONN_FE_USER_DATA_CONTROL_POINT, 0xFE, 0x0B, 0x01, 0x01, 0x00, 0x05, 0x02);
        // An unknown event code adds nothing to heard, which is why the list below holds exactly
        // two entries.
        bike.send(Type.GYMCONN_FE_USER_DATA_CONTROL_POINT, 0xFD, 0x7F); // an event code this side does not know
        udcp.sendGetSupportedWorkouts();
        // Result 2 on the second request is reported as FAILED with no vendor and no formats.
        bike.send(Type.GYMCONN_FE_USER_DATA_CONTROL_POINT, 0xFE, 0x0B, 0x02); // op code not supported
        // Vendor bytes 01 00 map to WAHOO_FITNESS. In the mask 05 02, bits 0 and 2 of the first
        // byte and bit 1 of the second byte give formats 0, 2 and 9.
        assertEquals(List.of("onGetSupportedWorkoutsResult[SUCCESS, WAHOO_FITNESS, [0, 2, 9]]",
                "onGetSupportedWorkoutsResult[FAILED, null, null]"), heard);
    }

    @Test
    public void uploadEndedByAnEquipmentEventFreesTheControlPoint() {
        bike = new BTLESensor("Gym Bike 7", SensorType.FITNESS_EQUIP)
                .advertising(BTLEService.Type.GYMCONNECT.getCode()).with(Type.GYMCONN_FE_USER_DATA_CONTROL_POINT).connect();
        FEUserDataControlPoint udcp = bike.cap(CapabilityType.FEUserDataControlPoint);
        List<String> heard = new ArrayList<>();
        udcp.addListener(recorder(FEUserDataControlPoint.Listener.class, heard));
        // toString gives the item the name "workout" that appears in the recorded listener
        // strings.
        FEUserDataControlPoint.FEUploadItem workout = new FEUserDataControlPoint.FEUploadItem() {
            public byte[] getUploadData() {
                return new byte[] {1, 2, 3};
            }

            public FEUserDataControlPoint.FEVendor getVendor() {
                return FEUserDataControlPoint.FEVendor.WAHOO_FITNESS;
            }

            public FEUserDataControlPoint.FEItemType getItemType() {
                return FEUserDataControlPoint.FEItemType.WORKOUT_PROGRAM;
            }

            public byte getItemFormatID() {
                return 2;
            }

            public String toString() {
                return "workout";
            }
        };

        assertEquals(FEUserDataControlPoint.FEResult.SUCCESS, udcp.sendUploadItem(workout));
        // The last byte is the item's format ID, 2.
        bike.expectWritten(0x1F, 0x01, 0x00, 0x01, 0x00, 0x02); // begin upload
        // An equipment event, rather than a response, ends the upload as FAILED.
        bike.send(Type.GYMCONN_FE_USER_DATA_CONTROL_POINT, 0xFD, 0x0B, 0x05); // event: upload error 5
        assertEquals(List.of("onSendUploadItemResult[FAILED, workout]"), heard);
        // Getting SUCCESS again shows that the failed upload no longer holds the control point.
        assertEquals(FEUserDataControlPoint.FEResult.SUCCESS, udcp.sendUploadItem(workout));
    }

    /** Equipment that also offers the standard heart-rate characteristic connects; both feed one HRM_Helper. */
    @Test
    public void equipmentWithHeartRateCharacteristicConnects() {
        // Both characteristics are present, and connect must still succeed.
        bike = new BTLESensor("Gym Bike 7", SensorType.FITNESS_EQUIP).advertising(BTLEService.Type.GYMCONNECT.getCode())
                .with(Type.HEARTRATE_MEASUREMENT).with(Type.GYMCONN_FE_MEASUREMENT).connect();
        // With flags 00, the Heart Rate Measurement value is a single byte, so 72 bpm.
        bike.send(Type.HEARTRATE_MEASUREMENT, 0x00, 72);
        assertEquals(72, ((Heartrate) bike.cap(CapabilityType.Heartrate)).getHeartrateData().getHeartrateBpm());
    }
}
