/*
 * Base for helpers that drive a Bluetooth LE device through an observer-supplied BTLEDevice,
 * queueing reads, writes, notification changes and exclusive-mode requests. Each write overload
 * fills in what it omits, either the default characteristic type given at construction or an id of
 * 0, and wraps a single code byte in a one-element array. All of them end at the four-argument
 * byte-array write. Reads and writes are queued only while the helper is enabled; otherwise they
 * return QUEUE_DISABLED and the device is not touched.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;

public abstract class ControlPointHelper extends CharacteristicHelper {

    public interface Observer extends CharacteristicHelper.Observer {

        @NonNull
        BTLEDevice getBtleDevice();

        int getMaxPacketSize();
    }

    private static final @NonNull Logger L = new Logger("ControlPointHelper");

    /**
     * Characteristic used by the overloads that take no characteristic type; it is fixed for the
     * helper's lifetime.
     */
    private final @NonNull BTLECharacteristic.Type mDefaultCharType;

    public ControlPointHelper(@NonNull Observer listener, @NonNull BTLECharacteristic.Type defaultCharType) {
        super(listener);
        mDefaultCharType = defaultCharType;
    }

    @NonNull
    protected BTLEQueueResult executeReadCommand(@NonNull BTLECharacteristic.Type charType) {
        // isEnabled is checked on every call, so disabling the helper stops new reads at once;
        // callers must handle QUEUE_DISABLED as well as the device's own queue results.
        if (isEnabled()) {
            BTLEDevice btleDevice = getCpObserver().getBtleDevice();
            return btleDevice.queueRead(charType);
        } else {
            L.i("executeReadCommand cannot send, helper is disabled");
            return BTLEQueueResult.QUEUE_DISABLED;
        }
    }

    @NonNull
    protected BTLEQueueResult executeWriteCommand(@NonNull BTLECharacteristic.Type characteristic, byte code, @NonNull Packet.Type packetType) {
        return executeWriteCommand(characteristic, code, packetType, 0);
    }

    @NonNull
    protected BTLEQueueResult executeWriteCommand(@NonNull BTLECharacteristic.Type characteristic, byte code, @NonNull Packet.Type packetType, int id) {
        // For example, code 0x05 becomes the array {0x05}, so a single-byte command goes down the
        // same path as a multi-byte one.
        return executeWriteCommand(characteristic, new byte[] {code}, packetType, id);
    }

    @NonNull
    protected BTLEQueueResult executeWriteCommand(@NonNull BTLECharacteristic.Type characteristic, @NonNull byte[] data, @NonNull Packet.Type packetType) {
        return executeWriteCommand(characteristic, data, packetType, 0);
    }

    @NonNull
    protected BTLEQueueResult executeWriteCommand(@NonNull BTLECharacteristic.Type charType, @NonNull byte[] data, @NonNull Packet.Type packetType, int id) {
        if (isEnabled()) {
            BTLEDevice btleDevice = getCpObserver().getBtleDevice();
            return btleDevice.queueWrite(charType, data, packetType, id);
        } else {
            L.i("executeWriteCommand cannot send, helper is disabled");
            return BTLEQueueResult.QUEUE_DISABLED;
        }
    }

    @NonNull
    protected BTLEQueueResult executeWriteCommand(byte code, @NonNull Packet.Type packetType) {
        return executeWriteCommand(mDefaultCharType, code, packetType, 0);
    }

    @NonNull
    protected BTLEQueueResult executeWriteCommand(byte code, @NonNull Packet.Type packetType, int id) {
        return executeWriteCommand(mDefaultCharType, code, packetType, id);
    }

    @NonNull
    protected BTLEQueueResult executeWriteCommand(@NonNull byte[] data, @NonNull Packet.Type packetType) {
        // Passes through the three-argument overload, which supplies id 0 before reaching the
        // four-argument write.
        return executeWriteCommand(mDefaultCharType, data, packetType);
    }

    @NonNull
    protected BTLEQueueResult executeWriteCommand(@NonNull byte[] code, @NonNull Packet.Type packetType, int id) {
        return executeWriteCommand(mDefaultCharType, code, packetType, id);
    }

    @NonNull
    protected BTLECharacteristic.Type getDefaultCharType() {
        return mDefaultCharType;
    }

    @NonNull
    protected Observer getCpObserver() {
        // The constructor accepts only a ControlPointHelper.Observer, which this cast relies on.
        return (Observer) getObserver();
    }

    protected int getMaxPacketSize() {
        return getCpObserver().getMaxPacketSize();
    }

    @NonNull
    protected BTLEQueueResult queueSetNotif(@NonNull BTLECharacteristic.Type charType, boolean enable) {
        // Unlike executeReadCommand and executeWriteCommand, this method and the exclusive-mode
        // and queue-query methods below go straight to the device without checking isEnabled.
        return getCpObserver().getBtleDevice().queueSetNotif(charType, enable);
    }

    protected boolean releaseExclusiveMode(@NonNull String clientId) {
        return getCpObserver().getBtleDevice().releaseExclusiveMode(clientId);
    }

    protected boolean requestExclusiveMode(@NonNull String clientId,
                                           @NonNull BTLECharacteristic.Type... exclusiveCharTypes) {
        return getCpObserver().getBtleDevice().requestExclusiveMode(clientId, exclusiveCharTypes);
    }

    protected boolean isPacketTypeQueued(@NonNull Packet.Type packetType) {
        return getCpObserver().getBtleDevice().isPacketTypeQueued(packetType);
    }

}
