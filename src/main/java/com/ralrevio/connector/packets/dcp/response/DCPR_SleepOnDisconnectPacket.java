/*
 * Reads the sleep-on-disconnect setting from a response and builds the two-byte request that sets
 * it. A failed response leaves the value at 0, which reads as off.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

public class DCPR_SleepOnDisconnectPacket extends DCPR_Packet {
	
	private final int sleepOnDisconnect;

	public DCPR_SleepOnDisconnectPacket(byte[] pData, DCPR_RspCode rspCode) {
		super(Type.DCPR_SleepOnDisconnectPacket, rspCode);
		
		if (successfull()) {
			int ucOffset = RESPONSE_PARAMS_OFFSET;
			this.sleepOnDisconnect = Convert.decode1Byte(pData[ucOffset++]);
		} else { 
			this.sleepOnDisconnect = 0;
		}
	}

	public int getSleepOnDisconnect() {
		return sleepOnDisconnect;
	}

	/**
	 * True only for exactly 1. Any other stored value, such as 2, reads as false.
	 */
	public boolean isSleepOnDisconnect() {
		return  sleepOnDisconnect == 1;
	}

	@Override
	public String toString() {
		return "DCPR_SleepOnDisconnectPacket [sleepOnDisconnect=" + sleepOnDisconnect + ", getRspCode()=" + getRspCode() + "]";
	}
	
	/**
	 * The flag goes into byte 1 as 1 for true or 0 for false, the same values isSleepOnDisconnect
	 * tests for.
	 */
	public static byte[] encodeRequest(boolean sleepOnDisconnect) {
		byte[] data = new byte[2];
		data[0] = DCP_OpCode.SET_SLEEP_ON_DISCONNECT.getCode();
		data[1] = (byte) (sleepOnDisconnect ? 1 : 0);
		return data;
	}
}
