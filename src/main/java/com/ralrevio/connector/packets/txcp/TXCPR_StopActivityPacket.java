/*
 * Decodes the response to the stop-activity request, whose opcode is 0x20. On success, it reads a
 * format byte and, if any bytes remain, a session summary laid out according to that format. A
 * failed response reads no body and keeps format -1 and a null summary.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_StopActivityPacket extends TXCPR_Packet {

    private final int format;

    @Nullable
    private final TXCP_Summary summary;

    public TXCPR_StopActivityPacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) throws PacketDecodingError {
        super(Type.TXCPR_StopActivityPacket, rspCode);
        if (success()) {
            format = decoder.uint8();
            // A successful response may end right after the format byte, so a missing summary
            // gives null instead of an error.
            if (decoder.remaining() > 0) {
                summary = TXCP_Summary.decodeSessionSummaryInfo(format, decoder);
                if (summary == null) {
                    // When bytes are present but cannot be decoded as a summary, an exception is
                    // thrown, so that a bad summary is not confused with an absent one.
                    throw new PacketDecodingError("decodeSessionSummaryInfo FAILED");
                }
            } else {
                summary = null;
            }
        } else {
            format = -1;
            summary = null;
        }
    }

    public int getFormat() {
        return format;
    }

    @Nullable
    public TXCP_Summary getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return "TXCPR_StopActivityPacket [format=" + format + ", summary=" + summary + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte encodeRequest() {
        return 0x20;
    }

}
