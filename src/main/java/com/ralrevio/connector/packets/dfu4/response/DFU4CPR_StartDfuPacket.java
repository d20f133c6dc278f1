/*
 * Response type for a Start DFU exchange, decoded through DFU4CPR_Packet, with an encoder for the
 * outgoing two-byte command.
 */
package com.ralrevio.connector.packets.dfu4.response;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

/**
 * Represents the decoded DFU4CP Response packet for a Start DFU message.
 */
public class DFU4CPR_StartDfuPacket extends DFU4CPR_Packet {

    public DFU4CPR_StartDfuPacket(byte[] pData) {
        super(Packet.Type.DFU4CPR_StartDfuPacket, pData);
    }

    // ////////////////////////////////////////////////////////////////////
    //
    // Implements Object
    //
    // ////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "DFU4CPR_StartDfuPacket [getRspCode()=" + getRspCode() + "]";
    }

    // ///////////////////////////////////////////////////////////////////
    //
    // encodeRequest
    //
    // ///////////////////////////////////////////////////////////////////

    @NonNull
    public static byte[] encodeRequest(@NonNull DFU4CP_Packet.DFU4CP_ReqCode reqCode) {
        // Unlike the init-parameters encoder, this takes the enum, so only defined request codes
        // can be sent; REQ_OP_CODE_SD_AND_BL yields {0x01, 0x03}. A null reqCode throws at
        // getCode.
        byte[] data = new byte[2];
        data[0] = DFU4CP_Packet.DFU4CP_OpCode.START_DFU.getCode();
        data[1] = reqCode.getCode();

        return data;
    }

}
