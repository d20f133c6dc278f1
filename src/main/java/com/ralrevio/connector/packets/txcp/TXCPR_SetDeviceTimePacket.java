/*
 * Encodes the set-device-time request, and models its response, which has no body beyond the
 * response code.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;

public class TXCPR_SetDeviceTimePacket extends TXCPR_Packet {

    public TXCPR_SetDeviceTimePacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Type.TXCPR_SetDeviceTimePacket, rspCode);
    }

    @NonNull
    public static byte[] encodeRequest(@NonNull TimeInstant time) {
        // The seconds are written as a 32-bit little-endian value after the opcode 0x02, and
        // higher bits are dropped; for example, 300 seconds gives 02 2C 01 00 00.
        long offsetSec = (long) time.asSecondsSinceRef();
        byte[] data = new byte[5];
        int i = 0;
        data[i++] = 0x02;
        data[i++] = (byte) offsetSec;
        data[i++] = (byte) (offsetSec >> 8);
        data[i++] = (byte) (offsetSec >> 16);
        data[i++] = (byte) (offsetSec >> 24);
        return data;
    }

    @Override
    public String toString() {
        return "TXCPR_SetDeviceTimePacket [getRspCode()=" + getRspCode() + "]";
    }
}
