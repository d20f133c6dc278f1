/*
 * Sends calibration data for one activity type in numbered parts, and decodes a reply that carries
 * the type and the part number. The request is opcode 22 (0x16), the type code, the part, then 1
 * to 15 data bytes. decodeRsp reads its fields only after create has consumed the opcode and
 * response code.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetActivityCalibrationPacket extends TXCPR_Packet {

	private static final Logger L = new Logger("TXCPR_SetActivityCalibrationPacket");

	private final ActivityType activityType;
	private final int part;

	private TXCPR_SetActivityCalibrationPacket(TXCP_RspCode rspCode, ActivityType activityType, int part) {
		super(Packet.Type.TXCPR_SetActivityCalibrationPacket, rspCode);

		this.activityType = activityType;
		this.part = part;
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public int getPart() {
		return part;
	}

	@Override
	public String toString() {
		return "TXCPR_SetActivityCalibrationPacket [" + activityType + " " + part + " " + getRspCode() + "]";
	}

	/**
	 * The type is checked before the part is read, so when the type is unknown the part byte is
	 * left unread and null is returned.
	 */
	public static TXCPR_SetActivityCalibrationPacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
		final int activityTypeCode = decoder.uint8();
		final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
		if (activityType == null) {
			L.e("decodeRsp invalid activityTypeCode", activityTypeCode);
			return null;
		}
		final int part = decoder.uint8();
		return new TXCPR_SetActivityCalibrationPacket(rspCode, activityType, part);
	}

	/**
	 * The length check runs before any encoding. An empty array or 16 bytes throws
	 * IllegalArgumentException, while 15 bytes give an 18-byte request: opcode, type, part and the
	 * data.
	 */
	public static byte[] encodeReq(ActivityType activityType, int part, byte[] calibrationData) {

		if ((calibrationData.length < 1) || calibrationData.length > 15) {
			throw new IllegalArgumentException("TXCPR_SetActivityCalibrationPacket.encodeRequest() data must be between 1-15 bytes long (inclusive)");
		}

		final Encoder e = new Encoder();
		e.uint8(22);
		e.uint8(activityType.getCode());
		e.uint8(part);
		e.bytes(calibrationData);
		return e.toByteArray();
	}
}
