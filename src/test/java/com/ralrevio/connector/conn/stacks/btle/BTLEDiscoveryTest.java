/*
 * Drives BTLE discovery through a fresh HardwareConnector in each test, feeding advertisements
 * through BTLEHost and recording each listener callback as a line of text, so a test compares the
 * whole sequence at once. A found line holds the name, sensor type, product type and signal
 * strength, so one string checks how an advertisement was classified. The tests cover
 * classification and signal updates, kept manufacturer data, the scan's periodic pause, and the
 * order in which discovery refusals are checked.
 */
package com.ralrevio.connector.conn.stacks.btle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * HardwareConnector.startDiscovery(listener, BTLE) scans through BTLEStack and
 * BTLEStackScanner, and reports the sensors the advertisements describe.
 */
@RunWith(RobolectricTestRunner.class)
public class BTLEDiscoveryTest {

    /**
     * Built for each test instance, so each test gets its own app, adapter and scanner.
     */
    private final BTLEHost host = new BTLEHost();

    /**
     * Lines are appended in callback order; asserting the exact list checks both what was reported
     * and that nothing else was.
     */
    private final List<String> events = new ArrayList<>();

    private final DiscoveryListener listener = new DiscoveryListener() {
        @Override
        public void onDeviceDiscovered(@NonNull ConnectionParams cp) {
            events.add("found " + cp.getName() + " " + cp.getSensorType() + " " + cp.getProductType() + " " + cp.getRssi());
        }

        @Override
        public void onDiscoveredDeviceLost(@NonNull ConnectionParams cp) {
            events.add("lost " + cp.getName());
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams cp, int rssi) {
            events.add("rssi " + cp.getName() + " " + rssi);
        }
    };

    /**
     * Field initialisers run in order, so host already exists and the connector is built on its
     * application; tearDown shuts it down after every test.
     */
    private final HardwareConnector hc = new HardwareConnector(host.app, new HardwareConnector.Listener() {
        @Override
        public void onHardwareConnectorStateChanged(@NonNull NetworkType networkType, @NonNull HardwareConnectorState state) {
        }

        @Override
        public void onFirmwareUpdateRequired(@NonNull SensorConnection sc, @NonNull String current, @NonNull String recommended) {
        }
    });

    @After
    public void tearDown() {
        hc.shutdown();
    }

