/*
 * Sets the device clock. The reply has no payload, so the constructor never reads its decoder. The
 * request is opcode 2 followed by the time in seconds since the TimeInstant reference, sent as 4
 * bytes low byte first.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetDeviceTimePacket extends TXCPR_Packet {

	public TXCPR_SetDeviceTimePacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.TXCPR_SetDeviceTimePacket, rspCode);
	}

	@NonNull
	public static byte[] encodeRequest(@NonNull TimeInstant time) {
		// The cast drops fractional seconds, and only the low 32 bits are sent; for example,
		// 0x01020304 goes out as 04 03 02 01.
		long offsetSec = (long) time.asSecondsSinceRef();
		byte[] data = new byte[5];

		int offset = 0;
		data[offset++] = 2;

		data[offset++] = (byte) (offsetSec >> 0 & 0xFF); // LO
		data[offset++] = (byte) (offsetSec >> 8 & 0xFF);
		data[offset++] = (byte) (offsetSec >> 16 & 0xFF);
		data[offset++] = (byte) (offsetSec >> 24 & 0xFF); // HI

		return data;
	}

	@Override
	public String toString() {
		return "TXCPR_SetDeviceTimePacket [getRspCode()=" + getRspCode() + "]";
	}

}
