/*
 * Reads the sleep-on-disconnect flag from a response and builds the request that sets it. The flag
 * travels as one byte, with 1 for on and 0 for off.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

public class DCPR_SleepOnDisconnectPacket extends DCPR_Packet {

    // uint8 opcode | uint8 response code | uint8 sleep on disconnect
    
	private final int sleepOnDisconnect;

	public DCPR_SleepOnDisconnectPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_SleepOnDisconnectPacket, rspCode);
		
		if (successfull()) { 
	        int offset = RESPONSE_PARAMS_OFFSET;
	        
	        // The flag is the only param, at byte 2.
	        sleepOnDisconnect = Convert.decode1Byte(data[offset++]);
		} else {
			sleepOnDisconnect = 0;
		}
	}
	
	 public int getSleepOnDisconnect() { return sleepOnDisconnect; }
	 
	/**
	 * True only for exactly 1. A failed response leaves 0, and any other raw value, such as 2,
	 * also reads as false.
	 */
	public boolean isSleepOnDisconnect() { return sleepOnDisconnect == 1; }

    @Override
    public String toString() {
        return "DCPR_SleepOnDisconnectPacket [sleepOnDisconnect=" + sleepOnDisconnect
                + ", getRspCode()=" + getRspCode() + "]";
    }

    // OUTGOING PACKET ///////////////////////////////////////////////

    /**
     * Encode a request to set the sleep on disconnect setting
     * 
     * @return corresponding packet payload
     */
    public static byte[] encodeRequest(boolean sleepOnDisconnect) {
        
        byte[] packet = new byte[2];
        
        int offset = 0;
        packet[offset++] = DCP_OpCode.SET_SLEEP_ON_DISCONNECT.getCode();
        // A true setting becomes 1 and a false one becomes 0, which matches what
        // isSleepOnDisconnect treats as on.
        packet[offset++] = (byte)(sleepOnDisconnect ? 1 : 0);
        
        return packet;
    }
}
