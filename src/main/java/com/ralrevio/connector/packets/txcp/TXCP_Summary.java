/*
 * Parses a session summary from a shared Decoder, moving it forward by the bytes read. Every
 * variant reads a uint32 start time in seconds since the reference, a uint24 duration in seconds,
 * two skipped bytes and an activity type byte, ten bytes in all. Two variants then add an average
 * heart rate byte and a uint24 motion count, four more. The static factories map a format number
 * to a variant and turn decoding errors into null. Callers rely on the decoder position
 * afterwards, since the bytes read feed a header CRC.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCP_Summary implements ActivityDownload.ActivitySummary {

	/**
	 * Selects which fields, if any, follow the common ten bytes.
	 */
	private enum Variant {
		SESSION_SUMMARY_0,
		CURRENT_SESSION_0,
		CURRENT_SESSION_1
	}
	
	@NonNull
	private final ActivityType mActivityType;
	
	@NonNull
	private final TimeInstant mStartTime;

	@NonNull
	private final TimePeriod mDuration;
	
	@Nullable
	private final Rate mAvgHeartrate;
	
	private final int mMotionCount;

	private TXCP_Summary(Variant variant, @NonNull Decoder decoder) throws Packet.PacketDecodingError {
		long timeSec = decoder.uint32();
		mStartTime = TimeInstant.fromSecondsSinceRef(timeSec);
		
		int durationSec = decoder.uint24();
		mDuration = TimePeriod.fromSeconds(durationSec);
		
		// These two bytes are read only to move past them.
		decoder.uint16(); // unknownValue
		
		int activityTypeRaw = decoder.uint8();
		ActivityType activityType = ActivityType.fromCode(activityTypeRaw);
		// An unrecognised type code falls back to RUNNING rather than failing the decode.
		mActivityType = (activityType != null) ? activityType : ActivityType.RUNNING;
		
		switch (variant) {
		case SESSION_SUMMARY_0:
		case CURRENT_SESSION_1:
			int avgBpm = decoder.uint8();
			mAvgHeartrate = Rate.fromEventsPerMinute(avgBpm);
			mMotionCount = decoder.uint24();
			break;
		// This layout has no heart rate or motion fields, so the average is null and the motion
		// count is -1.
		case CURRENT_SESSION_0:
			mAvgHeartrate = null;
			mMotionCount = -1;
			break;
		default:
			throw new Packet.PacketDecodingError("Unexpected enum constant " + variant);
		}
	}

	@NonNull
	@Override
	public ActivityType getActivityType() {
		return mActivityType;
	}

	@Nullable
	@Override
	public Rate getAvgHeartrate() {
		return mAvgHeartrate;
	}

	@NonNull
	@Override
	public TimePeriod getDuration() {
		return mDuration;
	}

	@Override
	public int getMotionCount() {
		return mMotionCount;
	}

	@NonNull
	@Override
	public TimeInstant getStartTime() {
		return mStartTime;
	}

	@Override
	public String toString() {
		return "TXCP_Summary [activityType=" + mActivityType + 
				", startTime=" + mStartTime + 
				", duration=" + mDuration + 
				", avgHeartrate=" + mAvgHeartrate + 
				", motionCount=" + mMotionCount + "]";
	}

	// Returns null for invalid summary
	@Nullable
	public static TXCP_Summary decodeCurrentSessionInfo(int summaryFormat, @NonNull Decoder decoder) {
		// Current-session info accepts formats 0 and 1; only format 1 carries heart rate and
		// motion count.
		switch (summaryFormat) {
		case 0:
			try {
				return new TXCP_Summary(Variant.CURRENT_SESSION_0, decoder);
			} catch (Packet.PacketDecodingError e) {
				e.printStackTrace();
				return null;
			}
		case 1:
			try {
				return new TXCP_Summary(Variant.CURRENT_SESSION_1, decoder);
			} catch (Packet.PacketDecodingError e) {
				e.printStackTrace();
				return null;
			}
		default:
			return null;
		}
	}
	
	// Returns null for invalid summary
	@Nullable
	public static TXCP_Summary decodeSessionSummaryInfo(int summaryFormat, @NonNull Decoder decoder) {
		// Format 0 is the only accepted stored-session summary layout.
		switch (summaryFormat) {
		case 0:
			try {
				return new TXCP_Summary(Variant.SESSION_SUMMARY_0, decoder);
			} catch (Packet.PacketDecodingError e) {
				e.printStackTrace();
				return null;
			}
		default:
			Logger.assert_("Unexpected session summary format " + summaryFormat);
			return null;
		}
	}

}
