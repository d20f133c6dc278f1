/*
 * Represents the reply to an abort request, carrying only the response code; the decoder is not
 * read, and encodeRequest supplies the single-byte request opcode.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_AbortOperationPacket extends TXCPR_Packet {

    protected TXCPR_AbortOperationPacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
        super(Type.TXCPR_AbortOperationPacket, rspCode);
    }

    public static byte encodeRequest() {
        return (byte) 0xFC;
    }

    @Override
    public String toString() {
        return "TXCPR_AbortOperationPacket [getRspCode()=" + getRspCode() + "]";
    }
}
