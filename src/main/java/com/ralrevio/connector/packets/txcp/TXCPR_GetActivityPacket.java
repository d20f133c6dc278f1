/*
 * Builds the request that fetches one stored activity, and decodes the response to it. The request
 * is the opcode 0x2A followed by the start time of the activity. The response echoes that start
 * time and, only on success, adds a format byte and a 32-bit size.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;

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
        // The start time is read whatever the response code is, so it is present in failed
        // responses too.
        long timeSec = decoder.uint32();
        startTime = TimeInstant.fromSecondsSinceRef(timeSec);
        if (success()) {
            format = decoder.uint8();
            size = decoder.uint32();
        } else {
            // -1 marks a failed response, because a successful uint8 or uint32 read can never be
            // negative.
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
        // Only the low 32 bits are written, little-endian; for example, 0x01020304 seconds gives
        // 2A 04 03 02 01. Any fractional seconds are dropped by the cast.
        long offsetSec = (long) activitySummary.getStartTime().asSecondsSinceRef();
        byte[] data = new byte[5];
        int i = 0;
        data[i++] = 0x2A;
        data[i++] = (byte) offsetSec;
        data[i++] = (byte) (offsetSec >> 8);
        data[i++] = (byte) (offsetSec >> 16);
        data[i++] = (byte) (offsetSec >> 24);
        return data;
    }

}
