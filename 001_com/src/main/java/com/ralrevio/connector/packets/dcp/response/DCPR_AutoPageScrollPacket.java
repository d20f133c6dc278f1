/*
 * Builds the set-auto-page-scroll request and wraps the device's reply. The reply carries only a
 * response code, and its payload is not read.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_AutoPageScrollPacket extends DCPR_Packet {
	

	public DCPR_AutoPageScrollPacket(byte[] pData, DCPR_RspCode rspCode) {
		super(Packet.Type.DCPR_AutoPageScrollPacket, rspCode);
	}


	@Override
	public String toString() {
		return "DCPR_AutoPageScrollPacket [getRspCode()=" + getRspCode() + "]";
	}
	
	/**
	 * Rejects anything outside 16 bits, then writes the op code, a zero byte and the delay low
	 * byte first. For example, 300 (0x012C) is sent as 0x2C, 0x01.
	 */
	public static byte[] encodeRequest(int delay) {
		if (delay < 0 || delay > 0xFFFF)
			throw new IllegalArgumentException("arg must be between 0 and 0xFFFF");
		
    byte[] req = new byte[4];
    req[0] = DCP_Packet.DCP_OpCode.SET_AUTO_PAGE_SCROLL.getCode();
    req[1] = 0x00;
    req[2] = (byte) delay;
    req[3] = (byte)(delay >> 8);
    return req;
	}
}
