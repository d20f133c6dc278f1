/*
 * Holds the reply to a write of one calibration part, and builds that request. The reply echoes
 * the activity type and part number but no data. The request carries between 1 and 15 data bytes
 * after a three-byte header.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

public class TXCPR_SetActivityCalibrationPacket extends TXCPR_Packet {

	private final ActivityType activityType;
	
	private final int part;
	
	public TXCPR_SetActivityCalibrationPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Type.TXCPR_SetActivityCalibrationPacket, rspCode);
		
		activityType = ActivityType.fromCodeOrThrow(decoder.uint8());
		
		part = decoder.uint8();
	}

	/**
	 * @return the activityType
	 */
	public ActivityType getActivityType() {
		return activityType;
	}

	/**
	 * @return the part
	 */
	public int getPart() {
		return part;
	}

	@Override
	public String toString() {
		return "TXCPR_SetActivityCalibrationPacket [activityType="
				+ activityType + ", part=" + part + ", getRspCode()="
				+ getRspCode() + "]";
	}
	
    public static byte[] encodeRequest(ActivityType activityType, int part, byte[] calibrationData) {
    	// A null array throws NullPointerException here, before any bytes are built.
    	if (calibrationData.length < 1 || calibrationData.length > 15) {
    		throw new IllegalArgumentException("TXCPR_SetActivityCalibrationPacket.encodeRequest() data must be between 1-15 bytes long (inclusive)");
    	}
    	// The request is 4 to 18 bytes long: a 3-byte header plus the data, for example 3 + 15 =
    	// 18 at the upper limit.
    	byte[] request = new byte[3 + calibrationData.length];
    	int i = 0;
		request[i++] = TXCP_OpCode.SetActivityCalibration.getCode();
		request[i++] = activityType.getCode();
		// Only the low 8 bits of part are sent.
		request[i++] = (byte) part;
		for (byte b : calibrationData) request[i++] = b;
		return request;
    }
	
}
