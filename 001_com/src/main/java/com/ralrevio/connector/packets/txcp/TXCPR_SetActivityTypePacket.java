/*
 * Holds the reply to a request to change the active activity type, and builds that request. The
 * reply carries two type bytes, the one requested and the one now in effect, and these can differ.
 * Both are read whatever the result.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

public class TXCPR_SetActivityTypePacket extends TXCPR_Packet {

	private final ActivityType requestedActivityType;
	
	private final ActivityType actualActivityType;
	
	public TXCPR_SetActivityTypePacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Type.TXCPR_SetActivityTypePacket, rspCode);
		// The requested type comes before the actual type on the wire, so swapping these reads
		// would swap the two meanings.
		requestedActivityType = ActivityType.fromCodeOrThrow(decoder.uint8());
		actualActivityType = ActivityType.fromCodeOrThrow(decoder.uint8());
	}

	/**
	 * @return the requestedActivityType
	 */
	public ActivityType getRequestedActivityType() {
		return requestedActivityType;
	}

	/**
	 * @return the actualActivityType
	 */
	public ActivityType getActualActivityType() {
		return actualActivityType;
	}

	@Override
	public String toString() {
		return "TXCPR_SetActivityTypePacket [requestedActivityType="
				+ requestedActivityType + ", actualActivityType="
				+ actualActivityType + ", getRspCode()=" + getRspCode() + "]";
	}
	
	/**
	 * A two-byte request: the opcode followed by the wanted activity type's code.
	 */
	public static byte[] encodeRequest(ActivityType activityType) {
		byte[] request = new byte[2];
		int i = 0;
		request[i++] = TXCP_OpCode.SetActivityType.getCode();
		request[i++] = activityType.getCode();
		return request;
	}
	
}
