/*
 * Holds the page index from a page response and builds get and set page requests. A failed
 * response leaves the index at 0, which is also a valid page, so check successfull() first.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;

public class DCPR_PageIndexPacket extends DCPR_Packet {

	private final int pageIndex;
		
	public DCPR_PageIndexPacket(byte[] data, int offset, DCPR_RspCode rspCode) {
		super(Type.DCPR_PageIndexPacket, rspCode);
		
		if (successfull()) {
			pageIndex = Decode.uint8(data[offset++]);
		} else {
			pageIndex = 0;
		}
	}
	
	public int getPageIndex() { return pageIndex; }

    @Override
    public String toString() {
        return "DCPR_PageIndexPacket [pageIndex=" + pageIndex + ", getRspCode()=" + getRspCode()
                + "]";
    }

    // OUTGOING PACKET ///////////////////////////////////////////////
    
    /**
     * @return corresponding packet payload
     */
    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_OpCode.GET_PAGE.getCode() };
    }
	
    /**
     * @return corresponding packet payload
     */
    public static byte[] encodeSetRequest(int pageIndex) {
        // Produces the same three bytes as the two-argument form with a timeout of 0.
        byte[] data = new byte[3];
        
        int offset = 0;
        data[offset++] = DCP_OpCode.SET_PAGE.getCode();
        data[offset++] = (byte)pageIndex;
        data[offset++] = 0;
        
        return data;
    }
    
    /**
     * @return corresponding packet payload
     */
    public static byte[] encodeSetRequest(int pageIndex, int timeoutSeconds) {
        byte[] data = new byte[3];
        
        int offset = 0;
        data[offset++] = DCP_OpCode.SET_PAGE.getCode();
        // The casts keep only the low 8 bits, so a page index of 256 is sent as 0 and a timeout of
        // 300 is sent as 44.
        data[offset++] = (byte)pageIndex;
        data[offset++] = (byte)timeoutSeconds;
        
        return data;
    }
}
