/*
 * Holds the reply to a reset of an activity's calibration, and builds that request. The only field
 * is the echoed activity type, read whatever the result.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

public class TXCPR_ResetActivityCalibrationPacket extends TXCPR_Packet {
	
	private final ActivityType activityType;

	public TXCPR_ResetActivityCalibrationPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Type.TXCPR_ResetActivityCalibrationPacket, rspCode);
		
		activityType = ActivityType.fromCodeOrThrow(decoder.uint8());
	}

	/**
	 * @return the activityType
	 */
	public ActivityType getActivityType() {
		return activityType;
	}

	@Override
	public String toString() {
		return "TXCPR_ResetActivityCalibrationPacket [activityType="
				+ activityType + ", getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * A two-byte request: the opcode followed by the activity type's one-byte code.
	 */
	public static byte[] encodeRequest(ActivityType activityType) {
    	byte[] request = new byte[2];
    	int i = 0;
		request[i++] = TXCP_OpCode.ResetActivityCalibration.getCode();
		request[i++] = activityType.getCode();
		return request;
    }

}
