/*
 * Decodes the reply to the dump request. encodeRequest supplies opcode byte 71 (0x47), which is
 * the case create dispatches back here. On a success code the reply gives the dump size as an
 * unsigned 32-bit value; on any other code the size is stored as -1.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetDumpPacket extends TXCPR_Packet {

	/**
	 * Stored as a long so the full unsigned 32-bit range fits.
	 */
	private final long dumpSizeBytes;

	public TXCPR_GetDumpPacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
		super(Packet.Type.TXCPR_GetDumpPacket, rspCode);

		if (success()) {
			dumpSizeBytes = decoder.uint32();
		} else {
			dumpSizeBytes = -1;
		}
	}

	public long getDumpSizeBytes() {
		return dumpSizeBytes;
	}

	@Override
	public String toString() {
		return "TXCPR_DumpAllStoragePacket [dumpSizeBytes=" + dumpSizeBytes + ", getRspCode()=" + getRspCode() + "]";
	}

	public static byte encodeRequest() {
		return 71; // nothing to send
	}

}
