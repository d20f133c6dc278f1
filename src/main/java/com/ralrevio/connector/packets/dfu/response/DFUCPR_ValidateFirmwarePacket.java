/*
 * Response to the validate firmware request; its only content is the result code decoded by the
 * base class.
 */
package com.ralrevio.connector.packets.dfu.response;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Res Pkt: 10 [Response] 04 [Validate firmware] 01 [Success]
 */
public class DFUCPR_ValidateFirmwarePacket extends DFUCPR_Packet {

    public DFUCPR_ValidateFirmwarePacket(@NonNull byte[] pData) {
        super(Type.DFUCPR_ValidateFirmwarePacket, pData);
    }

    @Override
    public String toString() {
        return "DFUCPR_ValidateFirmwarePacket [getRspCode()="
                + getRspCode() + "]";
    }

    /**
     * Returns 0x04, the op code create maps to this response class.
     */
    public static byte encodeRequest() {
        return DFUCP_OpCode.VALIDATE_FIRMWARE;
    }

}
