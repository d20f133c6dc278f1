package com.ralrevio.connector.conn.stacks.btle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorCfg;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.capabilities.FirmwareVersion;
import com.ralrevio.connector.conn.characteristics.FCP_Helper;
import com.ralrevio.connector.conn.characteristics.FCP_HelperManager;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.firmware.WBFirmwarePackage;
import com.ralrevio.stubs.FirmwareServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A BTLE sensor tells its firmware revision (0x2A26) and, on the firmware control point
 * (0xE002), its device info; FCP_HelperManager asks the firmware server that HardwareConnectorCfg
 * names (here the stand-in on loopback) through FirmwareChecker2, and HardwareConnector reports
 * onFirmwareUpdateRequired with the version the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class BTLEFirmwareCheckTest {

    /**
     * Used both for the advertised device and for the connection the GATT shadow reports.
     */
    private static final String ADDRESS = "C4:7C:8D:6A:3E:52";

    /** The device_info FirmwareChecker2 makes of the response below: product 0x000B, vendor 0, hardware 3, model 0x0001. */
    private static final String DEVICE_INFO = "000B000301000000";

    /**
     * connect waits until this is the latest value written to the sensor before it sends the
     * answer.
     */
    private static final byte[] READ_DEVICE_INFO_REQUEST = {0x20, (byte) 0xEE, (byte) 0xFC};

    /**
     * The default connect sends this response, so its firmware files go in the folder named
     * DEVICE_INFO.
     */
    private static final byte[] READ_DEVICE_INFO_RESPONSE = {0x01, 0x20, 0x01, 0x0B, 0x00, 0x00, 0x03, 0x01, 0x00, 0x00, 0x00, 0, 0, 0, 0};

    /**
     * Firmware files and the package-file test both write under this folder, which JUnit deletes
     * after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final BTLEHost host = new BTLEHost();

    /**
     * A CopyOnWriteArrayList, since reports can arrive from the server's real threads while the
     * test thread polls the list.
     */
    private final List<String> updates = new CopyOnWriteArrayList<>();

    private final HardwareConnector hc = new HardwareConnector(host.app, new HardwareConnector.Listener() {
        @Override
        public void onHardwareConnectorStateChanged(@NonNull NetworkType networkType, @NonNull HardwareConnectorState state) {
        }

        @Override
        public void onFirmwareUpdateRequired(@NonNull SensorConnection sc, @NonNull String current, @NonNull String recommended) {
            updates.add(current + " -> " + recommended);
        }
    });

    /**
     * Kept as a field so notifyControlPoint can set its value and pass it to the GATT callback
     * after connect has added it to a service.
     */
    private final BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(uuid(0xE002),
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

    /**
     * Set by connect and closed in tearDown; it stays null in the package-file test, which starts
     * no server.
     */
    private FirmwareServer server;

    private BluetoothDevice sensor;

    private ShadowBluetoothGatt gatt;

    @After
    public void tearDown() {
        hc.shutdown();
        if (server != null) {
            server.close();
        }
    }

    /**
     * Puts a 16-bit Bluetooth code into the Bluetooth base UUID; 0x180D gives
     * 0000180d-0000-1000-8000-00805f9b34fb, with the hex digits in lower case.
     */
    private static UUID uuid(int code) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", code));
    }

    /** Lets main-looper time pass until done holds; the server answers on real threads, so real time passes too. */
    private static void waitFor(String what, BooleanSupplier done) {
        // Each pass moves looper time 50 ms and sleeps 5 ms of real time; the 10 s limit is real
        // time, and the final assert reports what if done never held.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            BTLEHost.settle(50);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop keeps going until done holds or the
                // deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * The default sensor is a TICKR that answers with the device info, so its firmware files go in
     * the DEVICE_INFO folder.
     */
    private SensorConnection connect(String... firmwareFiles) throws IOException {
        return connect("TICKR 1A2B", READ_DEVICE_INFO_RESPONSE, DEVICE_INFO, firmwareFiles);
    }

    /**
     * Puts the firmware files in the stand-in server's folder for key, points the setting at the
     * server and connects the sensor, which runs firmware 1.4.2 and answers the device-info request
     * with deviceInfo; returns once the server's versions are in.
     */
    private SensorConnection connect(String name, byte[] deviceInfo, String key, String... firmwareFiles) throws IOException {
        // newFolder fails if the folder already exists, so connect can run only once per test.
        File dir = folder.newFolder(key);
        for (String file : firmwareFiles) {
            // Each file holds the text "image of" followed by its name, which the upgrade test
            // reads back to check the download.
            Files.write(new File(dir, file).toPath(), ("image of " + file).getBytes(StandardCharsets.UTF_8));
        }
        // The server serves the whole temporary root, with one subfolder per lookup key.
        server = new FirmwareServer(folder.getRoot());
        // The setting must point at the server before the connection is requested.
        new HardwareConnectorCfg(host.app).setFirmwareServer(server.url());

        sensor = host.device(ADDRESS, name);
        SensorConnection sc = hc.requestSensorConnection(new BTLEConnectionParams(sensor, SensorType.HEARTRATE), null);
        // The connection scans for the sensor first; an advertisement sent before any scan
        // callback exists would be missed.
        BTLEHost.runUntil("scan started", 2_000, () -> !shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        host.advertise(sensor, BTLEHost.advertisement(name, 0x180D), -60);
        // Connecting opens a BluetoothGatt on the device, and the services are added to that
        // shadow only after it exists.
        BTLEHost.runUntil("gatt opened", 5_000, () -> !shadowOf(sensor).getBluetoothGatts().isEmpty());

        gatt = shadowOf(shadowOf(sensor).getBluetoothGatts().get(0));
        BluetoothGattService deviceInformation = new BluetoothGattService(uuid(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic firmwareRevision = new BluetoothGattCharacteristic(uuid(0x2A26),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        firmwareRevision.setValue("1.4.2");
        deviceInformation.addCharacteristic(firmwareRevision);
        BluetoothGattService firmware = new BluetoothGattService(uuid(0xEE01), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // 0x2902 is the Client Characteristic Configuration descriptor, written to turn
        // notifications on; allowCharacteristicNotification lets that succeed on the shadow.
        controlPoint.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        firmware.addCharacteristic(controlPoint);
        gatt.addDiscoverableService(deviceInformation);
        gatt.addDiscoverableService(firmware);
        gatt.allowCharacteristicNotification(controlPoint);
        // The services are in place before the connection is reported, so service discovery after
        // connecting finds them.
        gatt.notifyConnection(ADDRESS);
        BTLEHost.runUntil("connected", 5_000, sc::isConnected);

        // The answer is sent only once the request is the latest write, so reply follows request
        // as on a real sensor.
        BTLEHost.runUntil("device info asked", 10_000, () -> Arrays.equals(READ_DEVICE_INFO_REQUEST, gatt.getLatestWrittenBytes()));
        notifyControlPoint(deviceInfo);
        // connect returns only after the server's answer has set the recommended version, so tests
        // can read it at once.
        waitFor("server versions", () -> firmwareVersion(sc).getRecommendedFirmwareVersion() != null);
        return sc;
    }

    private void notifyControlPoint(byte[] value) {
        controlPoint.setValue(value);
        // The callback is called directly on the test thread, as if the sensor had notified a
        // changed value.
        gatt.getGattCallback().onCharacteristicChanged(shadowOf(sensor).getBluetoothGatts().get(0), controlPoint, value);
    }

    private static FirmwareVersion firmwareVersion(SensorConnection sc) {
        return (FirmwareVersion) sc.getCurrentCapability(CapabilityType.FirmwareVersion);
    }

    @Test
    public void newerFirmwareOnTheServerIsReported() throws IOException {
        SensorConnection sc = connect("TICKR_Wahoo.1.4.2.bin", "TICKR_Wahoo.2.0.5.bin");

        // With both 1.4.2 and 2.0.5 files on the server, 2.0.5 is the version reported.
        waitFor("update reported", () -> !updates.isEmpty());
        assertEquals(Arrays.asList("1.4.2 -> 2.0.5"), updates);
        assertTrue(firmwareVersion(sc).isFirmwareUpgradeRequired());
        assertEquals("1.4.2", firmwareVersion(sc).getFirmwareVersion());
    }

    @Test
    public void firmwareEqualToTheServersIsNotReported() throws IOException {
        SensorConnection sc = connect("TICKR_Wahoo.1.4.2.bin");

        assertEquals("1.4.2", firmwareVersion(sc).getRecommendedFirmwareVersion());
        assertFalse(firmwareVersion(sc).isFirmwareUpgradeRequired());
        // One more second passes, so a late report would still show up.
        BTLEHost.settle(1_000);
        assertTrue(updates.isEmpty());
    }

    /**
     * A package file gives the chosen bank's image: lines of a section it does not know are not
     * added to the image before it, and a bank with a line that does not parse gives no package.
     */
    @Test
    public void firmwarePackageTakesOnlyTheChosenBanksParsedLines() throws IOException {
        File file = folder.newFile("TICKR.WFFirmware");
        // The firmwareA bank gives 01 02 03 04, four bytes; 05 06 sit in the notes section and are
        // not counted, so the size is 4, not 6.
        Files.write(file.toPath(), Arrays.asList("; file: firmwareA", "@8000", "01 02 03 04", "; file: notes", "05 06"));
        assertEquals(4, WBFirmwarePackage.fromFile(file, true).getFirmwarePlain().codeSize());

        // Same bank, but the blank line between its data lines does not parse, so fromFile returns
        // null for the whole package.
        Files.write(file.toPath(), Arrays.asList("; file: firmwareA", "@8000", "01 02", " ", "03 04"));
        assertNull(WBFirmwarePackage.fromFile(file, true));
    }

    /** A sensor that refuses the device-info request is looked up by its product's firmware name. */
    @Test
    public void refusedDeviceInfoFallsBackToTheProductName() throws IOException {
        // This reply is not the device-info answer, so the lookup key is the product name
        // CadencePod, whose folder holds 1.5.0.
        connect("RPM 1A2B", new byte[] {0x01, 0x20, 0x02}, "CadencePod", "CadencePod_Wahoo.1.5.0.bin");

        waitFor("update reported", () -> !updates.isEmpty());
        assertEquals(Arrays.asList("1.4.2 -> 1.5.0"), updates);
    }

    /**
     * Upgrading is key-gated (feature 11), so FCP_HelperManager makes no worker. The Gen4 worker is
     * made here as the manager would make it (with the manager's observer) and driven directly with
     * the version the server recommended: it downloads the file from the server, then asks the
     * sensor to go to DFU mode.
     */
    @Test
    public void upgradeDownloadsTheServersFile() throws Exception {
        SensorConnection sc = connect("TICKR_Wahoo.2.0.5.bin");
        // The manager's checker holds the version the server recommended during connect.
        FCP_HelperManager manager = ((BTLEDevice) sc.getDevice()).getFirmwareControlPointHelper();
        com.ralrevio.connector.firmware.FirmwareVersion recommended = manager.getFirmwareChecker().getRecommendedVersion();
        // There is no FirmwareUpgrade capability, because the gate kept the manager from making a
        // worker.
        assertNull(sc.getCurrentCapability(CapabilityType.FirmwareUpgrade));
        List<String> progress = new CopyOnWriteArrayList<>();
        manager.addListener(new FirmwareUpgrade.Listener() {
            @Override
            public void onFirmwareDownloadProgressChanged(int percent, boolean completed) {
                progress.add(percent + (completed ? " done" : ""));
            }

            @Override
            public void onFirmwareFlashProgressChanged(int percent, boolean completed) {
            }

            @Override
            public void onFirmwareUpgradeFailed(@NonNull FirmwareUpgradeResult error) {
                progress.add(error.name());
            }
        });
        // The manager's private observer is read by reflection, so the worker reports through the
        // manager and the listener added above sees the progress.
        Field observer = FCP_HelperManager.class.getDeclaredField("mFcpHelperObserver");
        observer.setAccessible(true);
        Constructor<?> gen4 = Class.forName("com.ralrevio.connector.conn.characteristics.FCP_HelperGen4")
                .getDeclaredConstructor(Context.class, boolean.class, FCP_Helper.Observer.class);
        gen4.setAccessible(true);
        FCP_Helper worker = (FCP_Helper) gen4.newInstance(host.app, false, observer.get(manager));

        // SUCCESS means the upgrade started; the download finishes later, on real threads.
        assertEquals(FirmwareUpgradeResult.SUCCESS, worker.upgradeFirmware(recommended));
        // The manager passes on download progress, and "100 done" is the final report.
        waitFor("downloaded", () -> progress.contains("100 done"));
        File file = recommended.getDownloadFile(host.app, com.ralrevio.connector.firmware.FirmwareVersion.FirmwareFileType.BIN);
        // The downloaded file must hold exactly what connect wrote for this name.
        assertEquals("image of TICKR_Wahoo.2.0.5.bin", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Only after the download does the worker write its one-byte request to the sensor.
        BTLEHost.runUntil("go to DFU mode sent", 2_000, () -> Arrays.equals(new byte[] {(byte) 0x80}, gatt.getLatestWrittenBytes()));
    }
}
