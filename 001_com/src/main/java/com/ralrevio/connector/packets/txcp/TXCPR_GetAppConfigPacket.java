/*
 * Holds the reply to a request for one part of the app configuration, and builds that request. The
 * reply echoes the part number and, on success, copies all remaining bytes as the configuration
 * data; on failure the data is null.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class TXCPR_GetAppConfigPacket extends TXCPR_Packet {
	
	private final int part;
	
	private final byte[] data;

	public TXCPR_GetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Type.TXCPR_GetAppConfigPacket, rspCode);
		
		part = decoder.uint8();
		
		if (success()) {
			data = decoder.copyRemaining();
		} else {
			data = null;
		}
	}

	/**
	 * @return the part
	 */
	public int getPart() {
		return part;
	}

	/**
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "TXCPR_GetAppConfigPacket [part=" + part + ", data="
				+ Arrays.toString(data) + ", getRspCode()=" + getRspCode() + "]";
	}
	
	public static byte[] encodeRequest(int part) {
    	byte[] request = new byte[2];
    	int i = 0;
		request[i++] = TXCP_OpCode.GetAppConfig.getCode();
		// Only the low 8 bits of part are sent, so values above 255 wrap.
		request[i++] = (byte) part;
		return request;
    }

}
