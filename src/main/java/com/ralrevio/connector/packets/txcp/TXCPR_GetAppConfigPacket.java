/*
 * Requests one numbered part of the app configuration and decodes the reply: a part byte, then all
 * remaining bytes as data only when the reply reports success, otherwise data stays null.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class TXCPR_GetAppConfigPacket extends TXCPR_Packet {

    private final int part;
    
    private final byte[] data;

    public TXCPR_GetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Type.TXCPR_GetAppConfigPacket, rspCode);
        part = decoder.uint8();
        if (success()) {
            data = decoder.copyRemaining();
        } else {
            data = null;
        }
    }

    public int getPart() {
        return part;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "TXCPR_GetAppConfigPacket [part=" + part + ", data=" + Arrays.toString(data) + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(int part) {
        byte[] data = new byte[2];
        data[0] = 0x33;
        // Only the low eight bits of part are sent, so 300 goes out as 44.
        data[1] = (byte)part;
        return data;
    }

}
