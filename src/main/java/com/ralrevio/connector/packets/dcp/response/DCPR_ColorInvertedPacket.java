package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

/**
 * Colour inversion response. On failure inverted is 0, which isInverted reports as not inverted.
 */
public class DCPR_ColorInvertedPacket extends DCPR_Packet {

	private final int inverted;

	public DCPR_ColorInvertedPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_ColorInvertedPacket, rspCode);

		if (successfull()) {
			int ucOffset = 2; // opCode, rspCode

			inverted = Convert.decode1Byte(data[ucOffset++]);
		} else {
			inverted = 0;
		}
	}

	public int getInverted() {
		return inverted;
	}

	/**
	 * Only exactly 1 counts as inverted; any other non-zero value gives false.
	 */
	public boolean isInverted() {
		return (inverted == 1);
	}

	@Override
	public String toString() {
		return "DCPR_InvertedPacket [inverted=" + inverted + ", getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * Get Request Byte Field Notes 0 OpCode OP_GET_COLOR_INVERTED <empty>
	 */
	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_COLOR_INVERTED.getCode() };
	}

	/**
	 * Set Request Byte Field Notes 0 OpCode OP_SET_COLOR_INVERTED 1 is_inverted 1 if the flip is on, 0 if the flip is off
	 */
	public static byte[] encodeSetRequest(boolean inverted) {
		byte[] data = new byte[2];

		int offset = 0;
		data[offset++] = DCP_OpCode.SET_COLOR_INVERTED.getCode();
		data[offset++] = (byte) (inverted ? 1 : 0);

		return data;
	}

}
