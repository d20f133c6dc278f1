/*
 * Represents the reply to an erase-activities request, carrying only a response code; the decoder
 * is not read, and encodeRequest gives the one-byte request.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_EraseActivitiesPacket extends TXCPR_Packet {

    public TXCPR_EraseActivitiesPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Type.TXCPR_EraseActivitiesPacket, rspCode);
    }
    
    public static byte encodeRequest() {
        return 0x21;
    }

    @Override
    public String toString() {
        return "TXCPR_EraseActivitiesPacket [getRspCode()=" + getRspCode() + "]";
    }
}
