/*
 * Collects device identity strings from incoming packets and persists each under its Type name in
 * a per-device preferences store. It also tells listeners of every value saved. processPacket maps
 * each packet type to a Type and passes the value through save, which writes it and posts a
 * notification. Serial numbers are rewritten by getCorrectedSerialNumber, which for some product
 * ids depends on a hardware revision packet received earlier and held in ML. On connection the
 * helper registers the DeviceInfo capability and, when a BTLE device was given, requests the
 * hardware revision; sendReadDeviceInfo issues such reads by mapping a Type to a BTLE
 * characteristic.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.firmware.WahooProductType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.general.ANTManufacturerIdentificationPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceInfo_Helper extends CharacteristicHelper implements DeviceInfo {

    @NonNull private static final Logger L = new Logger("DeviceInfo_Helper");

    /**
     * Holds the latest hardware revision packet; it is written and read only inside synchronized
     * (ML), and serial number correction depends on it.
     */
    private class MustLock {

        @Nullable private HardwareRevisionPacket hardwareRevisionPacket;

    }

    @NonNull private final Prefs mPrefs;

    /**
     * Null when built with the three-argument constructor; sendReadDeviceInfo then returns false
     * for every type.
     */
    @Nullable private final BTLEDevice mBTLEDevice;

    @NonNull private final CopyOnWriteArraySet<Listener> mDeviceInfoListeners =
            new CopyOnWriteArraySet<>();

    @NonNull private final MustLock ML = new MustLock();

    public DeviceInfo_Helper(@NonNull Context context,
                             @NonNull String cpId,
                             @NonNull CharacteristicHelper.Observer observer,
                             @Nullable BTLEDevice btleDevice) {
        super(observer);
        // The store name includes cpId, so each device keeps its own values, and getDeviceInfo can
        // return values saved in an earlier session.
        mPrefs = new Prefs(context, "DeviceInfo_Helper-" + cpId);
        mBTLEDevice = btleDevice;
    }

    public DeviceInfo_Helper(@NonNull Context context,
                             @NonNull String cpId,
                             @NonNull CharacteristicHelper.Observer observer) {
        this(context, cpId, observer, null);
    }
    
    @Override
    public void addListener(@NonNull Listener listener) {
        mDeviceInfoListeners.add(listener);
    }
    
    @Nullable
    @Override
    public String getDeviceInfo(@NonNull Type type) {
        // Reads from the persisted store rather than from packets in memory, and can return null,
        // for example for a type never saved.
        return mPrefs.getString(type.name());
    }
    
    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
        case DeviceNamePacket: {
            DeviceNamePacket p = (DeviceNamePacket) packet;
            save(Type.DEVICE_NAME, p.getDeviceName());
            break;
        }
        case FirmwareRevisionPacket: {
            FirmwareRevisionPacket p = (FirmwareRevisionPacket) packet;
            save(Type.FIRMWARE_REVISION, p.getFirmwareRevisionName());
            break;
        }
        case HardwareRevisionPacket: {
            HardwareRevisionPacket p = (HardwareRevisionPacket) packet;
            save(Type.HARDWARE_REVISION, p.getHardwareRevision());
            // Kept so that later SerialNumberPacket handling can choose the serial number format
            // from this revision.
            synchronized (ML) {
                ML.hardwareRevisionPacket = p;
            }
            break;
        }
        case ManufacturerNamePacket: {
            ManufacturerNamePacket p = (ManufacturerNamePacket) packet;
            save(Type.MANUFACTURER_NAME, p.getManufacturerName());
            break;
        }
        case ModelNumberPacket: {
            ModelNumberPacket p = (ModelNumberPacket) packet;
            save(Type.MODEL_NUMBER, p.getModelNumber());
            break;
        }
        case SerialNumberPacket: {
            SerialNumberPacket p = (SerialNumberPacket) packet;

            // A null result drops the packet, so nothing is saved or notified for it.
            final String correctedSerialNumber = getCorrectedSerialNumber(p);
            if (correctedSerialNumber != null) {
                save(Type.SERIAL_NUMBER, correctedSerialNumber);
            }
            break;
        }
        case SoftwareRevisionPacket: {
            SoftwareRevisionPacket p = (SoftwareRevisionPacket) packet;
            save(Type.SOFTWARE_REVISION, p.getSoftwareRevision());
            break;
        }
        case SystemIdPacket: {
            SystemIdPacket p = (SystemIdPacket) packet;
            // The system id bytes are decoded into a String using the platform default charset.
            save(Type.SYSTEM_ID, new String(p.getSystemId()));
            break;
        }
        case ANTManufacturerIdentificationPacket: {
            ANTManufacturerIdentificationPacket p = (ANTManufacturerIdentificationPacket) packet;
            // The numeric model number and hardware revision are saved as decimal text, e.g. 5
            // becomes "5". They go under the same keys the BTLE packets use, so the last packet of
            // either kind wins.
            save(Type.MODEL_NUMBER, "" + p.getModelNumber());
            save(Type.HARDWARE_REVISION, "" + p.getHardwareRevision());
            save(Type.MANUFACTURER_NAME, p.getAntPlusManufacturer().getKey());
            break;
        }
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mDeviceInfoListeners.remove(listener);
    }

    /**
     * Returns true only if a BTLE device exists, the type maps to a characteristic and queueRead
     * reports success; SYSTEM_ID maps to none, so it always returns false.
     */
    @Override
    public boolean sendReadDeviceInfo(@NonNull Type type) {
        if (mBTLEDevice == null) {
            return false;
        } else {
            BTLECharacteristic.Type charType = getCharType(type);
            if (charType != null) {
                return mBTLEDevice.queueRead(charType).success();
            }

            return false;
        }
    }

    @Override
    protected void clearListeners() {
        mDeviceInfoListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        registerCapability(Capability.CapabilityType.DeviceInfo);

        // The hardware revision is requested first because serial numbers for product ids 0x01 and
        // 0x10 are dropped until a HardwareRevisionPacket has been stored in ML.
        sendReadDeviceInfo(Type.HARDWARE_REVISION);
    }

    @Nullable
    private String getCorrectedSerialNumber(@NonNull SerialNumberPacket p) {
        // Null when the observer's product type has no product id; the serial number is then not
        // saved at all.
        final Integer productId = WahooProductType.fromProductType(getObserver().getProductType());
        if (productId == null) {
            return null;
        }

        String correctedSerialNumber = "";

        switch (productId) {
            case 0x01:
            case 0x10: {
                // Check the hardware revision.  Older hardware uses the serial number as is,
                // newer hardware gets a product prefix.
                synchronized (ML) {
                    if (ML.hardwareRevisionPacket == null) {
                        return null;
                    } else {
                        String hardwareRevision = ML.hardwareRevisionPacket.getHardwareRevision();
                        if (hardwareRevision.equals("DX") ||
                                hardwareRevision.equals("1") ||
                                hardwareRevision.equals("2") ||
                                hardwareRevision.equals("3") ||
                                hardwareRevision.equals("4")) {
                            correctedSerialNumber = p.getSerialNumber();
                        } else {
                            // For example, id 0x01 with revision "5" and serial 1234 gives 011234,
                            // and id 0x10 gives 161234; with revision "3" both keep 1234.
                            final String numberForProduct = productId == 0x01 ? "01" : "16";
                            correctedSerialNumber = numberForProduct + p.getSerialNumber();
                        }
                    }
                }
                break;
            }
            default: {
                if (productId < 0x20) {
                    // Use serial number as is for the older products
                    correctedSerialNumber = p.getSerialNumber();
                } else {
                    // The prefix is the id in decimal, e.g. id 0x25 with serial 1234 gives 371234.
                    final String numberForProduct = productId.toString();
                    correctedSerialNumber = numberForProduct + p.getSerialNumber();
                }
                break;
            }
        }

        return correctedSerialNumber;
    }

    /**
     * A null type or value is ignored; otherwise the value is persisted and listeners are
     * notified, even when it equals what was already stored.
     */
    private void save(@Nullable Type type, @Nullable String value) {
        if (type != null && value != null) {
            mPrefs.putString(type.name(), value);
            notifyDeviceInfoData(type, value);
        }
    }

    /**
     * Listeners run later on mCallbackHandler; nothing is posted when none are registered.
     */
    private void notifyDeviceInfoData(final @NonNull Type type, final @NonNull String value) {
        L.v("notifyDeviceInfoData", type, value);

        if (mDeviceInfoListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mDeviceInfoListeners) {
                    listener.onDeviceInfo(type, value);
                }
            }
        });
    }

    /**
     * Maps an info type to the BTLE characteristic to read; null means it cannot be read that way.
     * Enum values without a case reach the default branch, which logs an assertion with the type
     * name before returning null.
     */
    @Nullable
    private static BTLECharacteristic.Type getCharType(@NonNull Type type) {
        switch (type) {
        case DEVICE_NAME:
            return BTLECharacteristic.Type.GENERAL_DEVICE_NAME;
        case FIRMWARE_REVISION:
            return BTLECharacteristic.Type.DEVICE_FIRMWARE_REV;
        case HARDWARE_REVISION:
            return BTLECharacteristic.Type.DEVICE_HARDWARE_REV;
        case MANUFACTURER_NAME:
            return BTLECharacteristic.Type.DEVICE_MANUFACTURER_NAME;
        case MODEL_NUMBER:
            return BTLECharacteristic.Type.DEVICE_MODEL_NUMBER;
        case SOFTWARE_REVISION:
            return BTLECharacteristic.Type.DEVICE_SOFTWARE_REV;
        case SERIAL_NUMBER:
            return BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER;
        case SYSTEM_ID:
            return null;
        default:
            Logger.assert_(type.name());
            return null;
        }
    }

}
