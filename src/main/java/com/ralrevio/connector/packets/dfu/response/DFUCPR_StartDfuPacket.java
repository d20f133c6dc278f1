/*
 * Response to the start DFU request, keeping only the result code read by the base class.
 */
package com.ralrevio.connector.packets.dfu.response;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Res Pkt: 10 [Response] 01 [Start DFU] 01 [Success]
 */
public class DFUCPR_StartDfuPacket extends DFUCPR_Packet {

    public DFUCPR_StartDfuPacket(@NonNull byte[] pData) {
        super(Type.DFUCPR_StartDfuPacket, pData);
    }

    @Override
    public String toString() {
        return "DFUCPR_StartDfuPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Returns 0x01, which create matches against the echoed op code.
     */
    public static byte encodeRequest() {
        return DFUCP_OpCode.START_DFU;
    }

}