    @Test
    public void advertisementsBecomeDiscoveredSensors() {
        assertEquals(DiscoveryResultCode.SUCCESS, hc.startDiscovery(listener, NetworkType.BTLE).getResult(NetworkType.BTLE));

        BluetoothDevice tickr = host.device("C4:7C:8D:6A:3E:11", "TICKR 1A2B");
        host.advertise(tickr, BTLEHost.advertisement("TICKR 1A2B", 0x180D), -61);
        // No service UUIDs: the name alone gives the product (a KICKR SNAP is fitness equipment).
        host.advertise(host.device("C4:7C:8D:6A:3E:12", "KICKR SNAP 0C4F"), BTLEHost.advertisement("KICKR SNAP 0C4F"), -70);
        // Neither a known service nor a known name: not a sensor.
        host.advertise(host.device("C4:7C:8D:6A:3E:13", "Speaker"), BTLEHost.advertisement("Speaker", 0x110B), -40);
        // A second advertisement from a device already found gives an rssi line, not another found
        // line.
        host.advertise(tickr, BTLEHost.advertisement("TICKR 1A2B", 0x180D), -55);

        assertEquals(Arrays.asList(
                "found TICKR 1A2B HEARTRATE WAHOO_TICKR -61",
                "found KICKR SNAP 0C4F FITNESS_EQUIP WAHOO_KICKR_SNAP -70",
                "rssi TICKR 1A2B -55"), events);
        // Only the TICKR and the KICKR SNAP count; the speaker was never added.
        assertEquals(2, hc.getDiscoveredConnectionParams().size());
        assertTrue(hc.isDiscovering(NetworkType.BTLE));

        hc.stopDiscovery(listener);
        // Stopping discovery must remove the scanner callback, not only clear the discovering
        // flag.
        assertTrue(shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(hc.isDiscovering(NetworkType.BTLE));
    }

    @Test
    public void firstAdvertisementKeepsItsManufacturerData() {
        hc.startDiscovery(listener, NetworkType.BTLE);
        // GymConnect service, then manufacturer data: id 0x0123, equipment type 5, flags 0x07 (QR code compatible)
        byte[] adv = BTLEHost.advertisement("Treadmill", 0xEE07);
        // Arrays.copyOf keeps the advertisement and pads it with six zero bytes, which arraycopy
        // then fills with the manufacturer data structure.
        byte[] withMfr = Arrays.copyOf(adv, adv.length + 6);
        System.arraycopy(new byte[] {5, (byte) 0xFF, 0x23, 0x01, 5, 7}, 0, withMfr, adv.length, 6);
        host.advertise(host.device("C4:7C:8D:6A:3E:41", "Treadmill"), withMfr, -50);

        // Only one device was advertised, so the first discovered params is the treadmill.
        BTLEAdvData advData = ((BTLEConnectionParams) hc.getDiscoveredConnectionParams().iterator().next()).getBTLEAdvData();
        assertEquals(0x0123, advData.getManufacturerId());
        assertEquals(true, advData.getAdvDataValue(BTLEAdvDataValue.Type.FITNESS_EQUIP_QR_CODE_COMPATIBLE).getValue());
    }

    @Test
    public void scanSleepsTwoSecondsInTwenty() {
        // BTLEStack's discovery poller scans for 18 s, stops the scan for 2 s, then scans again.
        hc.startDiscovery(listener, NetworkType.BTLE);
        // At 17.5 s the scan is still in its scanning phase.
        BTLEHost.settle(17_500);
        host.scan();
        // At 18.5 s the scan is in its 2 s pause: no scan callback is registered, yet discovery
        // still counts as on.
        BTLEHost.settle(1_000);
        assertTrue(shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(hc.isDiscovering(NetworkType.BTLE));
        // At 20.5 s the pause has ended and a new scan is running, so the next advertisement is
        // found.
        BTLEHost.settle(2_000);
        BluetoothDevice hrm = host.device("C4:7C:8D:6A:3E:21", "Wahoo HRM v2.1");
        host.advertise(hrm, BTLEHost.advertisement("Wahoo HRM v2.1", 0x180D), -65);
        // Nothing was advertised earlier, so the HRM is the only event.
        assertEquals(Arrays.asList("found Wahoo HRM v2.1 HEARTRATE WAHOO_BLUEHR -65"), events);
    }

    @Test
    public void discoveryIsRefusedWithoutLocationPermissionOrRadio() {
        LocationManager locationManager = host.app.getSystemService(LocationManager.class);
        // With both location providers off, location services count as disabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(DiscoveryResultCode.LOCATION_SERVICES_DISABLED, hc.startDiscovery(listener, NetworkType.BTLE).getResult(NetworkType.BTLE));
        assertFalse(hc.isDiscovering(NetworkType.BTLE));

        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is still off here, yet the result is INSUFFICIENT_PERMISSIONS, so the
        // permission check comes before the location check.
        assertEquals(DiscoveryResultCode.INSUFFICIENT_PERMISSIONS, hc.startDiscovery(listener, NetworkType.BTLE).getResult(NetworkType.BTLE));

        // With permission and location both still failing, the disabled adapter decides the
        // result, so the hardware check comes first of the three.
        shadowOf(host.adapter).setEnabled(false);
        assertEquals(HardwareConnectorState.HARDWARE_NOT_ENABLED, hc.getHardwareConnectorState(NetworkType.BTLE));
        assertEquals(DiscoveryResultCode.HARDWARE_NOT_ENABLED, hc.startDiscovery(listener, NetworkType.BTLE).getResult(NetworkType.BTLE));
        // None of the refused requests started a scan.
        assertTrue(shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
