/*
 * Asks the device to change its activity type. The request is opcode 12 plus the type code. The
 * reply holds two type codes, stored as the requested type and the actual type. Both codes must
 * map to a known ActivityType; otherwise decodeRsp logs the bad code and returns null.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetActivityTypePacket extends TXCPR_Packet {

	private final ActivityType requestedActivityType;
	private final ActivityType actualActivityType;

	private TXCPR_SetActivityTypePacket(TXCP_RspCode rspCode, ActivityType requestedActivityType, ActivityType actualActivityType) {
		super(Packet.Type.TXCPR_SetActivityTypePacket, rspCode);

		this.requestedActivityType = requestedActivityType;
		this.actualActivityType = actualActivityType;
	}

	private static final Logger L = new Logger("TXCPR_SetActivityTypePacket");

	/**
	 * The first byte is checked before the second is read, so an unknown requested type leaves the
	 * second byte unconsumed.
	 */
	public static TXCPR_SetActivityTypePacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
		final int requestedActivityTypeCode = decoder.uint8();
		final ActivityType requestedActivityType = ActivityType.fromCode(requestedActivityTypeCode);
		if (requestedActivityType == null) {
			L.e("decodeRsp invalid requestedActivityTypeCode", requestedActivityTypeCode);
			return null;
		}

		// This byte is only reached once the first one has mapped to a known type.
		final int actualActivityTypeCode = decoder.uint8();
		final ActivityType actualActivityType = ActivityType.fromCode(actualActivityTypeCode);
		if (actualActivityType == null) {
			L.e("decodeRsp invalid actualActivityTypeCode", actualActivityTypeCode);
			return null;
		}

		return new TXCPR_SetActivityTypePacket(rspCode, requestedActivityType, actualActivityType);
	}

	public ActivityType getRequestedActivityType() {
		return requestedActivityType;
	}

	public ActivityType getActualActivityType() {
		return actualActivityType;
	}

	@Override
	public String toString() {
		return "TXCPR_SetActivityTypePacket [req=" + requestedActivityType + " act=" + actualActivityType + " " + getRspCode() + "]";
	}

	public static byte[] encodeReq(ActivityType activityType) {
		final Encoder e = new Encoder();
		// 12 is 0x0C, the opcode that create routes to decodeRsp here.
		e.uint8(12);
		e.uint8(activityType.getCode());
		return e.toByteArray();
	}

}
