/*
 * Handles the response to the dump request, which on success carries the size of the dump as a
 * 32-bit unsigned byte count. encodeRequest returns the opcode 0x47; the leading zero in 0x047
 * does not change the hex value.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_GetDumpPacket extends TXCPR_Packet {

    private final long dumpSizeBytes;

    public TXCPR_GetDumpPacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
        super(Type.TXCPR_GetDumpPacket, rspCode);
        if (success()) {
            dumpSizeBytes = decoder.uint32();
        } else {
            // -1 marks a failed response and cannot be confused with a real size.
            dumpSizeBytes = -1;
        }
    }

    public long getDumpSizeBytes() {
        return dumpSizeBytes;
    }

    @Override
    public String toString() {
        return "TXCPR_DumpAllStoragePacket [dumpSizeBytes=" + dumpSizeBytes + ", getRspCode()=" + getRspCode() + "]";
    }
    
    public static byte encodeRequest() {
        return 0x047;
    }
    
}
