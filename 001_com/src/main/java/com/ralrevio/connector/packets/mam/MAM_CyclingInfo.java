/*
 * Decodes the cycling-specific tail of a motion activity packet: one flags byte says which of four
 * optional fields follow, and the constructor reads only those, in bit order, from the shared
 * decoder. Fields that are absent are kept as null, or as NOT_AVAILABLE for rider position, and
 * the has methods test for exactly those values. The getters return the stored values unchanged.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.CycleMotion;

public class MAM_CyclingInfo extends MAM_ActivityInfo {

	private final Angle instantTrunkAngle;
	
	private final CycleMotion.RiderPosition instantRiderPosition;
	
	private final Integer accumSittingTimeSec;
	
	private final Integer accumStandingTimeSec;

	public MAM_CyclingInfo(ActivityType activityType, Decoder decoder) {
		super(activityType);

		// Bit 0 is trunk angle, bit 1 rider position, bit 2 sitting time and bit 3 standing time;
		// the reads below follow this bit order, so reordering them would shift every later field.
		int cyclingFlags = decoder.uint8();
		boolean instantTrunkAnglePresent = (cyclingFlags & 0x01) > 0;
		boolean instantRiderPositionPresent = (cyclingFlags & 0x02) > 0;
		boolean accumSittingTimePresent = (cyclingFlags & 0x04) > 0;
		boolean accumStandingTimePresent = (cyclingFlags & 0x08) > 0;
		
		if (instantTrunkAnglePresent) {
			// The angle travels in hundredths of a degree, so a raw value of 4550 becomes 45.5
			// degrees; as a uint16 it cannot be negative.
			int afv_100 = decoder.uint16();
			instantTrunkAngle = Angle.fromDegrees(afv_100 / 100.0);
		} else {
			instantTrunkAngle = null;
		}
		
		if (instantRiderPositionPresent) {
			int riderPositionCode = decoder.uint8();
			instantRiderPosition = CycleMotion.RiderPosition.fromCode(riderPositionCode);
		} else {
			// An absent position is stored as NOT_AVAILABLE rather than null, so callers can
			// switch on it without a null check.
			instantRiderPosition = CycleMotion.RiderPosition.NOT_AVAILABLE;
		}
		
		if (accumSittingTimePresent) {
			// Both accumulated times are single bytes, so they range from 0 to 255 seconds.
			int val = decoder.uint8();
			accumSittingTimeSec = val;
		} else {
			accumSittingTimeSec = null;
		}
		
		if (accumStandingTimePresent) {
			int val = decoder.uint8();
			accumStandingTimeSec = val;
		} else {
			accumStandingTimeSec = null;
		}
	}

	/**
	 * @return the accumSittingTimeSec
	 */
	public Integer getAccumSittingTimeSec() {
		return accumSittingTimeSec;
	}

	/**
	 * @return the accumStandingTimeSec
	 */
	public Integer getAccumStandingTimeSec() {
		return accumStandingTimeSec;
	}

	/**
	 * @return the instantRiderPosition
	 */
	public CycleMotion.RiderPosition getInstantRiderPosition() {
		return instantRiderPosition;
	}

	/**
	 * @return the instantTrunkAngle
	 */
	public Angle getInstantTrunkAngle() {
		return instantTrunkAngle;
	}
	
	public boolean hasAccumSittingTime() {
		return accumSittingTimeSec != null;
	}
	
	public boolean hasAccumStandingTime() {
		return accumStandingTimeSec != null;
	}
	
	/**
	 * This tests against the NOT_AVAILABLE value rather than the flag bit, so a position that was
	 * sent but decodes to NOT_AVAILABLE also reports false.
	 */
	public boolean hasInstantRiderPosition() {
		return instantRiderPosition != CycleMotion.RiderPosition.NOT_AVAILABLE;
	}
	
	public boolean hasInstantTrunkAngle() {
		return instantTrunkAngle != null;
	}

	@Override
	public String toString() {
		return "MAM_CyclingInfo [instantTrunkAngle=" + instantTrunkAngle
				+ ", instantRiderPosition=" + instantRiderPosition
				+ ", accumSittingTimeSec=" + accumSittingTimeSec
				+ ", accumStandingTimeSec=" + accumStandingTimeSec + "]";
	}
	
}
