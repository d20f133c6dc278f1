/*
 * Decodes the reply to the summaries request (opcode 41, 0x29). On success it reads a format byte
 * and a 16-bit summary count; on failure both are -1. Only these two fields are read here.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetSummariesPacket extends TXCPR_Packet {

	private final int format;
	private final int summaryCount;

	public TXCPR_GetSummariesPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.TXCPR_GetSummariesPacket, rspCode);

		if (success()) {
			format = decoder.uint8();
			// As an unsigned 16-bit value the count lies between 0 and 65535, so it never clashes
			// with the -1 failure marker.
			summaryCount = decoder.uint16();
		} else {
			format = -1;
			summaryCount = -1;
		}
	}

	public int getFormat() {
		return format;
	}

	public int getSummaryCount() {
		return summaryCount;
	}

	@Override
	public String toString() {
		return "TXCPR_GetSummariesPacket [format=" + format + ", summaryCount=" + summaryCount + ", getRspCode()=" + getRspCode() + "]";
	}

	public static byte encodeRequest() {
		return 41; // nothing to send
	}

}
