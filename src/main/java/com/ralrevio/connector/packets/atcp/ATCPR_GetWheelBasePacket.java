/*
 * Builds the one-byte get wheel base request and decodes the response's single unsigned 16-bit
 * wheel base.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ATCPR_GetWheelBasePacket extends ATCPR_Packet {

    private final int mWheelBase;

    protected ATCPR_GetWheelBasePacket(int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.ATCPR_GetWheelBasePacket, rspCode);
        // Read after ATCPR_Packet.create has consumed the op code and response code bytes.
        mWheelBase = decoder.uint16();
    }

    public int getWheelBase() {
        return mWheelBase;
    }

    @Override
    public String toString() {
        return "ATCPR_GetWheelBasePacket [" + mWheelBase + ']';
    }

    public static byte encode() {
        return (byte) ATCP_OpCode.GET_WHEEL_BASE.getCode();
    }

}
