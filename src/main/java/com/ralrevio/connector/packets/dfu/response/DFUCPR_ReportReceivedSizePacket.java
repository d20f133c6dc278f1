/*
 * Response to the report received size request; on success it also carries a four-byte received
 * size after the result code.
 */
package com.ralrevio.connector.packets.dfu.response;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

/**
 * Res Pkt: 10 [Response] 07 [Report received size] 01 [Success] xx xx xx xx [Received size, uint32]
 */
public class DFUCPR_ReportReceivedSizePacket extends DFUCPR_Packet {

    /**
     * Held as a long so the full unsigned 32-bit range fits; -1 means the request did not succeed.
     */
    private final long mReportedImageSize;

    public DFUCPR_ReportReceivedSizePacket(@NonNull byte[] pData) {
        super(Type.DFUCPR_ReportReceivedSizePacket, pData);
        if (successfull()) {
            int ucOffset = DFUCPR_Packet.DFUCP_RESPONSE_PARAMS_OFFSET;
            // Java evaluates arguments left to right, so the bytes at offsets 2, 3, 4 and 5 are
            // passed in that order, and the data needs six bytes here.
            mReportedImageSize = Decode.uint32(pData[ucOffset++], pData[ucOffset++], pData[ucOffset++],
                    pData[ucOffset++]);
        } else {
            mReportedImageSize = -1L;
        }
    }

    public long getReportedImageSize() {
        return mReportedImageSize;
    }

    @Override
    public String toString() {
        return "DFUCPR_ReportReceivedSizePacket [mReportedImageSize="
                + mReportedImageSize + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte encodeRequest() {
        return DFUCP_OpCode.REPORT_RECEIVED_SIZE;
    }

}
