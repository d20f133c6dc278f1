/*
 * Encodes a set hub height request and decodes the response, whose payload after the response code
 * is one unsigned 16-bit height.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.packets.Packet;

public class ATCPR_SetHubHeightPacket extends ATCPR_Packet {

    private final int mHubHeight;

    protected ATCPR_SetHubHeightPacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.ATCPR_SetHubHeightPacket, rspCode);
        mHubHeight = decoder.uint16();
    }

    public int getHubHeight() {
        return mHubHeight;
    }

    @Override
    public String toString() {
        return "ATCPR_SetHubHeightPacket [" + mHubHeight + ']';
    }

    /**
     * The result is the op code byte followed by the height written as uint16, so a height of 700
     * takes three bytes in all; values outside 0 to 65535 cannot be represented in that field.
     */
    public static byte[] encode(int hubHeight) { // mm
        Encoder encoder = new Encoder();
        encoder.uint8(ATCP_OpCode.SET_HUB_HEIGHT.getCode());
        encoder.uint16(hubHeight);
        return encoder.toByteArray();
    }
}
