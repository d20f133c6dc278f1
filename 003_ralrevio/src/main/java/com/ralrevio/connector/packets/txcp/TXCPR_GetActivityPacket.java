/*
 * Requests one activity by its start time and decodes the reply. The reply always echoes a 32-bit
 * start time and, on success, adds a format byte and a 32-bit size.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.ActivityDownload;

public class TXCPR_GetActivityPacket extends TXCPR_Packet {

    @NonNull
    private final TimeInstant startTime;

    private final int format;

    private final long size;

    public TXCPR_GetActivityPacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
        super(Type.TXCPR_GetActivityPacket, rspCode);

        long timeSec = decoder.uint32();
        
        startTime = TimeInstant.fromSecondsSinceRef(timeSec);
        
        if (success()) {
            format = decoder.uint8();
            size = decoder.uint32();
        } else {
            // -1 marks format and size as absent on a failed reply, since neither can be a real
            // uint8 or uint32 value.
            format = -1;
            size = -1;
        }
    }

    public int getFormat() {
        return format;
    }

    public long getSize() {
        return size;
    }

    @NonNull
    public TimeInstant getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityPacket [startTime=" + startTime + ", format=" + format + ", size=" + size + ", getRspCode()=" + getRspCode() + "]";
    }

    @NonNull
    public static byte[] encodeRequest(@NonNull ActivityDownload.ActivitySummary activitySummary) {
        long offsetSec = (long) activitySummary.getStartTime().asSecondsSinceRef();
        
        final byte[] data = new byte[5];
        
        // Opcode byte, then the start time as four bytes with the lowest first: 0x01020304 seconds
        // encodes as 04 03 02 01, and bits above 32 are dropped.
        data[0] = 0x2A;
        data[1] = (byte) (offsetSec);
        data[2] = (byte) (offsetSec >> 8);
        data[3] = (byte) (offsetSec >> 16);
        data[4] = (byte) (offsetSec >> 24);
        
        return data;
    }

}
