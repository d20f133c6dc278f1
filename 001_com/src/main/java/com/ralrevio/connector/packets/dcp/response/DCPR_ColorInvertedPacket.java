/*
 * Encodes get and set color-inversion requests and decodes the reply's inversion flag. The flag is
 * read from index 2 when the response code reports success and is 0 otherwise.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.util.Convert;

public class DCPR_ColorInvertedPacket extends DCPR_Packet {

	
  private final int inverted;
  
  
	public DCPR_ColorInvertedPacket(byte[] pData, DCPR_RspCode rspCode) {
		super(Packet.Type.DCPR_ColorInvertedPacket, rspCode);
		
		if (successfull()) {
			int i = 2;
			inverted = Convert.decode1Byte(pData[i++]);
		} else {
			inverted = 0;
		}
	}
	
	
	public int getInverted() {
		return inverted;
	}
	/**
	 * Only the exact value 1 counts as inverted. Any other byte, such as 2, reads as not inverted
	 * here, though getInverted still returns it.
	 */
	public boolean isInverted() {
		return inverted == 1;
	}
	

	@Override
	public String toString() {
		return "DCPR_InvertedPacket [inverted=" + inverted + ", getRspCode()=" + getRspCode() + "]";
	}
	
	/**
	 * The flag is sent as one byte after the op code: 1 for inverted, 0 for normal.
	 */
	public static byte[] encodeSetRequest(boolean pInverted) {
    byte[] req = new byte[2];
    req[0] = DCP_Packet.DCP_OpCode.SET_COLOR_INVERTED.getCode();
    req[1] = pInverted ? (byte) 1 : (byte) 0;
    return req;
	}

	public static byte[] encodeGetRequest() {
    byte[] req = new byte[1];
    req[0] = DCP_Packet.DCP_OpCode.GET_COLOR_INVERTED.getCode();
    return req;
	}
}
