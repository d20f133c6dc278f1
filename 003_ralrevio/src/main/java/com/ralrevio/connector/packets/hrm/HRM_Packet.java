/*
 * Builds a heart-rate packet in one of two ways: by parsing a raw byte array whose first byte
 * holds flags and whose next one or two bytes hold the rate, or directly from a rate that was
 * already computed plus its reception time.
 */
package com.ralrevio.connector.packets.hrm;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class HRM_Packet extends Packet {

	private static final int HRM_FLAG_BYTE_OFFSET = 0;
	private static final int HRM_HEARTRATE_OFFSET = 1;

	private final int heartrateBpm;

	public HRM_Packet(byte[] pData) {
		super(Type.HRM_Packet);

		int ucOffset = 0;

		byte ucFlag = pData[HRM_FLAG_BYTE_OFFSET];
		ucOffset++;

		// Bit 0x01 of the flag byte picks the width: when set, the rate is read as two bytes at
		// offsets 1 and 2; otherwise it is one byte at offset 1.
		boolean has16bit = (ucFlag & 0x01) > 0;

		ucOffset = HRM_HEARTRATE_OFFSET;
		if (has16bit) {
			heartrateBpm = Decode.uint16(pData[ucOffset++], pData[ucOffset++]);
		}
		else {
			heartrateBpm = Decode.uint8(pData[ucOffset++]);
		}
	}

	public HRM_Packet(int computedHeartrate, long receptionTimeMsSinceRef) {
		super(Type.HRM_Packet, receptionTimeMsSinceRef);
		this.heartrateBpm = computedHeartrate;
	}

	public int getHeartrate() {
		return heartrateBpm;
	}

	@Override
	public String toString() {
		return "HRM_Packet [heartrateBpm=" + heartrateBpm + "]";
	}
}
