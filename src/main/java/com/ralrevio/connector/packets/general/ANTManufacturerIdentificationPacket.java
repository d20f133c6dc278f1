/*
 * Immutable value holder for an ANT+ manufacturer identification: a hardware revision, a
 * manufacturer and a model number, tagged with its packet type through the Packet superclass. All
 * three are fixed at construction, read back through getters and rendered by toString.
 */
package com.ralrevio.connector.packets.general;

import androidx.annotation.NonNull;

import com.ralrevio.connector.conn.devices.ant.ANTPlusManufacturer;
import com.ralrevio.connector.packets.Packet;

public class ANTManufacturerIdentificationPacket extends Packet {

    private final int mHardwareRevision;

    @NonNull
    private final ANTPlusManufacturer mAntPlusManufacturer;

    private final int mModelNumber;

    /**
     * Takes already-parsed values rather than a Decoder, so parsing belongs to the caller;
     * revision and model number are stored as given, with no range check.
     */
    public ANTManufacturerIdentificationPacket(int hardwareRevision, @NonNull ANTPlusManufacturer antPlusManufacturer, int modelNumber) {
        super(Type.ANTManufacturerIdentificationPacket);
        this.mHardwareRevision = hardwareRevision;
        this.mAntPlusManufacturer = antPlusManufacturer;
        this.mModelNumber = modelNumber;
    }

    @NonNull
    public ANTPlusManufacturer getAntPlusManufacturer() {
        return mAntPlusManufacturer;
    }

    public int getHardwareRevision() {
        return mHardwareRevision;
    }

    public int getModelNumber() {
        return mModelNumber;
    }

    @Override
    public String toString() {
        return "ANTManufacturerIdentificationPacket [hw=" + mHardwareRevision +
                " manufac=" + mAntPlusManufacturer + " model=" + mModelNumber + ']';
    }
}
