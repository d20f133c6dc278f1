/*
 * Models the response to an abort request. It carries only the response code, and its constructor
 * reads nothing more from the decoder. encodeRequest returns the single opcode byte 0xfc, the same
 * value that TXCPR_Packet.create maps to this class.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_AbortOperationPacket extends TXCPR_Packet {

    protected TXCPR_AbortOperationPacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
        super(Type.TXCPR_AbortOperationPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_AbortOperationPacket [getRspCode()=" + getRspCode() + "]";
    }

    public static byte encodeRequest() {
        return (byte) 0xfc;
    }

}
