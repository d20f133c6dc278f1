/*
 * Decodes the reply to a crank-length request into millimetres and builds the one-byte request.
 * CPMCPSR_Packet.create constructs it after reading the opcode and the response code, so the
 * decoder already sits at the parameter bytes.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * CPM CPS Response to Get Crank Length.
 */
public class CPMCPSR_GetCrankLengthPacket extends CPMCPSR_Packet {

    private final double crankLengthMm;

    public CPMCPSR_GetCrankLengthPacket(int rspCode, @NonNull Decoder d) {
        super(Packet.Type.CPMCPSR_GetCrankLengthPacket, rspCode);

        if (success()) {
            // Read only on success; the value is in tenths of a millimetre, e.g. 1725 becomes
            // 172.5.
            int crankLengthDeciMm = d.uint16();
            crankLengthMm = crankLengthDeciMm / 10d;
        } else {
            // -1 marks a failed response, for which no length is read.
            crankLengthMm = -1;
        }
    }

    public double getCrankLengthMm() {
        return crankLengthMm;
    }

    @Override
    public String toString() {
        return "CPMCPSR_RequestCrankLengthPacket" +
               " [crankLengthMm=" + crankLengthMm +
               " rspCode=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest() {
        return new byte[]{
                CPMCPS_Packet.CPMCPS_OpCode.REQUEST_CRANK_LENGTH.getCode()
        };
    }

}
