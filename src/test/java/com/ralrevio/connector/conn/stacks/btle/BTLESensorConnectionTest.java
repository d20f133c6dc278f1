/*
 * Drives a full BTLE heart-rate connection against a simulated strap. Each test asks
 * HardwareConnector for a connection, and the host helper plays the scan, the advertisement and
 * the GATT server while runUntil moves time forward. The listener records state changes and errors
 * as strings in events, and new capability types in capabilities, so the tests can assert the
 * exact order of transitions. connect is the shared path from the request to a connected GATT
 * link. The tests build on it to cover notifications and heart-rate values, cancelling during the
 * scan, and a lost link that is recovered; tearDown shuts the connector down after each one.
 */
package com.ralrevio.connector.conn.stacks.btle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import androidx.annotation.NonNull;

import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * HardwareConnector.requestSensorConnection connects a BTLE
 * heart-rate strap (SensorConnectionImplem, BTLEDevice, BTLEGattSM, BTLEGattCallback) whose GATT
 * server Robolectric's shadows play, and reads the heart rate from 0x2A37 notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class BTLESensorConnectionTest {

    /**
     * The same address is used to find the connection by its id and to report the shadow GATT link
     * up or down.
     */
    private static final String ADDRESS = "C4:7C:8D:6A:3E:31";

    private final BTLEHost host = new BTLEHost();

    /**
     * State names and "error X" strings in the order they arrive. The list is compared whole, so
     * any extra or missing transition fails the test.
     */
    private final List<String> events = new ArrayList<>();

    private final List<CapabilityType> capabilities = new ArrayList<>();

    private final SensorConnection.Listener listener = new SensorConnection.Listener() {
        @Override
        public void onSensorConnectionStateChanged(@NonNull SensorConnection sc, @NonNull SensorConnectionState state) {
            events.add(state.name());
        }

        @Override
        public void onNewCapabilityDetected(@NonNull SensorConnection sc, @NonNull CapabilityType type) {
            capabilities.add(type);
        }

        @Override
        public void onSensorConnectionError(@NonNull SensorConnection sc, @NonNull SensorConnectionError error) {
            events.add("error " + error);
        }
    };

    /**
     * Created after host, so the adapter, permissions and location are already set up; both
     * connector callbacks are ignored.
     */
    private final HardwareConnector hc = new HardwareConnector(host.app, new HardwareConnector.Listener() {
        @Override
        public void onHardwareConnectorStateChanged(@NonNull NetworkType networkType, @NonNull HardwareConnectorState state) {
        }

        @Override
        public void onFirmwareUpdateRequired(@NonNull SensorConnection sc, @NonNull String current, @NonNull String recommended) {
        }
    });

    /**
     * Its name matches the local name that connect advertises.
     */
    private final BluetoothDevice strap = host.device(ADDRESS, "TICKR 1A2B");

    /**
     * The Heart Rate Measurement characteristic, with notify only. Fields are fresh for each test,
     * so connect adds its descriptor just once per instance.
     */
    private final BluetoothGattCharacteristic hrMeasurement = new BluetoothGattCharacteristic(uuid(0x2A37),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

    @After
    public void tearDown() {
        // Shuts the connector down after each test, whatever state the test left it in.
        hc.shutdown();
    }

    private static UUID uuid(int code) {
        // Widens a 16-bit assigned number into the Bluetooth base UUID; for example, 0x2A37 gives
        // 00002a37-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", code));
    }

    /** Requests the connection and plays the strap until the GATT link is up; returns its gatt. */
    private ShadowBluetoothGatt connect(SensorConnection sc) {
        // The connection first looks for the strap's advertisement, then opens a GATT link.
        BTLEHost.runUntil("scan started", 2_000, () -> !shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The advertisement lists service 0x180D at RSSI -60 and goes to the one scan that is
        // running.
        host.advertise(strap, BTLEHost.advertisement("TICKR 1A2B", 0x180D), -60);
        BTLEHost.runUntil("gatt opened", 5_000, () -> !shadowOf(strap).getBluetoothGatts().isEmpty());

        // The link the connection opened; its shadow plays the strap's GATT server from here on.
        BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
        ShadowBluetoothGatt server = shadowOf(gatt);
        BluetoothGattService heartRate = new BluetoothGattService(uuid(0x180D), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        hrMeasurement.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        heartRate.addCharacteristic(hrMeasurement);
        // The service and the notification permission are registered before the link is reported
        // up, so they are already there once the connection is live.
        server.addDiscoverableService(heartRate);
        server.allowCharacteristicNotification(hrMeasurement);
        server.notifyConnection(ADDRESS);

        BTLEHost.runUntil("connected", 5_000, sc::isConnected);
        return server;
    }

    private void notifyHeartRate(ShadowBluetoothGatt server, byte... value) {
        hrMeasurement.setValue(value);
        // Calls the GATT callback directly, as the radio would, on the test thread. The value is
        // also set on the characteristic, so reading either the characteristic or the passed bytes
        // gives the same data.
        server.getGattCallback().onCharacteristicChanged(shadowOf(strap).getBluetoothGatts().get(0), hrMeasurement, value);
    }

    @Test
    public void connectsReadsHeartRateAndDisconnects() {
        BTLEConnectionParams cp = new BTLEConnectionParams(strap, SensorType.HEARTRATE);
        SensorConnection sc = hc.requestSensorConnection(cp, listener);
        // The same connection is returned both for its params and for its id, "BTLE-" followed by
        // the address.
        assertSame(sc, hc.getSensorConnection(cp));
        assertSame(sc, hc.getSensorConnection("BTLE-" + ADDRESS));
        ShadowBluetoothGatt server = connect(sc);

        // Notifications were switched on in the strap's client characteristic configuration.
        BTLEHost.runUntil("notifications enabled", 3_000,
                () -> Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, server.getLatestWrittenBytes()));

        // With bit 0 of the flags clear, the single following byte is the rate: 72 bpm.
        notifyHeartRate(server, (byte) 0x00, (byte) 72); // flags: 8-bit value
        BTLEHost.runUntil("heart rate", 2_000, () -> sc.getCurrentCapability(CapabilityType.Heartrate) != null);
        Heartrate heartrate = (Heartrate) sc.getCurrentCapability(CapabilityType.Heartrate);
        assertEquals(72, heartrate.getHeartrateData().getHeartrateBpm());

        // With bit 0 set, the rate is 16 bits little-endian: 0x009A = 154 bpm.
        notifyHeartRate(server, (byte) 0x01, (byte) 0x9A, (byte) 0x00); // flags: 16-bit value
        // This waits on the Heartrate object read earlier, so the test needs that same object
        // updated with the new value.
        BTLEHost.runUntil("second heart rate", 2_000, () -> heartrate.getHeartrateData().getHeartrateBpm() == 154);
        assertTrue(sc.getCurrentCapabilities().contains(CapabilityType.Heartrate));
        assertTrue(capabilities.contains(CapabilityType.Heartrate));

        sc.disconnect();
        // After the DISCONNECTED event, the GATT must be closed and the connector must hold no
        // connections.
        BTLEHost.runUntil("disconnected", 3_000, () -> events.contains("DISCONNECTED"));
        assertTrue(server.isClosed());
        assertTrue(hc.getSensorConnections().isEmpty());
        // DISCONNECTING must come between CONNECTED and DISCONNECTED.
        assertEquals(Arrays.asList("CONNECTING", "CONNECTED", "DISCONNECTING", "DISCONNECTED"), events);
    }

    @Test
    public void cancelledBeforeFoundStopsLookingForIt() {
        SensorConnection sc = hc.requestSensorConnection(new BTLEConnectionParams(strap, SensorType.HEARTRATE), listener);
        // The strap is never advertised in this test, so the connection stays in its scan.
        BTLEHost.runUntil("scan started", 2_000, hc::isDiscovering);
        sc.disconnect();
        BTLEHost.runUntil("scan stopped", 2_000, () -> !hc.isDiscovering());
        assertTrue(shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Cancelling before the strap is found goes straight to DISCONNECTED, with no
        // DISCONNECTING.
        assertEquals(Arrays.asList("CONNECTING", "DISCONNECTED"), events);
    }

    @Test
    public void lostLinkIsReportedAndReconnected() {
        SensorConnection sc = hc.requestSensorConnection(new BTLEConnectionParams(strap, SensorType.HEARTRATE), listener);
        ShadowBluetoothGatt server = connect(sc);

        // The strap's side reports the link down without the connection asking for it.
        server.notifyDisconnection(ADDRESS);
        BTLEHost.runUntil("link lost", 2_000, () -> events.contains("error " + SensorConnectionError.BTLE_CONNECTION_LOST));
        // After the error the connection is back in CONNECTING, not DISCONNECTED, and the old GATT
        // is closed.
        assertEquals(SensorConnectionState.CONNECTING, sc.getConnectionState());
        assertTrue(server.isClosed());

        // After recovering it opens a new link by itself, and the strap is not advertising now.
        BTLEHost.runUntil("reconnecting", 30_000, () -> shadowOf(strap).getBluetoothGatts().size() == 2);

        // The new link never came up, so disconnecting waits out its 10 s timeout.
        hc.disconnectAllSensors();
        // 12 s covers the 10 s timeout plus a margin for the 100 ms steps.
        BTLEHost.runUntil("disconnected", 12_000, () -> sc.getConnectionState() == SensorConnectionState.DISCONNECTED);
        assertTrue(hc.getSensorConnections().isEmpty());
        // CONNECTING appears a second time, after the error, while recovery runs.
        assertEquals(Arrays.asList("CONNECTING", "CONNECTED", "error BTLE_CONNECTION_LOST", "CONNECTING", "DISCONNECTING",
                "DISCONNECTED"), events);
    }
}
