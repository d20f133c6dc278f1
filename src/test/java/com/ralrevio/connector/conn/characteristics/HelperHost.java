package com.ralrevio.connector.conn.characteristics;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;


import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays BTLEDevice's part for a characteristic helper driven directly: the observer the device
 * hands each helper, and the bytes of a characteristic turned into a packet the way
 * BTLEDevice.processCharacteristic does.
 */
class HelperHost implements CharacteristicHelper.Observer {

    final List<CapabilityType> detected = new ArrayList<>();

    private final ProductType productType;

    HelperHost(ProductType productType) {
        this.productType = productType;
    }

    Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void onNewCapabilityDetected(@NonNull CapabilityType capabilityType) {
        detected.add(capabilityType);
    }

    @Override
    public Capability getCurrentCapability(@NonNull CapabilityType capabilityType) {
        return null;
    }

    @NonNull
    @Override
    public ProductType getProductType() {
        return productType;
    }

    /** The helper gets the characteristic's bytes as BTLEDevice hands them on. */
    static void receive(CharacteristicHelper helper, BTLECharacteristic.Type type, int... bytes) {
        byte[] data = bytes(bytes);
        Packet packet = type == BTLECharacteristic.Type.CYC_POWER_METER_MEASUREMENT
                ? Packet.create_CPMM_Packet(data, false) : Packet.create(type, data);
        helper.processPacket(packet);
    }

    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /** Runs the callbacks the helper posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
