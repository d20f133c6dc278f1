/*
 * Holds the device's reply to a request for one part of an activity's calibration data, and builds
 * that request. The reply echoes the activity type and part number. On success, every remaining
 * byte is copied out as the calibration data; on failure the data stays null.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

import java.util.Arrays;

public class TXCPR_GetActivityCalibrationPacket extends TXCPR_Packet {
	
	private final ActivityType activityType;
	
	private final int part;
	
	private final byte[] data;

	public TXCPR_GetActivityCalibrationPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Type.TXCPR_GetActivityCalibrationPacket, rspCode);
		
		activityType = ActivityType.fromCodeOrThrow(decoder.uint8());
		
		part = decoder.uint8();
		
		// Type and part are read whatever the result, but payload bytes are taken only on success,
		// so getData returns null after a failed reply.
		if (success()) {
			data = decoder.copyRemaining();
		} else {
			data = null;
		}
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

	/**
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "TXCPR_GetActivityCalibrationPacket [activityType="
				+ activityType + ", part=" + part + ", data="
				+ Arrays.toString(data) + ", getRspCode()=" + getRspCode() + "]";
	}
	
	public static byte[] encodeRequest(ActivityType activityType, int part) {
    	byte[] request = new byte[3];
    	int i = 0;
		request[i++] = TXCP_OpCode.GetActivityCalibration.getCode();
		request[i++] = activityType.getCode();
		// Only the low 8 bits of part are sent, so 300 goes out as 44.
		request[i++] = (byte) part;
		return request;
    }

}
