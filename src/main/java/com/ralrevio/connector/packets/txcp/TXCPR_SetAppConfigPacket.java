/*
 * Encodes a request that writes one part of the app config, and decodes the reply, which echoes
 * the part number.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_SetAppConfigPacket extends TXCPR_Packet {

    private final int part;

    public TXCPR_SetAppConfigPacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
        super(Type.TXCPR_SetAppConfigPacket, rspCode);
        part = decoder.uint8();
    }

    public int getPart() {
        return part;
    }

    @Override
    public String toString() {
        return "TXCPR_SetAppConfigPacket [part=" + part + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(int part, @NonNull byte[] data) {
        // The payload must be 1 to 16 bytes long, or the call throws. For example, part 3 with
        // data {AA, BB} gives 34 03 AA BB. Only the low 8 bits of the part number are kept.
        if (data.length < 1 || data.length > 16) {
            throw new IllegalArgumentException("TXCPR_SetAppConfigPacket.encodeRequest() data must be between 1-16 bytes long (inclusive)");
        }

        byte[] req = new byte[2 + data.length];
        int i = 0;
        req[i++] = 0x34;
        req[i++] = (byte) part;

        for(byte b : data) {
           req[i++] = b;
        }

        return req;
    }

}
