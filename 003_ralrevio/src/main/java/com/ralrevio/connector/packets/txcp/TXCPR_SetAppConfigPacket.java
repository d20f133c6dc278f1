/*
 * Writes one part of the app configuration and decodes a reply holding a part number.
 * encodeRequest builds the bytes by hand: opcode 52 (0x34), the part as one byte, then 1 to 16
 * config bytes.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetAppConfigPacket extends TXCPR_Packet {

	private final int part;

	public TXCPR_SetAppConfigPacket(@NonNull TXCP_RspCode rspCode, @NonNull Decoder decoder) {
		super(Packet.Type.TXCPR_SetAppConfigPacket, rspCode);

		// Read whatever the response code, so a failure reply must still include this byte.
		part = decoder.uint8();

	}

	public int getPart() {
		return part;
	}

	@Override
	public String toString() {
		return "TXCPR_SetAppConfigPacket [part=" + part + ", getRspCode()=" + getRspCode() + "]";
	}

	public static byte[] encodeRequest(int part, @NonNull byte[] configData) {
		if ((configData.length < 1) || configData.length > 16) {
			throw new IllegalArgumentException("TXCPR_SetAppConfigPacket.encodeRequest() data must be between 1-16 bytes long (inclusive)");
		}

		// Two header bytes plus the data; for example, 16 config bytes give an 18-byte array.
		final byte[] data = new byte[configData.length + 2];

		int offset = 0;

		data[offset++] = 52;
		// The cast keeps only the low 8 bits; for example, part 257 is sent as 1.
		data[offset++] = (byte) part;

		for (byte configByte : configData) {
			data[offset++] = configByte;
		}

		return data;
	}

}
