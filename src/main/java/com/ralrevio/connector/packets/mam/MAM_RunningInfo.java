/*
 * Decodes the running block: a flag byte, then optional accumulated squared jerk for three axes,
 * accumulated ground contact time and accumulated vertical oscillation. These are read in that
 * order when their bits are set. Absent integers are stored as -1, and the has getters return the
 * decoded flags directly.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

public class MAM_RunningInfo extends MAM_ActivityInfo {

	private final boolean isRunning;
	
	private final boolean hasAccumJerk;
	private final boolean hasAccumGroundContactTimeMs;
	private final boolean hasAccumVerticalOscillation;
	
	private final int accumSquaredJerkX;
	private final int accumSquaredJerkY;
	private final int accumSquaredJerkZ;
	private final int accumGroundContactTimeMs;
	private final int accumVerticalOscillationMm;

	public MAM_RunningInfo(ActivityType activityType, Decoder decoder) {
		super(activityType);

		int flags = decoder.uint8();

		hasAccumJerk = (flags & 0x01) > 0;
		hasAccumGroundContactTimeMs = (flags & 0x02) > 0;
		hasAccumVerticalOscillation = (flags & 0x04) > 0;

		// Bit 0x80 is a status bit, not a presence bit, so no field is read for it.
		isRunning = (flags & 0x80) > 0;

		if (hasAccumJerk) {
			// All three axes share one flag. Each is a three-byte value (0 to 16777215), read X,
			// then Y, then Z, for 9 bytes in total.
			accumSquaredJerkX = decoder.uint24();
			accumSquaredJerkY = decoder.uint24();
			accumSquaredJerkZ = decoder.uint24();
		}
		else {
			accumSquaredJerkX = -1;
			accumSquaredJerkY = -1;
			accumSquaredJerkZ = -1;
		}

		// Ground contact time and vertical oscillation are two bytes each, so each holds 0 to
		// 65535 in its stated unit.
		if (hasAccumGroundContactTimeMs) {
			accumGroundContactTimeMs = decoder.uint16();
		}
		else {
			accumGroundContactTimeMs = -1;
		}

		if (hasAccumVerticalOscillation) {
			accumVerticalOscillationMm = decoder.uint16();
		}
		else {
			accumVerticalOscillationMm = -1;
		}
	}

	public boolean hasAccumJerk() {
		return hasAccumJerk;
	}

	public boolean hasAccumGroundContactTimeMs() {
		return hasAccumGroundContactTimeMs;
	}

	public boolean hasAccumVerticalOscillation() {
		return hasAccumVerticalOscillation;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public int getAccumSquaredJerkX() {
		return accumSquaredJerkX;
	}

	public int getAccumSquaredJerkY() {
		return accumSquaredJerkY;
	}

	public int getAccumSquaredJerkZ() {
		return accumSquaredJerkZ;
	}

	public int getAccumGroundContactTimeMs() {
		return accumGroundContactTimeMs;
	}

	public int getAccumVerticalOscillationMm() {
		return accumVerticalOscillationMm;
	}

	@Override
	public String toString() {
		// Flags are not printed, so an absent value appears here as -1.
		return "MAM_RunningInfo [isRunning=" + isRunning + ", accumSquaredJerkX=" + accumSquaredJerkX + ", accumSquaredJerkY=" + accumSquaredJerkY + ", accumSquaredJerkZ="
				+ accumSquaredJerkZ + ", accumGroundContactTimeMs=" + accumGroundContactTimeMs + ", accumVerticalOscillationMm=" + accumVerticalOscillationMm + "]";
	}

}
