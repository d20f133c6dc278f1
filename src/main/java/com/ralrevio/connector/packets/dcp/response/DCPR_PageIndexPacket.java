/*
 * Reads the page index from a page response and builds get and set page requests. The index is
 * read from the given offset only on success, otherwise it stays 0. Set requests are three bytes:
 * opcode, page and timeout.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;

public class DCPR_PageIndexPacket extends DCPR_Packet {
	
	private final int pageIndex;

	public DCPR_PageIndexPacket(byte[] pData, int offset, DCPR_RspCode rspCode) {
		super(Type.DCPR_PageIndexPacket, rspCode);
		
		if (successfull()) {
			int ucOffset = offset;
			// Reads a single byte at the offset. The post-increment has no later use.
			this.pageIndex = Decode.uint8(pData[ucOffset++]);
		} else {
			this.pageIndex = 0;
		}
	}

	public int getPageIndex() {
		return pageIndex;
	}

	@Override
	public String toString() {
		return "DCPR_PageIndexPacket [pageIndex=" + pageIndex + ", getRspCode()=" + getRspCode() + "]";
	}
	
	public static byte[] encodeGetRequest() {
		return new byte[]{DCP_OpCode.GET_PAGE.getCode()};
	}
	
	/**
	 * The cast keeps only the low 8 bits, so a page of 300 is sent as 44.
	 */
	public static byte[] encodeSetRequest(int pageIndex) {
		byte[] data = new byte[3];
		data[0] = DCP_OpCode.SET_PAGE.getCode();
		data[1] = (byte) pageIndex;
		data[2] = 0; // timeout = none
		return data;
	}
	
	public static byte[] encodeSetRequest(int pageIndex, int timeoutSeconds) {
		byte[] data = new byte[3];
		data[0] = DCP_OpCode.SET_PAGE.getCode();
		data[1] = (byte) pageIndex;
		// The timeout is truncated to one byte the same way, so values above 255 wrap.
		data[2] = (byte) timeoutSeconds;
		return data;
	}
}
