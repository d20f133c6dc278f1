/*
 * Drives simulated BTLE sensors through a connection and checks the capabilities each one exposes:
 * a heart-rate strap's battery, device information and link, a fan's control point, and a display
 * unit's control points. Each test builds a BTLESensor with the characteristics it offers and any
 * preset values, connects it, and takes capabilities through cap. It then pushes notifications
 * with send and checks the bytes the library wrote with expectWritten, always as a request
 * followed by its answer. The sensor each test builds is kept in one field so tearDown can close
 * it.
 */
package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.BatteryPercent;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.Connection;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.Headwind;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Battery, device information and link of a BTLE sensor, the fan, and the
 * display unit with its connection confirmation, each connected through HardwareConnector.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {

    /**
     * Set by each test and closed after it, so no connection outlives its test.
     */
    private BTLESensor sensor;

    @After
    public void tearDown() {
        sensor.close();
    }

    /**
     * Gives one int per char, the form withValue takes; for these ASCII names each char is one
     * byte of the characteristic's value.
     */
    private static int[] ascii(String s) {
        return s.chars().toArray();
    }

    @Test
    public void batteryDeviceInfoAndLink() {
        // The name and sensor type select the product; the heart-rate measurement characteristic
        // is offered, and the battery level and two device-information strings are preset so they
        // can be read.
        sensor = new BTLESensor("TICKR FIT 1A2B", SensorType.HEARTRATE).with(Type.HEARTRATE_MEASUREMENT)
                .withValue(Type.BATTERY_LEVEL, 42)
                .withValue(Type.DEVICE_MANUFACTURER_NAME, ascii("Wahoo Fitness"))
                .withValue(Type.DEVICE_SERIAL_NUMBER, ascii("12345")).connect();

        Battery battery = sensor.cap(CapabilityType.Battery);
        assertEquals(Battery.BatteryLevel.LOW, battery.getBatteryData().getBatteryLevel()); // 11 to 50 %
        BatteryPercent percent = sensor.cap(CapabilityType.BatteryPercent); // this product reports percent
        assertEquals(42, percent.getBatteryPercentData().getBatteryPercent());

        DeviceInfo info = sensor.cap(CapabilityType.DeviceInfo);
        assertEquals("Wahoo Fitness", info.getDeviceInfo(DeviceInfo.Type.MANUFACTURER_NAME));
        assertEquals("3512345", info.getDeviceInfo(DeviceInfo.Type.SERIAL_NUMBER)); // product id 35 leads

        Connection link = sensor.cap(CapabilityType.Connection);
        assertEquals(Connection.State.CONNECTED, link.getConnectionState());
        // The RSSI is answered asynchronously: sendGetRssi only reports that the request went out,
        // so the test polls getRssi until it reads -67, giving up at the 2_000 limit.
        sensor.setRssi(-67);
        assertTrue(link.sendGetRssi());
        BTLESensor.runUntil("rssi", 2_000, () -> link.getRssi() == -67);
    }

    @Test
    public void fanConfigurationMergesWithTheOneRead() {
        // Only the fan's control point is offered; the listener records each callback as a string.
        sensor = new BTLESensor("HEADWIND 1A2B", SensorType.HEADWIND).with(Type.WAHOO_HEADWIND_CONTROL_POINT).connect();
        Headwind fan = sensor.cap(CapabilityType.Headwind);
        List<String> heard = new ArrayList<>();
        fan.addListener(HelperHost.recorder(Headwind.Listener.class, heard));

        // Until the fan's configuration is known, a partial one cannot be sent: it is asked for.
        assertFalse(fan.sendSetConfiguration(90, 20, null, null, null, null));
        // Op code 0x05 with nothing after it: the configuration is read before any partial one can
        // be merged.
        sensor.expectWritten(0x05);
        // on the wire: heart-rate ceilings 120, 140, 160, 175; fan speed 15 to 95
        sensor.send(Type.WAHOO_HEADWIND_CONTROL_POINT, 0xFE, 0x05, 0x01, 120, 140, 160, 175, 15, 0, 95, 0);
        assertEquals(List.of("onConfiguration[3, 95, 15, 120, 140, 160, 175]"), heard); // max, min, ceilings
        // The maximum 90 and minimum 20 replace the read values, and the null ceilings are filled
        // from the cached configuration, so op 0x06 carries 120 to 175, then 20 and 90 as 16-bit
        // values.
        assertTrue(fan.sendSetConfiguration(90, 20, null, null, null, null));
        sensor.expectWritten(0x06, 120, 140, 160, 175, 20, 0, 90, 0);

        assertTrue(fan.sendSetFanSpeedPercent(55));
        sensor.expectWritten(0x02, 55);
        // 0xFD marks an event the fan sent on its own, not a response; it sets the cached speed to
        // 60.
        sensor.send(Type.WAHOO_HEADWIND_CONTROL_POINT, 0xFD, 0x01, 60); // the user turned it up
        assertEquals(60, fan.getFanSpeedPercent(), 0);

        // A refused set carries no value: the listener hears of the failure, the cache stays.
        assertTrue(fan.sendSetMode(Headwind.HeadwindMode.SPEED));
        sensor.expectWrittenOpCode(0x04);
        // Responses to the mode op (0x04) and the speed op (0x02), with results 0x03 and 0x05
        // instead of success.
        sensor.send(Type.WAHOO_HEADWIND_CONTROL_POINT, 0xFE, 0x04, 0x03);
        sensor.send(Type.WAHOO_HEADWIND_CONTROL_POINT, 0xFE, 0x02, 0x05);
        assertEquals(List.of("onMode[2, null]", "onFanSpeedPercent[2, 60.0]"), heard.subList(heard.size() - 2, heard.size()));
    }

    @Test
    public void displayBacklightAndConnectionConfirmation() {
        sensor = new BTLESensor("RFLKT", SensorType.DISPLAY).with(Type.DISPLAY_CONTROL_POINT)
                .with(Type.DATA_TRANSFER_CONTROL_POINT).with(Type.WAHOO_CONNECTION_CONTROL_POINT).connect();
        Rflkt rflkt = sensor.cap(CapabilityType.Rflkt);
        assertNull(rflkt.getConfigVersions()); // not answered yet

        // The set writes op 0x02 and the percentage; the response then echoes op 0x02 after the
        // 0x09 marker, with success 0x01 and 80.
        assertTrue(rflkt.sendSetBacklightPercent(80));
        sensor.expectWritten(0x02, 80);
        sensor.send(Type.DISPLAY_CONTROL_POINT, 0x09, 0x02, 0x01, 80); // response: success, 80 %
        assertEquals(80, rflkt.getBacklightPercent());
        // 0x0B leaves a bit clear in its byte: SOUTH_EAST is read as pressed, while NORTH_EAST,
        // whose bit is set, is not.
        sensor.send(Type.DISPLAY_CONTROL_POINT, 0x01, 0x10, 0x00, 0, 0x0B, 0x00); // a clear bit: pressed
        assertTrue(rflkt.isButtonPressed(DisplayButtonPosition.SOUTH_EAST));
        assertFalse(rflkt.isButtonPressed(DisplayButtonPosition.NORTH_EAST));

        ConfirmConnection confirm = sensor.cap(CapabilityType.ConfirmConnection);
        UUID app = UUID.fromString("5a0c6b1e-0d3f-4e61-9b7a-2f4c8d1e3a90");
        // The connection-init request is written at once and the app and device names are kept, so
        // they read back before the display answers, while the state waits for setup.
        assertTrue(confirm.requestConfirmation(ConfirmConnection.Role.MASTER, "Ride App", app, "Bar display"));
        sensor.expectWritten(0x02, 0x00); // connection init, master role
        assertEquals("Ride App", confirm.getAppName());
        assertEquals("Bar display", confirm.getDeviceName());
        assertEquals(ConfirmConnection.State.WAITING_SETUP, confirm.getState());
    }
}
