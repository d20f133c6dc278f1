/*
 * Decodes the reply to the stop-activity request (opcode 32, 0x20). On success it reads a format
 * byte and, if bytes remain, a session summary decoded in that format. Otherwise format is -1 and
 * the summary is null.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_StopActivityPacket extends TXCPR_Packet {

	private final int format;
	@Nullable
	private final TXCP_Summary summary;

	public TXCPR_StopActivityPacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) throws Packet.PacketDecodingError {
		super(Packet.Type.TXCPR_StopActivityPacket, rspCode);

		if (success()) {
			format = decoder.uint8();
			// A success reply that ends after the format byte is accepted and leaves summary null.
			if (decoder.remaining() > 0) {
				summary = TXCP_Summary.decodeSessionSummaryInfo(format, decoder);
				// A summary that fails to decode aborts the whole packet with PacketDecodingError
				// instead of being kept as null.
				if (summary == null) {
					throw new Packet.PacketDecodingError("decodeSessionSummaryInfo FAILED");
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
		return 32; // nothing to send
	}

}
