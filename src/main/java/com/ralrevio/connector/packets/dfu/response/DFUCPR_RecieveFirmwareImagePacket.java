/*
 * Response to the receive firmware image request, holding just the result code decoded by the base
 * class.
 */
package com.ralrevio.connector.packets.dfu.response;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Res Pkt: 10 [Response] 03 [Recieve firmware image] 01 [Success]
 */
public class DFUCPR_RecieveFirmwareImagePacket extends DFUCPR_Packet {

    public DFUCPR_RecieveFirmwareImagePacket(@NonNull byte[] pData) {
        super(Type.DFUCPR_RecieveFirmwareImagePacket, pData);
    }

    @Override
    public String toString() {
        return "DFUCPR_RecieveFirmwareImagePacket [getRspCode()="
                + getRspCode() + "]";
    }

    /**
     * Returns 0x03, the op code that DFUCPR_Packet.create maps to this class.
     */
    public static byte encodeRequest() {
        return DFUCP_OpCode.RECEIVE_FIRMWARE_IMAGE;
    }

}
