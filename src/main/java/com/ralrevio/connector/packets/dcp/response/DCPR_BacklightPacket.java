/*
 * Decodes the watch's backlight reply into a brightness percent and builds the one-byte get
 * request and the two-byte set request.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

public class DCPR_BacklightPacket extends DCPR_Packet {

	private final int backlightPercent;

	public DCPR_BacklightPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_BacklightPacket, rspCode);

		if (successfull()) {
			int ucOffset = 2; // opCode, rspCode

			backlightPercent = Convert.decode1Byte(data[ucOffset++]);
		} else {
			// A failed reply reports 0, so isBacklightOn returns false instead of signalling the
			// failure.
			backlightPercent = 0;
		}
	}

	public int getBacklightPercent() {
		return backlightPercent;
	}

	public boolean isBacklightOn() {
		return (backlightPercent > 0);
	}

	@Override
	public String toString() {
		return "DCPR_BacklightPacket [backlightPercent=" + backlightPercent + ", getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * Get Request Byte Field Notes 0 OpCode OP_GET_BACKLIGHT <empty>
	 */
	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_BACKLIGHT.getCode() };
	}

	/**
	 * Set Request Byte Field Notes 0 OpCode OP_SET_BACKLIGHT 1 Percent
	 */
	public static byte[] encodeSetRequest(int percent) {
		byte[] data = new byte[2];

		int offset = 0;
		data[offset++] = DCP_OpCode.SET_BACKLIGHT.getCode();
		// The cast keeps only the low 8 bits and percent is not range-checked, so 300 would be
		// sent as 44.
		data[offset++] = (byte) percent;

		return data;
	}

}
