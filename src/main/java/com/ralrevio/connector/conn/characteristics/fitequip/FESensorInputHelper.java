/*
 * Sends heart rate and cadence values to fitness equipment through its control point. Each send
 * method encodes its values with GCSensorInputCodec, writes them with executeWriteCommand and
 * returns whether the write succeeded. Connecting registers the FESensorInput capability. Incoming
 * packets are ignored and no listeners are kept, so a caller learns nothing beyond the returned
 * flag.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FESensorInput;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCSensorInputCodec;

public class FESensorInputHelper extends ControlPointHelper implements FESensorInput {

    private static final Logger L = new Logger("FESensorInputHelper");

    /**
     * Passes null as the characteristic type to the two-argument constructor.
     */
    public FESensorInputHelper(Observer observer) {
        this(observer, null);
    }

    public FESensorInputHelper(Observer observer, BTLECharacteristic.Type wfeSensorMeasurement) {
        super(observer, wfeSensorMeasurement);
    }

    @Override
    public void processPacket(@NonNull Packet p) {

    }

    // ---------------------------------------------------------------------------------------
    // CharacteristicHelper
    // ---------------------------------------------------------------------------------------

    @Override
    protected void clearListeners() {
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.FESensorInput);
    }

    // ---------------------------------------------------------------------------------------
    // FESensorInput
    // ---------------------------------------------------------------------------------------

    @Override
    public boolean sendHeartrate(int heartrateBpm) {
        L.i("sendHeartrate", heartrateBpm);
        byte[] data = GCSensorInputCodec.encodeSendHeartrateReq(heartrateBpm);
        // The packet type tells executeWriteCommand which reply to match; the result reflects that
        // exchange, not any later reading.
        return executeWriteCommand(data, Packet.Type.GCSendHeartratePacket).success();
    }

    @Override
    public boolean sendHeartrateCadence(int heartrateBpm, int cadenceRpm) {
        L.i("sendHeartrateCadence", heartrateBpm, cadenceRpm);
        // Heart rate and cadence are packed into one request, so both reach the device in a single
        // write.
        byte[] data = GCSensorInputCodec.encodeSendHeartrateCadenceReq(heartrateBpm, cadenceRpm);
        return executeWriteCommand(data, Packet.Type.GCSendHeartrateCadencePacket).success();
    }

    @Override
    public boolean sendCadence(int cadenceRpm) {
        L.i("sendCadence", cadenceRpm);
        // Cadence is sent in revolutions per minute, as the parameter name states, with no range
        // check here.
        byte[] data = GCSensorInputCodec.encodeSendCadenceReq(cadenceRpm);
        return executeWriteCommand(data, Packet.Type.GCSendCadencePacket).success();
    }

}
