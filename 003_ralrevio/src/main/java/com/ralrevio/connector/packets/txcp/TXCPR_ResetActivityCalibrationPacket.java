/*
 * Builds the reset-calibration request for one activity type and decodes its reply. encodeReq
 * writes opcode 23 followed by the type's code. decodeRsp reads one byte back and maps it to an
 * ActivityType.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_ResetActivityCalibrationPacket extends TXCPR_Packet {

	private static final Logger L = new Logger("TXCPR_ResetActivityCalibrationPacket");

	private final ActivityType activityType;

	private TXCPR_ResetActivityCalibrationPacket(TXCP_RspCode rspCode, ActivityType activityType) {
		super(Packet.Type.TXCPR_ResetActivityCalibrationPacket, rspCode);

		this.activityType = activityType;
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	@Override
	public String toString() {
		return "TXCPR_ResetActivityCalibrationPacket [" + activityType + " " + getRspCode() + "]";
	}

	/**
	 * The type byte is read whatever the response code, so even a failure reply must carry it. An
	 * unknown code is logged, and the resulting null passes straight through create.
	 */
	public static TXCPR_ResetActivityCalibrationPacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
		final int activityTypeCode = decoder.uint8();
		final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
		if (activityType == null) {
			L.e("decodeRsp invalid activityTypeCode", activityTypeCode);
			return null;
		}
		return new TXCPR_ResetActivityCalibrationPacket(rspCode, activityType);
	}

	public static byte[] encodeReq(ActivityType activityType) {
		final Encoder e = new Encoder();
		// 23 is 0x17, the opcode that create routes to decodeRsp here.
		e.uint8(23);
		e.uint8(activityType.getCode());
		return e.toByteArray();
	}
}
