package com.ralrevio.connector.conn.stacks.btle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The phone's side for the BTLE tests, played by Robolectric's shadows: a BTLE adapter that is on,
 * the location permission and service a scan needs, an Android id, no watch companion app, advertisements, and time.
 */
final class BTLEHost {

    final Application app = RuntimeEnvironment.getApplication();

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    BTLEHost() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The watch companion app that BTLEStack also asks for devices is not installed.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.timex.TimexConnected", "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
    }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Advertising data: flags, the 16-bit service UUIDs given, then the complete local name. */
    static byte[] advertisement(String name, int... serviceUuids16) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        if (serviceUuids16.length > 0) {
            out.write(1 + 2 * serviceUuids16.length);
            out.write(0x03);
            for (int uuid : serviceUuids16) {
                out.write(uuid & 0xFF);
                out.write(uuid >> 8);
            }
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(1 + nameBytes.length);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /** The scan the stack started; fails if there is none. */
    ScanCallback scan() {
        Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        assertTrue("no BTLE scan running", callbacks.size() == 1);
        return callbacks.iterator().next();
    }

    /** The device advertises once, as the radio reports it to the running scan. */
    void advertise(BluetoothDevice device, byte[] advertisement, int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, 0);
        scan().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        settle(0);
    }

    /** Lets ms of time pass, then runs what the main and the background loopers hold. */
    static void settle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException e) {
                    // A connection that ends stops its callback thread, maybe just now.
                    try {
                        looper.getThread().join(1000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                    if (looper.getThread().isAlive()) {
                        throw e;
                    }
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets time pass in 100 ms steps until done holds; fails after maxMs. */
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
