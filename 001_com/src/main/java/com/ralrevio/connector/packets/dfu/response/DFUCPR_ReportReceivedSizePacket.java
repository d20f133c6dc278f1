package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

/**
 * DFUCP is the "Device Firmware Update Control Point" protocol we use to manage updating our Firmware Over The Air (OTA).<br>
 * <br>
 * The DFUCPR_Packet is a response to a DFUCP Packet sent from us to the peripheral to provide feedback regarding our firmware update requests.<br>
 * <br>
 * See {@link DFUCP_Packet} for some more detailed explanation on how this protocol works.
 * <p>
 * This packet is sent from the peripheral to the app in response to a DFUCP.REPORT_RECEIVED_SIZE op code.
 */

public class DFUCPR_ReportReceivedSizePacket extends DFUCPR_Packet {

    private final long reportedImageSize;

    public DFUCPR_ReportReceivedSizePacket(byte[] pData) {
        super(Packet.Type.DFUCPR_ReportReceivedSizePacket, pData);

        // The four size bytes at offsets 2 to 5 are read only on SUCCESS, so a failure response
        // may be only two bytes long.
        if (successfull()) {
            int i = DFUCP_RESPONSE_PARAMS_OFFSET;
            reportedImageSize = Decode.uint32(pData[i++], pData[i++], pData[i++], pData[i++]);
        } else {
            // -1 marks a failed request, so callers can tell failure apart from a reported size of
            // zero.
            reportedImageSize = -1;
        }
    }

    /** The image size reported by the peripheral, -1 if the request failed. */
    public long getReportedImageSize() {
        return reportedImageSize;
    }

    @Override public String toString() {
        return "DFUCPR_ReportReceivedSizePacket [mReportedImageSize=" + reportedImageSize + ", getRspCode()=" + getRspCode() + "]";
    }

    // ENCODER /////////////////////////////////////////////////////////////////////////////////////

    public static byte encodeRequest() {
        // The request is the single op-code byte with no parameters.
        return DFUCP_OpCode.REPORT_RECEIVED_SIZE.getCode();
    }
}
