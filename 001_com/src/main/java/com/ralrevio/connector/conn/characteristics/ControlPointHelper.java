/*
 * Sends command bytes to a control point characteristic through the observer's GATT command queue.
 * Every write overload ends in the one that takes a characteristic and a byte array. That method
 * checks that the helper is enabled and queues the write built by the characteristic. It starts
 * execution only if the queuing succeeded. Overloads without a characteristic use the one given at
 * construction.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGatt;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;

import java.util.UUID;

/**
 * Base class for helpers that write command messages to a control point characteristic.
 */
public abstract class ControlPointHelper extends CharacteristicHelper {

    private static final Logger LOG = new Logger("ControlPointHelper");

    private final BTLECharacteristic characteristic;
    
    /**
     * Adds to the base observer access to the GATT object that write commands are queued on.
     */
    public interface Observer extends CharacteristicHelper.Observer {

        BTLEGatt getBlteGatt();
    }

    /**
     * The constructor takes only this Observer type, and the cast relies on that.
     */
    protected Observer getCpObserver() {
        return (Observer) getObserver();
    }
    
    public ControlPointHelper(Observer cpObserver, BTLECharacteristic characteristic) {
        super(cpObserver);
        
        this.characteristic = characteristic;
    }

    public BTLECharacteristic getCharacteristic() {
        return characteristic;
    }
    
    public UUID getCharacteristicUUID() {
        return characteristic.getUuid();
    }
    
    //=========================================================================
    // PROTECTED API
    //=========================================================================
    
    protected BTLEQueueResult executeWriteCommand(BTLECharacteristic characteristic,
                                                  byte operationCode,
                                                  Packet.Type packetType) {
        // Wraps a single opcode in a one-byte payload; for example, opcode 0x05 becomes {0x05}.
        return executeWriteCommand(characteristic, new byte[] { operationCode }, packetType);
    }

    protected BTLEQueueResult executeWriteCommand(BTLECharacteristic characteristic,
                                                  byte[] bytes,
                                                  Packet.Type packetType) {
        // A disabled helper returns QUEUE_DISABLED before the GATT object is fetched, so nothing
        // is queued.
        if (!isEnabled()) {
            LOG.i("executeWriteCommand cannot send, helper is disabled");
            return BTLEQueueResult.QUEUE_DISABLED;
        }

        BTLEGatt blteGatt = getCpObserver().getBlteGatt();
        BTLEQueueResult bqr = blteGatt.queueCommand(characteristic.createWrite(bytes, packetType));
        // When queuing fails, its result is returned as it is and the queue is not run.
        if (bqr.success()) {
                blteGatt.executeCurrentCommandAndCheckNext();
        }

        return bqr;
    }

    protected BTLEQueueResult executeWriteCommand(byte operationCode, Packet.Type packetType) {
        return executeWriteCommand(characteristic, operationCode, packetType);
    }
    
    protected BTLEQueueResult executeWriteCommand(byte[] bytes, Packet.Type expectedIncomingPacketType) {
        
        return executeWriteCommand(characteristic, bytes, expectedIncomingPacketType);
    }
}
