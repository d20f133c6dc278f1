package com.ralrevio.connector.packets.dcp.response;

/**
 * Response to SET_AUTO_PAGE_SCROLL. Only the response code is kept, and the payload is ignored.
 */
public class DCPR_AutoPageScrollPacket extends DCPR_Packet {

	public DCPR_AutoPageScrollPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_AutoPageScrollPacket, rspCode);
	}

	@Override
	public String toString() {
		return "DCPR_AutoPageScrollPacket [getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * Byte    Field          Notes
	 * 0       OpCode         OP_SET_AUTO_PAGE_SCROLL
	 * 1       Reserved
	 * 2-3     scrollRateMs   Rate in milliseconds to page the display from one 
	 * to the next
	 */
	public static byte[] encodeRequest(int delayMs) {
		// The delay must fit the 2-byte field. It is written low byte first, so 1500 ms (0x05DC)
		// becomes DC 05.
		if (delayMs < 0 || delayMs > 0xFFFF) {
			throw new IllegalArgumentException("arg must be between 0 and 0xFFFF");
		}

		byte[] data = new byte[4];

		int offset = 0;
		data[offset++] = DCP_OpCode.SET_AUTO_PAGE_SCROLL.getCode();
		data[offset++] = 0x00;
		data[offset++] = (byte) delayMs;
		data[offset++] = (byte) (delayMs>>8);

		return data;
	}
}
