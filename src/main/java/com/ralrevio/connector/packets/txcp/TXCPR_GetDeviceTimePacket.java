/*
 * Reads the device clock. The request is the single opcode byte 1. A success reply carries an
 * unsigned 32-bit count of seconds, which is turned into a TimeInstant from the same reference
 * that the set-time request uses.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetDeviceTimePacket extends TXCPR_Packet {

	private final TimeInstant deviceTime;

	public TXCPR_GetDeviceTimePacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Packet.Type.TXCPR_GetDeviceTimePacket, rspCode);

		if (success()) {
			long timeSec = decoder.uint32();
			deviceTime = TimeInstant.fromSecondsSinceRef(timeSec);
		} else {
			// A failure code leaves deviceTime null, so callers of getDeviceTime must check for
			// null.
			deviceTime = null;
		}
	}

	public TimeInstant getDeviceTime() {
		return deviceTime;
	}

	@Override
	public String toString() {
		return "TXCPR_GetDeviceTimePacket [deviceTime=" + deviceTime + ", getRspCode()=" + getRspCode() + "]";
	}

	public static byte encodeRequest() {
		return 1; // nothing to send
	}

}
