/*
 * Decodes the elliptical block: a flag byte whose bit 0x01 announces a two-byte speed in steps of
 * 1/256 m/s. The speed is stored in m/s, or as -1 when absent.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

public class MAM_EllipticalInfo extends MAM_ActivityInfo {

	private final boolean hasSpeed;
	private final double speedMps;

	public MAM_EllipticalInfo(ActivityType activityType, Decoder decoder) {
		super(activityType);

		int flags = decoder.uint8();
		hasSpeed = (flags & 0x01) > 0;

		if (hasSpeed) {
			int speed256 = decoder.uint16();
			// For example, a raw value of 640 gives 640 / 256 = 2.5 m/s.
			speedMps = speed256 / 256.0d;
		} else {
			speedMps = -1d;
		}
	}
	
	public double getSpeedMps() {
		return speedMps;
	}

	public boolean hasSpeed() {
		return hasSpeed;
	}
	
	@Override
	public String toString() {
		return "MAM_EllipticalInfo [speedMps=" + speedMps + "]";
	}
}
