/*
 * Holds the wheel base in millimetres read from a SetWheelBase response, and encodes the request
 * as one opcode byte from ATCP_OpCode followed by the value as an unsigned 16-bit field.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.packets.Packet;

/**
 * ATCP SetWheelBase response packet.
 */
public class ATCPR_SetWheelBasePacket extends ATCPR_Packet {

    private final int mWheelBaseMm;

    protected ATCPR_SetWheelBasePacket(int rspCode, @NonNull Decoder d) {
        super(Packet.Type.ATCPR_SetWheelBasePacket, rspCode);
        // Read as unsigned 16-bit, so the value ranges from 0 to 65535.
        mWheelBaseMm = d.uint16();
    }

    public int getWheelBaseMm() {
        return mWheelBaseMm;
    }

    @Override
    public String toString() {
        return "ATCPR_SetWheelBasePacket [" + mWheelBaseMm + ']';
    }

    @NonNull
    public static byte[] encode(int wheelBaseMm) {
        Encoder e = new Encoder();
        e.uint8(ATCP_Packet.ATCP_OpCode.SET_WHEEL_BASE.getCode());
        e.uint16(wheelBaseMm);
        return e.toByteArray();
    }
}
