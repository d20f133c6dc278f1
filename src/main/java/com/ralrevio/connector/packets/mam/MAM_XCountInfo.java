/*
 * Decodes the X_COUNTING block: a flag byte, then up to three two-byte accumulated times and a
 * one-byte device orientation code. Each is present only when its bit is set and is read in bit
 * order. Absent times are -1 and an absent orientation is null. Unlike the running block, presence
 * is worked out from these markers instead of from stored flags.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.XMotion.DeviceOrientation;

public class MAM_XCountInfo extends MAM_ActivityInfo {

	private final int accumMovingTime_1024s;
	private final int accumCorrectPosTime_1024s;
	private final int accumIncorrectPosTime_1024s;
	private final DeviceOrientation deviceOrientation;

	/**
	 * The constructor is protected, which still lets MAM_Packet in the same package create this
	 * block.
	 */
	protected MAM_XCountInfo(ActivityType activityType, Decoder decoder) {
		super(activityType);

		int flags = decoder.uint8();

		// Bit 0x01 covers moving time, 0x02 correct-position time, 0x04 incorrect-position time
		// and 0x08 the orientation byte. They are read in that order, so changing the order would
		// misalign every later field.
		boolean accumMovingTimeIncludedC1 = Decode.flagSet(flags, 0x01);
		boolean accumCorrectPosTimeIncludedC2 = Decode.flagSet(flags, 0x02);
		boolean accumIncorrectPosTimeIncludedC3 = Decode.flagSet(flags, 0x04);
		boolean currentDeviceOrientationIncludedC4 = Decode.flagSet(flags, 0x08);

		if (accumMovingTimeIncludedC1) {
			accumMovingTime_1024s = decoder.uint16();
		}
		else {
			accumMovingTime_1024s = -1;
		}
		
		if (accumCorrectPosTimeIncludedC2) {
			accumCorrectPosTime_1024s = decoder.uint16();
		}
		else {
			accumCorrectPosTime_1024s = -1;
		}
		
		if (accumIncorrectPosTimeIncludedC3) {
			accumIncorrectPosTime_1024s = decoder.uint16();
		}
		else {
			accumIncorrectPosTime_1024s = -1;
		}
		
		if (currentDeviceOrientationIncludedC4) {
			int currentDeviceOrientationC4 = decoder.uint8();
			// The orientation code is mapped through DeviceOrientation.fromCode, and the raw byte
			// is not kept.
			deviceOrientation = DeviceOrientation.fromCode(currentDeviceOrientationC4);
		}
		else {
			deviceOrientation = null;
		}
	}
	
	public int getAccumMovingTime_1024s() {
		return accumMovingTime_1024s;
	}

	public int getAccumCorrectPosTime_1024s() {
		return accumCorrectPosTime_1024s;
	}

	public int getAccumIncorrectPosTime_1024s() {
		return accumIncorrectPosTime_1024s;
	}

	public DeviceOrientation getDeviceOrientation() {
		return deviceOrientation;
	}

	public boolean hasAccumMovingTime() {
		// This relies on the -1 marker set in the constructor, since a time that is present comes
		// from uint16 and is expected to lie between 0 and 65535.
		return accumMovingTime_1024s >= 0;
	}
	
	public boolean hasAccumCorrectPosTime() {
		return accumCorrectPosTime_1024s >= 0;
	}
	
	public boolean hasAccumIncorrectPosTime() {
		return accumIncorrectPosTime_1024s >= 0;
	}
	
	public boolean hasDeviceOrientation() {
		return deviceOrientation != null;
	}
	
	@Override
	public String toString() {
		return "MAM_XCountInfo [accumMovingTime_1024s=" + accumMovingTime_1024s + ", accumCorrectPosTime_1024s=" + accumCorrectPosTime_1024s + ", accumIncorrectPosTime_1024s=" + accumIncorrectPosTime_1024s
				+ ", deviceOrientation=" + deviceOrientation + "]";
	}
}
