/*
 * Decodes a heart rate measurement whose flags byte chooses an 8-bit or 16-bit value right after
 * it, or wraps a computed heart rate.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;

/**
 * HRM = BTLE Heartrate Measurement
 */
public class HRM_Packet extends Packet {

	private final int heartrate;

	public HRM_Packet(byte[] data) {
		super(Type.HRM_Packet);

		// the heart rate value follows the flags byte
		int i = 1;

		// Bit 0 set means two value bytes, so data must then hold at least three bytes.
		boolean sixteenBit = ((data[0] & 0x01) > 0);

		if (sixteenBit) {
			this.heartrate = Decode.uint16(data[i++], data[i++]);
		} else {
			this.heartrate = Decode.uint8(data[i++]);
		}
	}
	
	public HRM_Packet(int computedHeartrate, long msSinceReference) {
		super(Type.HRM_Packet, msSinceReference);
		this.heartrate = computedHeartrate;
	}

	public int getHeartrate() {
		return heartrate;
	}

	@Override
	public String toString() {
		return "HRM_Packet [heartrateBpm=" + heartrate + "]";
	}
	
}
