/*
 * Encodes get and set backlight requests and decodes the reply's backlight percentage. The
 * percentage is read only when the response code reports success.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.util.Convert;

public class DCPR_BacklightPacket extends DCPR_Packet {

	
  private final int backlightPercent;
  
  
	public DCPR_BacklightPacket(byte[] pData, DCPR_RspCode rspCode) {
		super(Packet.Type.DCPR_BacklightPacket, rspCode);
		
		// The percentage sits at index 2, after two leading bytes. A failed response leaves it at
		// 0, so isBacklightOn then reads false.
		if (successfull()) {
			int i = 2;
			backlightPercent = Convert.decode1Byte(pData[i++]);
		} else {
			backlightPercent = 0;
		}
	}
	
	
	public int getBacklightPercent() {
		return backlightPercent;
	}
	public boolean isBacklightOn() {
		return backlightPercent > 0;
	}
	

	@Override
	public String toString() {
		return "DCPR_BacklightPacket [backlightPercent=" + backlightPercent + ", getRspCode()=" + getRspCode() + "]";
	}
	
	/**
	 * No range check is made: only the int's low byte is sent, so 256 goes out as 0.
	 */
	public static byte[] encodeSetRequest(int pBacklightPercent) {
    byte[] req = new byte[2];
    req[0] = DCP_Packet.DCP_OpCode.SET_BACKLIGHT.getCode();
    req[1] = (byte) pBacklightPercent;
    return req;
	}

	public static byte[] encodeGetRequest() {
    byte[] req = new byte[1];
    req[0] = DCP_Packet.DCP_OpCode.GET_BACKLIGHT.getCode();
    return req;
	}
}
