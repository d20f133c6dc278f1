/*
 * Builds the fixed 20-byte vibrate request with opcode 61 (0x3D); the reply carries only the
 * response code.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_VibratePacket extends TXCPR_Packet {

	public TXCPR_VibratePacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.TXCPR_VibratePacket, rspCode);
	}

	@Override
	public String toString() {
		return "TXCPR_VibratePacket [getRspCode()=" + getRspCode() + "]";
	}

	public static byte[] encodeRequest(@NonNull int... pattern) {
		final byte[] data = new byte[20];

		data[0] = 61;

		try {
			// Entries go to two regions: even index i goes to data[i+1] and odd index i to
			// data[i+11]. For example, {5,10,15} sets data[1]=5, data[12]=10 and data[3]=15. Index
			// 9 would write data[20], and the caught exception ends the loop there. Bytes left
			// unset stay 0.
			for (int i = 0; i < pattern.length; i++) {
				byte tickCount = (byte) pattern[i];

				if (i % 2 == 0) {
					data[i + 1] = tickCount;
				} else {
					data[i + 11] = tickCount;
				}
			}
		} catch (Exception e) {
			// patterns longer than the packet are truncated
		}

		return data;
	}
}
