/*
 * Decodes the reply to the current-summary request (opcode 31, 0x1F). On success it reads a format
 * byte and, when bytes remain, in-progress session info decoded in that format. On failure format
 * is -1 and the summary is null.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetCurrentSummaryPacket extends TXCPR_Packet {

	private final int format;
	private final TXCP_Summary summary;

	public TXCPR_GetCurrentSummaryPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.TXCPR_GetCurrentSummaryPacket, rspCode);

		if (success()) {
			format = decoder.uint8();
			if (decoder.remaining() > 0) {
				// A null result from decodeCurrentSessionInfo is stored as it is, so getSummary
				// can return null even after a success code.
				summary = TXCP_Summary.decodeCurrentSessionInfo(format, decoder);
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

	public TXCP_Summary getSummary() {
		return summary;
	}

	@Override
	public String toString() {
		return "TXCPR_GetCurrentSummaryPacket [format=" + format + ", summary=" + summary + ", getRspCode()=" + getRspCode() + "]";
	}

	public static byte encodeRequest() {
		return 31; // nothing to send
	}

}
