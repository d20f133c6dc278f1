/*
 * Decodes a motion activity packet. A first byte of eight presence flags and an activity type byte
 * are always read. Optional fields follow in flag-bit order, and some are read only to move past
 * them. The activity type then picks which activity-info class reads the rest of the same decoder.
 * Fields that are absent keep -1, and the has methods report the flags.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class MAM_Packet extends Packet {
	
	private final MAM_ActivityInfo activityInfo;
	
	private final boolean motionCountInfoPresent;

	private final int motionCount;
	
	/**
	 * Units follow the name; the value is the raw uint16 from the packet, or -1 when motion count
	 * info is absent.
	 */
	private final int lastMotionEventTime_1024s;
	
	/**
	 * The largest value the motion count can hold before it wraps, which depends on the width it
	 * was sent in; callers can use it to work out deltas across a wrap.
	 */
	private final int motionCountRollover;
	
	private final boolean tapDetectEventCounterPresent;
	
	private final int tapDetectEventCounter;
	
	private final ActivityType activityType;
	
	@SuppressWarnings("unused")
	public MAM_Packet(Decoder decoder) {
		super(Type.MAM_Packet);
	
		// Bit 0 heart rate, 1 motion count info, 2 motion count width, 3 tap counter, 4 scan
		// status, 5 battery level, 6 system recording status, 7 a final two-byte field. For
		// example, 0x06 means a one-byte motion count plus its two-byte event time and nothing
		// else.
		int info = decoder.uint8();
		boolean instantHeartRatePresent = (info & 0x01) > 0;
		motionCountInfoPresent = (info & 0x02) > 0;
		boolean uint8MotionCount = (info & 0x04) > 0;
		tapDetectEventCounterPresent = (info & 0x08) > 0;
		boolean scanStatusPresent = (info & 0x10) > 0;
		boolean batteryLevelPresent = (info & 0x20) > 0;
		boolean systemRecordingStatusPresent = (info & 0x40) > 0;
		boolean tbdPresent = (info & 0x80) > 0;		

		// The activity type byte always comes right after the flags, before any optional field,
		// whatever the flags say.
		activityType = ActivityType.fromCode(decoder.uint8());

		if (instantHeartRatePresent) {
			// The value is read and dropped; the read itself keeps the following fields at the
			// right offset.
			int ihr = decoder.uint8();
		}
		if (motionCountInfoPresent) {
			// If bit 2 is set the count is one byte and wraps after 255, otherwise it is two bytes
			// and wraps after 65535.
			if (uint8MotionCount) {
				motionCount = decoder.uint8();
				motionCountRollover = 255;
			} else {
				motionCount = decoder.uint16();
				motionCountRollover = 65535;
			}
			lastMotionEventTime_1024s = decoder.uint16();
		} else {
			// -1 marks all three motion fields as absent, since none of them can be negative when
			// read.
			motionCount = -1;
			lastMotionEventTime_1024s = -1;
			motionCountRollover = -1;
		}
		if (tapDetectEventCounterPresent) {
			int tapDetectEventCounter = decoder.uint8();
			this.tapDetectEventCounter = tapDetectEventCounter;
		} else {
			tapDetectEventCounter = -1;
		}
		if (scanStatusPresent) {
			// Scan status, battery level, system recording status and the last field are read only
			// to reach the activity-specific data that follows them.
			int scanStatus = decoder.uint8();
		}
		if (batteryLevelPresent) {
			int batteryLevel = decoder.uint8();
		}
		if (systemRecordingStatusPresent) {
			int systemRecordingStatus = decoder.uint16();
		}
		if (tbdPresent) {
			int tbd = decoder.uint16();
		}
		
		// Every optional field must be read before this point, because each activity-info
		// constructor continues from wherever the decoder now stands.
		switch (activityType) {
		case NONE:
		case SWIMMING:
		case INVALID:
			// These types carry no decodable tail here, so the packet keeps null activity info
			// instead of failing.
			logger.e("Unexpected activityType", activityType);
			activityInfo = null;
			break;
		case CYCLING:
		case INDOOR_CYCLING:
			activityInfo = new MAM_CyclingInfo(activityType, decoder);
			break;
		case RUNNING:
			activityInfo = new MAM_RunningInfo(activityType, decoder);
			break;
		case X_COUNTING:
			activityInfo = new MAM_XCountInfo(activityType, decoder);
			break;
		// Reached only for an ActivityType constant that none of the cases above lists.
		default:
			// Never get here
			throw new AssertionError("Unexpected enum contant " + activityType);
		}
	}
	
	private final static Logger logger = new Logger("MAM_Packet");

	/**
	 * @return the activityInfo
	 */
	public MAM_ActivityInfo getActivityInfo() {
		return activityInfo;
	}

	public int getLastMotionEventTime_1024s() {
		return lastMotionEventTime_1024s;
	}

	public int getMotionCount() {
		return motionCount;
	}

	public int getTapDetectEventCounter() {
		return tapDetectEventCounter;
	}

	/**
	 * @return the motionCountInfoPresent
	 */
	public boolean hasMotionCountInfo() {
		return motionCountInfoPresent;
	}

	/**
	 * @return the tapDetectEventCounterPresent
	 */
	public boolean hasTapDetectEventCounter() {
		return tapDetectEventCounterPresent;
	}

	/**
	 * @return the activityType
	 */
	public ActivityType getActivityType() {
		return activityType;
	}

	/**
	 * @return the motionCountRollover
	 */
	public int getMotionCountRollover() {
		return motionCountRollover;
	}

	@Override
	public String toString() {
		return "MAM_Packet [activityInfo=" + activityInfo
				+ ", lastMotionEventTime=" + lastMotionEventTime_1024s
				+ ", motionCount=" + motionCount + ", tapDetectEventCounter="
				+ tapDetectEventCounter + "]";
	}

}
