package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_VibratePacket extends TXCPR_Packet {

    /**
     * The response carries only its code, and the decoder is not read.
     */
    public TXCPR_VibratePacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Type.TXCPR_VibratePacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_VibratePacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Builds a fixed 20-byte request, and unwritten bytes stay 0. Even-indexed (on) entries go to
     * byte j/2+1 and odd-indexed (off) entries to byte j/2+11, so {5, 7} sets data[1]=5 and
     * data[11]=7. Each value is cut to 8 bits.
     */
    public static byte[] encodeRequest(@NonNull int... pattern) {
        byte[] data = new byte[20];
        data[0] = 0x3D;

        try {
            for (int j=0; j<pattern.length; j++) {
                byte tickCount = (byte) pattern[j];
                if (j % 2 == 0) {
                    data[j / 2 + 1] = tickCount;
                } else {
                    data[j / 2 + 11] = tickCount;
                }
            }
        } catch (Exception e) {
            // patterns longer than the packet are truncated
        }

        return data;
    }
}
