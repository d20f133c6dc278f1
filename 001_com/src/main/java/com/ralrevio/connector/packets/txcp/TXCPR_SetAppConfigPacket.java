/*
 * Holds the reply to a write of one app configuration part, and builds that request. The reply
 * only echoes the part number. The request carries between 1 and 16 data bytes after a two-byte
 * header.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_SetAppConfigPacket extends TXCPR_Packet {
	
	private final int part;

	public TXCPR_SetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Type.TXCPR_SetAppConfigPacket, rspCode);
		
		part = decoder.uint8();
	}

	/**
	 * @return the part
	 */
	public int getPart() {
		return part;
	}

	@Override
	public String toString() {
		return "TXCPR_SetAppConfigPacket [part=" + part + ", getRspCode()="
				+ getRspCode() + "]";
	}
	
	public static byte[] encodeRequest(int part, byte[] configData) {
    	// A null array throws NullPointerException here, and a length outside 1 to 16 throws
    	// IllegalArgumentException.
    	if (configData.length < 1 || configData.length > 16) {
    		throw new IllegalArgumentException("TXCPR_SetAppConfigPacket.encodeRequest() data must be between 1-16 bytes long (inclusive)");
    	}
    	// The request is 3 to 18 bytes long: opcode, part, then the data, so 16 bytes of data give
    	// 18.
    	byte[] request = new byte[2 + configData.length];
    	int i = 0;
		request[i++] = TXCP_OpCode.SetAppConfig.getCode();
		request[i++] = (byte) part;
		for (byte b : configData) request[i++] = b;
		return request;
    }
	
}
