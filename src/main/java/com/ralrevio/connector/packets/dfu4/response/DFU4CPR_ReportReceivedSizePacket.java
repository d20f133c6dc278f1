package com.ralrevio.connector.packets.dfu4.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

/**
 * DFU4 Control Point Response Report Received Size Packet.
 * 
 */
public class DFU4CPR_ReportReceivedSizePacket extends DFU4CPR_Packet {

	/**
	 * Holds an unsigned 32-bit value, never negative, or -1 when the response failed.
	 */
	private final long reportedImageSize;

	public DFU4CPR_ReportReceivedSizePacket(byte[] pData) {
		super(Packet.Type.DFU4CPR_ReportReceivedSizePacket, pData);

		if (successfull()) {
			int o = DFU4CP_RESPONSE_PARAMS_OFFSET;
			// Arguments evaluate left to right, so bytes 2 to 5 pass in order; pData needs six
			// bytes here.
			reportedImageSize = Decode.uint32(pData[o++], pData[o++], pData[o++], pData[o++]);
		} else {
			reportedImageSize = -1;
		}
	}

	public long getReportedImageSize() {
		return reportedImageSize;
	}

	@Override
	public String toString() {
		return "DFU4CPR_ReportReceivedSizePacket " + //
				"[mReportedImageSize=" + //
				reportedImageSize + //
				", getRspCode()=" + //
				getRspCode() + //
				"]";
	}

	// Request CP Packet Generators

	/**
	 * Create a Report Received Size Request packet
	 * 
	 * @return the request op code
	 */
	public static byte encodeRequest() {
		// The request is the bare op code byte, with no parameters.
		return DFU4CP_Packet.DFU4CP_OpCode.REPORT_RECEIVED_SIZE.getCode();
	}
}
