/*
 * Reads an activity summary from a shared decoder in one of three variants chosen by a
 * caller-supplied format number. The two static factories map a format to a variant and throw
 * AssertionError for any other format. The private constructor reads the fields in wire order and
 * leaves the decoder just past the summary for the caller to continue.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.ActivityType;

public class TXCP_Summary implements ActivityDownload.ActivitySummary {
	
	/**
	 * SESSION_SUMMARY_0 and CURRENT_SESSION_1 carry an average heart rate and a motion count;
	 * CURRENT_SESSION_0 carries neither.
	 */
	private static enum SummaryVariant {
		SESSION_SUMMARY_0,
		CURRENT_SESSION_0,
		CURRENT_SESSION_1,
	}

	public static TXCP_Summary decodeSessionSummaryInfo(int summaryFormat, Decoder decoder) {
		switch (summaryFormat) {
		case 0: return new TXCP_Summary(SummaryVariant.SESSION_SUMMARY_0, decoder);
		default:
			throw new AssertionError("Unexpected session summary format " + summaryFormat);
		}
	}
	
	public static TXCP_Summary decodeCurrentSessionInfo(int summaryFormat, Decoder decoder) {
		switch (summaryFormat) {
		case 0: return new TXCP_Summary(SummaryVariant.CURRENT_SESSION_0, decoder);
		case 1: return new TXCP_Summary(SummaryVariant.CURRENT_SESSION_1, decoder);
		default:
			throw new AssertionError("Unexpected session summary format " + summaryFormat);
		}
	}
	
	private final ActivityType activityType;
	private final TimeInstant startTime;
	private final TimePeriod duration;
	private final Rate avgHeartrate;
	private final int motionCount;

	private TXCP_Summary(SummaryVariant summaryVariant, Decoder decoder) {
		startTime = TimeInstant.fromSecondsSinceRef(decoder.uint32());
		// Reads follow wire order, and the two bytes after the duration are read only to step over
		// them; reordering any read shifts every later field.
		duration = TimePeriod.fromSeconds(decoder.uint24());
		
		// skipped field
		decoder.uint16();
		
		activityType = ActivityType.fromCode(decoder.uint8());
		
		switch (summaryVariant) {
		case SESSION_SUMMARY_0:
		case CURRENT_SESSION_1:
			avgHeartrate = Rate.fromEventsPerMinute(decoder.uint8());
			motionCount = decoder.uint24();
			break;
		case CURRENT_SESSION_0:
			// This variant has no heart rate or motion count, so nothing more is read and the
			// getters return null and -1.
			avgHeartrate = null;
			motionCount = -1;
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + summaryVariant);
		}
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public Rate getAvgHeartrate() {
		return avgHeartrate;
	}

	public TimePeriod getDuration() {
		return duration;
	}

	public int getMotionCount() {
		return motionCount;
	}

	public TimeInstant getStartTime() {
		return startTime;
	}

	@Override
	public String toString() {
		return "TXCP_Summary [activityType=" + activityType + ", startTime=" + startTime + ", duration=" + duration + ", avgHeartrate=" + avgHeartrate + ", motionCount=" + motionCount + "]";
	}


}
