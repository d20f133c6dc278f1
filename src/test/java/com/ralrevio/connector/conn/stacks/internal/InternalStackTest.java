/*
 * Tests discovery of the phone's own sensors, and connection to them, through HardwareConnector on
 * Robolectric's sensor manager. Each test adds shadow sensors before starting the connector, so
 * INTERNAL discovery finds them, and discover collects the connection params it reports. The
 * barometer test then sends one sensor event and checks the pressure and the elevation derived
 * from it. The temperature test checks that two kinds of temperature sensor give two separate
 * connections. Starting and stopping the connector use SimSensorsTest's helpers.
 */
package com.ralrevio.connector.conn.stacks.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.PressureCapability;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.internal.SimSensorsTest;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

/** The phone's own sensors through INTERNAL discovery. */
@RunWith(RobolectricTestRunner.class)
public class InternalStackTest {

    @After
    public void shutdownConnector() {
        // Stops the connector started through SimSensorsTest.startConnector after each test.
        new SimSensorsTest().shutdownConnector();
    }

    @Test
    public void discoveryFindsThePhoneBarometerWhichGivesPressureAndElevation() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        // Sensors are added before startConnector, so they exist when discovery runs.
        sensors.addSensor(barometer);
        HardwareConnector hc = SimSensorsTest.startConnector();

        List<ConnectionParams> found = discover(hc);
        assertEquals(1, found.size());
        // Exactly one result, of type BAROM, for the single pressure sensor.
        assertEquals(SensorType.BAROM, found.get(0).getSensorType());

        SimSensorsTest.Recorder rec = new SimSensorsTest.Recorder();
        SensorConnection sc = hc.requestSensorConnection(found.get(0), rec);
        // Events only reach registered listeners, so this must come after requestSensorConnection.
        // The timestamp is in nanoseconds: one second.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, new float[]{900f /* hPa */})
                .setTimestamp(1_000_000_000L).build());
        // Runs what the event posted to the main looper before capabilities are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(rec.caps.contains(CapabilityType.PressureCapability));
        PressureCapability.Data data = ((PressureCapability) sc.getCurrentCapability(CapabilityType.PressureCapability)).getPressureData();
        // 900 hPa times 100 gives 90000 Pa, which is N/m².
        assertEquals(90000, data.getPressure().asNewtonPerMeterSquared(), 1e-6);
        // Standard atmosphere from 101325 Pa: 900 hPa stands about 1006 m up.
        assertEquals(1005.66, data.getStandardElevation().asMeters(), 0.01);
    }

    @Test
    public void aPhoneWithPlainAndAmbientTemperatureSensorsShowsAndConnectsBoth() {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_TEMPERATURE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));
        HardwareConnector hc = SimSensorsTest.startConnector();

        List<ConnectionParams> found = discover(hc);
        // found.toString() is the failure message, showing what was discovered if the count is
        // wrong.
        assertEquals(found.toString(), 2, found.size());
        // Each request gets its own connection, and a null listener is accepted.
        assertTrue(hc.requestSensorConnection(found.get(0), null) != hc.requestSensorConnection(found.get(1), null));
        assertEquals(2, hc.getSensorConnections().size());
    }

    /** Runs INTERNAL discovery and returns what it reported. */
    private static List<ConnectionParams> discover(HardwareConnector hc) {
        // Filled by the listener; the lost and RSSI callbacks are ignored.
        final List<ConnectionParams> found = new ArrayList<>();
        DiscoveryResult result = hc.startDiscovery(new DiscoveryListener() {
            @Override
            public void onDeviceDiscovered(@NonNull ConnectionParams cp) {
                found.add(cp);
            }

            @Override
            public void onDiscoveredDeviceLost(@NonNull ConnectionParams cp) {
            }

            @Override
            public void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams cp, int rssi) {
            }
        }, NetworkType.INTERNAL);
        // Runs anything discovery posted to the main looper before found is checked and returned.
        shadowOf(Looper.getMainLooper()).idle();
        // Results are kept per network type; only INTERNAL is checked here.
        assertEquals(DiscoveryResult.DiscoveryResultCode.SUCCESS, result.getResult(NetworkType.INTERNAL));
        return found;
    }
}
