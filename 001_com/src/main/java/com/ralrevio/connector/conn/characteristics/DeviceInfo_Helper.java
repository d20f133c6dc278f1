/*
 * Collects device information strings (name, revisions, manufacturer, model, serial, system id)
 * from incoming packets, persists each one in per-device shared preferences and tells listeners
 * about it. processPacket maps each recognised packet to a DeviceInfo.Type and its value, stores
 * the value under the type's name and posts a callback. getDeviceInfo answers from those
 * preferences, so values stay readable after a disconnect or restart. sendReadDeviceInfo asks for
 * a fresh value by queuing a read of the matching BLE characteristic on the gatt, when a gatt was
 * supplied. The capability is registered on connection, whether or not any value has arrived.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGatt;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceInfo_Helper extends CharacteristicHelper implements DeviceInfo {

    private static final Logger log = new Logger("DeviceInfo_Helper");

    private final BTLEGatt gatt;

    /**
     * Filled once in the constructor from the BTLE characteristic map. SYSTEM_ID never gets an
     * entry, so a read can't be requested for it.
     */
    private final Map<Type, BTLECharacteristic> characteristics = new HashMap<>();

    final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    private final SharedPreferences preferences;

    /**
     * One editor is kept for the helper's lifetime; each processPacket call puts a single value
     * and applies it.
     */
    private final SharedPreferences.Editor editor;

    public DeviceInfo_Helper(Context context, String uniqueIdentifier,
                             CharacteristicHelper.Observer observer) {
        // With no characteristic map or gatt, sendReadDeviceInfo always returns false, and info
        // arrives only through processPacket.
        this(context, uniqueIdentifier, observer, null, null);
    }

    public DeviceInfo_Helper(Context context, String uniqueIdentifier,
                             CharacteristicHelper.Observer observer, Map<BTLECharacteristic.Type, BTLECharacteristic> characteristics, BTLEGatt gatt) {
        super(observer);
        // The unique identifier in the file name keeps each device's stored values apart; mode 0
        // keeps the file private to the app.
        preferences = context.getSharedPreferences("DeviceInfo_Helper-" + uniqueIdentifier, 0);
        editor = preferences.edit();
        // Each BTLE type present in the map is copied under the matching DeviceInfo type and
        // absent ones are skipped. A device without, say, a serial number characteristic simply
        // can't be asked for it.
        if (characteristics != null) {
            BTLECharacteristic deviceName = characteristics.get(BTLECharacteristic.Type.GENERAL_DEVICE_NAME);
            if (deviceName != null) this.characteristics.put(Type.DEVICE_NAME, deviceName);
            BTLECharacteristic firmware = characteristics.get(BTLECharacteristic.Type.DEVICE_FIRMWARE_REV);
            if (firmware != null) this.characteristics.put(Type.FIRMWARE_REVISION, firmware);
            BTLECharacteristic hardware = characteristics.get(BTLECharacteristic.Type.DEVICE_HARDWARE_REV);
            if (hardware != null) this.characteristics.put(Type.HARDWARE_REVISION, hardware);
            BTLECharacteristic manufacturer = characteristics.get(BTLECharacteristic.Type.DEVICE_MANUFACTURER_NAME);
            if (manufacturer != null) this.characteristics.put(Type.MANUFACTURER_NAME, manufacturer);
            BTLECharacteristic modelNumber = characteristics.get(BTLECharacteristic.Type.DEVICE_MODEL_NUMBER);
            if (modelNumber != null) this.characteristics.put(Type.MODEL_NUMBER, modelNumber);
            BTLECharacteristic software = characteristics.get(BTLECharacteristic.Type.DEVICE_SOFTWARE_REV);
            if (software != null) this.characteristics.put(Type.SOFTWARE_REVISION, software);
            BTLECharacteristic name = characteristics.get(BTLECharacteristic.Type.GENERAL_DEVICE_NAME);
            if (name != null) this.characteristics.put(Type.DEVICE_NAME, name);
            BTLECharacteristic serial = characteristics.get(BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER);
            if (serial != null) this.characteristics.put(Type.SERIAL_NUMBER, serial);
        }
        this.gatt = gatt;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public String getDeviceInfo(Type type) {
        // Keys are the enum constant names written by processPacket; returns null for a type never
        // received from this device.
        return preferences.getString(type.name(), null);
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Registered on every connection, after the superclass handling, without waiting for any
        // info packet.
        registerCapability(Capability.CapabilityType.DeviceInfo);
    }

    @Override
    public void processPacket(Packet packet) {
        final Type type;
        final String value;
        switch (packet.getType()) {
            case DeviceNamePacket:
                DeviceNamePacket deviceNamePacket = (DeviceNamePacket) packet;
                type = Type.DEVICE_NAME;
                value = deviceNamePacket.getDeviceName();
                break;
            case FirmwareRevisionPacket:
                FirmwareRevisionPacket firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                type = Type.FIRMWARE_REVISION;
                value = firmwareRevisionPacket.getFirmwareRevisionNumber();
                break;
            case HardwareRevisionPacket:
                HardwareRevisionPacket hardwareRevisionPacket = (HardwareRevisionPacket) packet;
                type = Type.HARDWARE_REVISION;
                value = hardwareRevisionPacket.getHardwareRevision();
                break;
            case ManufacturerNamePacket:
                ManufacturerNamePacket manufacturerNamePacket = (ManufacturerNamePacket) packet;
                type = Type.MANUFACTURER_NAME;
                value = manufacturerNamePacket.getManufacturerName();
                break;
            case ModelNumberPacket:
                ModelNumberPacket modelNumberPacket = (ModelNumberPacket) packet;
                type = Type.MODEL_NUMBER;
                value = modelNumberPacket.getModelNumber();
                break;
            case SerialNumberPacket:
                SerialNumberPacket serialNumberPacket = (SerialNumberPacket) packet;
                type = Type.SERIAL_NUMBER;
                value = serialNumberPacket.getSerialNumber();
                break;
            case SoftwareRevisionPacket:
                SoftwareRevisionPacket softwareRevisionPacket = (SoftwareRevisionPacket) packet;
                type = Type.SOFTWARE_REVISION;
                value = softwareRevisionPacket.getSoftwareRevision();
                break;
            case SystemIdPacket:
                SystemIdPacket systemIdPacket = (SystemIdPacket) packet;
                type = Type.SYSTEM_ID;
                // The raw system id bytes are decoded with the platform default charset, so they
                // can be stored as a String like the other values.
                value = new String(systemIdPacket.getSystemId());
                break;
            default:
                // Any other packet type leaves type null, so the check below skips it without
                // storing or notifying.
                type = null;
                value = null;
                break;
        }
        // A packet whose getter returns null is dropped, so a stored value is never replaced by
        // null. A non-null value overwrites the old one and is notified even when it is unchanged.
        if (type != null && value != null) {
            editor.putString(type.name(), value).apply();
            notifyDeviceInfoData(type, value);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean sendReadDeviceInfo(Type type) {
        if (gatt != null) {
            BTLECharacteristic c = characteristics.get(type);
            if (c != null) {
                // Queues the read and then hands control to the gatt's command queue. true only
                // means a read was queued; the value itself is not returned here.
                gatt.queueCommand(c.createRead());
                gatt.executeCurrentCommandAndCheckNext();
                return true;
            }
            // False when a gatt exists but no characteristic was mapped for this type, as with
            // SYSTEM_ID.
            return false;
        }
        return false;
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    private void notifyDeviceInfoData(final Type type, final String value) {
        log.v("notifyDeviceInfoData", type, value);
        if (listeners.isEmpty()) {
            return;
        }
        // Callbacks run on mCallbackHandler's thread. By then apply has already updated the
        // in-memory preferences, so getDeviceInfo returns the new value.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onDeviceInfo(type, value);
                }
            }
        });
    }
}
