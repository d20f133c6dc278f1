/*
 * Decodes the cycling block of a motion packet: one flag byte, then trunk angle, rider position,
 * accumulated sitting time and accumulated standing time. Each field is read, in that order, only
 * when its bit is set. Absent values are null, except rider position, which falls back to
 * NOT_AVAILABLE, and the has methods test against those markers.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.CycleMotion.RiderPosition;

public class MAM_CyclingInfo extends MAM_ActivityInfo {

	private final Angle instantTrunkAngle;
	private final RiderPosition instantRiderPosition;

	private final Integer accumSittingTimeSec;
	private final Integer accumStandingTimeSec;

	public MAM_CyclingInfo(ActivityType activityType, Decoder decoder) {
		super(activityType);

		// Bits 0x01, 0x02, 0x04 and 0x08 announce the fields in the order they are read. Any other
		// bits are ignored and consume no bytes.
		int flags = decoder.uint8();

		boolean hasInstantTrunkAngle = (flags & 0x01) > 0;
		boolean hasInstantRiderPosition = (flags & 0x02) > 0;
		boolean hasAccumSittingTime = (flags & 0x04) > 0;
		boolean hasAccumStandingTime = (flags & 0x08) > 0;

		if (hasInstantTrunkAngle) {
			// The raw uint16 is in hundredths of a degree, so 9000 gives 90 degrees.
			instantTrunkAngle = Angle.fromDegrees(decoder.uint16() / 100.0);
		}
		else {
			instantTrunkAngle = null;
		}

		if (hasInstantRiderPosition) {
			int instantRiderPositionCode = decoder.uint8();
			instantRiderPosition = RiderPosition.fromCode(instantRiderPositionCode);
		}
		else {
			instantRiderPosition = RiderPosition.NOT_AVAILABLE;
		}

		if (hasAccumSittingTime) {
			// The sitting and standing times are single bytes each, so each can only report 0 to
			// 255 seconds.
			accumSittingTimeSec = decoder.uint8();
		}
		else {
			accumSittingTimeSec = null;
		}

		if (hasAccumStandingTime) {
			accumStandingTimeSec = decoder.uint8();
		}
		else {
			accumStandingTimeSec = null;
		}
	}

	public Integer getAccumSittingTimeSec() {
		return accumSittingTimeSec;
	}

	public Integer getAccumStandingTimeSec() {
		return accumStandingTimeSec;
	}

	public RiderPosition getInstantRiderPosition() {
		return instantRiderPosition;
	}

	public Angle getInstantTrunkAngle() {
		return instantTrunkAngle;
	}

	public boolean hasAccumSittingTime() {
		return accumSittingTimeSec != null;
	}

	public boolean hasAccumStandingTime() {
		return accumStandingTimeSec != null;
	}

	public boolean hasInstantRiderPosition() {
		// This checks the fallback marker instead of a stored flag, so a decoded code that maps to
		// NOT_AVAILABLE also reads as absent.
		return instantRiderPosition != RiderPosition.NOT_AVAILABLE;
	}

	public boolean hasInstantTrunkAngle() {
		return instantTrunkAngle != null;
	}

	@Override
	public String toString() {
		return "MAM_CyclingInfo [instantTrunkAngle=" + instantTrunkAngle + ", instantRiderPosition=" + instantRiderPosition + ", accumSittingTimeSec=" + accumSittingTimeSec
				+ ", accumStandingTimeSec=" + accumStandingTimeSec + "]";
	}

}
