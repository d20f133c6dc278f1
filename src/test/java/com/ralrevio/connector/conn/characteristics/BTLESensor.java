package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.SensorConnectionImplem;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A BTLE sensor with the given name and characteristics, connected through HardwareConnector;
 * Robolectric's shadows play its GATT server. The test reads what the library wrote to it and
 * sends it characteristic values.
 */
final class BTLESensor {

    private static final String ADDRESS = "D6:1B:22:5E:40:07";

    final SensorConnection sc;

    final BluetoothDevice device;

    private final HardwareConnector hc;

    private final BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(),
            BluetoothGattService.SERVICE_TYPE_PRIMARY);

    private final Map<Type, BluetoothGattCharacteristic> chars = new EnumMap<>(Type.class);

    /** Every value set on the characteristics: the library's writes and the readable values. */
    private final List<byte[]> values = new CopyOnWriteArrayList<>();

    private BluetoothGatt gatt;

    private int advertisedService = -1;

    private ShadowBluetoothGatt server;

    /** The library asks HardwareConnector for the sensor; it connects once connect() is called. */
    BTLESensor(String name, SensorType sensorType) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The watch companion app that BTLEStack also asks for devices is not installed.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.timex.TimexConnected",
                "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);

        // The app's listeners; these tests read the connection's state directly.
        hc = new HardwareConnector(app, HelperHost.recorder(HardwareConnector.Listener.class, new ArrayList<>()));
        sc = hc.requestSensorConnection(new BTLEConnectionParams(device, sensorType),
                HelperHost.recorder(SensorConnection.Listener.class, new ArrayList<>()));
    }

    /** The 16-bit service code the sensor also advertises (besides its name). */
    BTLESensor advertising(int serviceCode) {
        advertisedService = serviceCode;
        return this;
    }

    /** A characteristic the sensor writes, notifies and indicates. */
    BTLESensor with(Type type) {
        add(type, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE).addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return this;
    }

    /** A characteristic the library reads, holding this value. */
    BTLESensor withValue(Type type, int... value) {
        add(type, BluetoothGattCharacteristic.PROPERTY_READ).setValue(HelperHost.bytes(value));
        return this;
    }

    private BluetoothGattCharacteristic add(Type type, int properties) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(type.getBluetoothBasedUuid(), properties, 0) {
            @Override
            public boolean setValue(byte[] value) {
                values.add(value);
                return super.setValue(value);
            }
        };
        service.addCharacteristic(ch);
        chars.put(type, ch);
        return ch;
    }

    /** The sensor advertises, the library opens the GATT link and finds the characteristics. */
    BTLESensor connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        runUntil("scan started", 2_000, () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        ByteArrayOutputStream advertisement = new ByteArrayOutputStream();
        if (advertisedService >= 0) {
            advertisement.write(new byte[] {3, 0x03, (byte) advertisedService, (byte) (advertisedService >> 8)}, 0, 4);
        }
        byte[] nameBytes = device.getName().getBytes();
        advertisement.write(nameBytes.length + 1);
        advertisement.write(0x09); // complete local name
        advertisement.write(nameBytes, 0, nameBytes.length);
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement.toByteArray()), -55, 0));
        runUntil("gatt opened", 5_000, () -> !shadowOf(device).getBluetoothGatts().isEmpty());

        gatt = shadowOf(device).getBluetoothGatts().get(0);
        server = shadowOf(gatt);
        for (BluetoothGattCharacteristic ch : chars.values()) {
            server.allowCharacteristicNotification(ch);
        }
        server.addDiscoverableService(service);
        server.notifyConnection(ADDRESS);
        runUntil("connected", 5_000, sc::isConnected);
        settle(1_000); // notifications switched on, readable characteristics read
        return this;
    }

    /** The signal strength the radio reports for the link from now on. */
    void setRssi(int rssi) {
        server.setRssi(rssi);
    }

    /** The sensor sends a value of a characteristic (a notification or an indication). */
    void send(Type type, int... bytes) {
        byte[] value = HelperHost.bytes(bytes);
        // A copy: the library's own write, still going out on its queue thread, sets the value of
        // the characteristic it holds and must not overwrite what the sensor sends. So only the
        // library's writes are among the values recorded.
        BluetoothGattCharacteristic sent = new BluetoothGattCharacteristic(chars.get(type).getUuid(), 0, 0);
        sent.setValue(value);
        server.getGattCallback().onCharacteristicChanged(gatt, sent, value);
        settle(0);
    }

    /** The value the library wrote to a characteristic's client configuration descriptor (null: none). */
    byte[] clientConfig(Type type) {
        return chars.get(type).getDescriptors().get(0).getValue();
    }

    /** Waits for the library to write these bytes to the sensor. */
    void expectWritten(int... bytes) {
        byte[] expected = HelperHost.bytes(bytes);
        runUntil("written " + Arrays.toString(expected) + ", last " + Arrays.toString(server.getLatestWrittenBytes()),
                2_000, () -> Arrays.equals(expected, server.getLatestWrittenBytes()));
    }

    /** Waits for the library to write these bytes, whatever it wrote after them. */
    void expectWrittenAmong(int... bytes) {
        byte[] expected = HelperHost.bytes(bytes);
        runUntil("written " + Arrays.toString(expected), 2_000,
                () -> values.stream().anyMatch(v -> Arrays.equals(expected, v)));
    }

    /** Waits for the library to write a command with this op code (its other bytes are not checked). */
    void expectWrittenOpCode(int opCode) {
        runUntil("written op code " + opCode, 2_000,
                () -> server.getLatestWrittenBytes() != null && (server.getLatestWrittenBytes()[0] & 0xFF) == opCode);
    }

    /** The capability, once the helper has registered it. */
    @SuppressWarnings("unchecked")
    <T> T cap(CapabilityType type) {
        runUntil(type + " detected", 2_000, () -> sc.getCurrentCapability(type) != null);
        return (T) sc.getCurrentCapability(type);
    }

    /** The helper BTLEDevice created for the characteristics found, for a capability behind the gate. */
    <T extends CharacteristicHelper> T helper(Class<T> helperClass) {
        return helperClass.cast(((SensorConnectionImplem) sc).getDevice().getCharacteristicHelper(helperClass));
    }

    void close() {
        hc.shutdown();
        settle(0);
    }

    /** Lets ms of time pass, then runs what the main and background loopers hold. */
    static void settle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quitMeanwhile) {
                    // the library quit this looper (it shuts down)
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static void runUntil(String what, long maxMs, BooleanSupplier done) {
        for (long t = 0; t <= maxMs && !done.getAsBoolean(); t += 100) {
            settle(100);
            if (!done.getAsBoolean()) {
                try {
                    Thread.sleep(2); // the command queue is a plain thread
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        assertTrue(what, done.getAsBoolean());
    }
}
