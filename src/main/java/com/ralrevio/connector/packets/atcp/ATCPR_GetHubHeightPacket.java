/*
 * Builds the get hub height request and decodes the matching response, whose payload after the op
 * code and response code is one unsigned 16-bit height.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ATCPR_GetHubHeightPacket extends ATCPR_Packet {

    private final int mHubHeightMm;

    protected ATCPR_GetHubHeightPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.ATCPR_GetHubHeightPacket, rspCode);
        mHubHeightMm = decoder.uint16();
    }

    public int getHubHeight() {
        return mHubHeightMm;
    }

    @Override
    public String toString() {
        return "ATCPR_GetHubHeightPacket [" + mHubHeightMm + ']';
    }

    /**
     * The request is only the op code; the cast keeps its low 8 bits.
     */
    public static byte encode() {
        return (byte) ATCP_OpCode.GET_HUB_HEIGHT.getCode();
    }
}
