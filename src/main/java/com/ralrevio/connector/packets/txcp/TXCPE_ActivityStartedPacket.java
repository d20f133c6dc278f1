/*
 * Decodes an activity-started event as a format byte followed by a summary. The layout of the
 * summary depends on that format, and it is read from the same decoder.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class TXCPE_ActivityStartedPacket extends TXCPE_Packet {

    private final int mFormat;

    @NonNull
    private final TXCP_Summary mSummary;

    public TXCPE_ActivityStartedPacket(@NonNull Decoder decoder) throws PacketDecodingError {
        super(Type.TXCPE_ActivityStartedPacket);
        mFormat = decoder.uint8();
        // A null summary means the body could not be decoded for this format, and it is turned
        // into an exception.
        TXCP_Summary summary = TXCP_Summary.decodeCurrentSessionInfo(mFormat, decoder);
        if (summary == null) {
            throw new PacketDecodingError("Invalid TXCP_Summary");
        }
        mSummary = summary;
    }

    public int getFormat() {
        return mFormat;
    }

    @NonNull
    public TXCP_Summary getSummary() {
        return mSummary;
    }

    @Override
    public String toString() {
        return "TXCPE_ActivityStartedPacket [format=" + mFormat + ", summary=" + mSummary + "]";
    }
}
