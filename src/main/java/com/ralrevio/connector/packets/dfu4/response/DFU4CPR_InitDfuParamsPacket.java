/*
 * Response type for an Initialize DFU Parameters exchange. The payload and response code are
 * handled by DFU4CPR_Packet, and encodeRequest builds the outgoing two-byte command.
 */
package com.ralrevio.connector.packets.dfu4.response;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

/**
 * Represents the decoded DFU4CP Response packet for an Initialize DFU Parameters message.
 */
public class DFU4CPR_InitDfuParamsPacket extends DFU4CPR_Packet {

    public DFU4CPR_InitDfuParamsPacket(byte[] pData) {
        super(Packet.Type.DFU4CPR_InitDfuParamsPacket, pData);
    }

    // ////////////////////////////////////////////////////////////////////
    //
    // Implements Object
    //
    // ////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "DFU4CPR_InitDfuParamsPacket [getRspCode()=" + getRspCode() + "]";
    }

    // ///////////////////////////////////////////////////////////////////
    //
    // encodeRequest
    //
    // ///////////////////////////////////////////////////////////////////

    @NonNull
    public static byte[] encodeRequest(byte reqOpCode) {
        // Layout is the opcode followed by the caller's raw byte, unchanged and unchecked; passing
        // DFU4CP_ReqCode.REQ_OP_CODE_APP.getCode() yields {0x02, 0x04}.
        byte[] data = new byte[2];
        data[0] = DFU4CP_Packet.DFU4CP_OpCode.INIT_DFU_PARAMS.getCode();
        data[1] = reqOpCode;

        return data;
    }

}
