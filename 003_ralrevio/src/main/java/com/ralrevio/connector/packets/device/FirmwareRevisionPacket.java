/*
 * Holds a firmware revision name and which side, A or B, the running firmware sits on. The
 * decoding constructor trims the text and strips leading zeros. It then takes the side from a
 * trailing ".a" or ".b" and removes that suffix from the name. The string constructor always
 * records UNKNOWN.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

public class FirmwareRevisionPacket extends Packet {

	@NonNull
	private final FirmwareLocation mFirmwareLocation;

	@NonNull
	private final String mFirmwareRevisionName;

	public FirmwareRevisionPacket(@NonNull String firmwareRevisionName) {
		super(Type.FirmwareRevisionPacket);
		mFirmwareLocation = FirmwareLocation.UNKNOWN;
		mFirmwareRevisionName = firmwareRevisionName;
	}

	public FirmwareRevisionPacket(Decoder d) {
		super(Type.FirmwareRevisionPacket);

		String s = d.utf8().trim();
		// Example: "0.5.b" becomes ".5.b" here, so the leading zero of a "0." prefix is lost and
		// has to be restored below.
		String raw = s.replaceFirst("^0*", "");

		// Suffix detection and removal ignore case.
		if (raw.toLowerCase(Locale.US).endsWith(".a"))
			mFirmwareLocation = FirmwareLocation.A_SIDE;
		else if (raw.toLowerCase(Locale.US).endsWith(".b"))
			mFirmwareLocation = FirmwareLocation.B_SIDE;
		else
			mFirmwareLocation = FirmwareLocation.UNKNOWN;

		// Continuing ".5.b": the suffix is removed to give ".5", and the final replacement turns
		// it into "0.5". An input such as "12.3.A" ends as "12.3" with A_SIDE.
		mFirmwareRevisionName = raw.replaceAll("(?i)\\.a$", "").replaceAll("(?i)\\.b$", "").replaceAll("^\\.", "0.");
	}

	@Override
	public String toString() {
		return "FirmwareRevisionPacket [name=" + mFirmwareRevisionName+ " location=" + mFirmwareLocation + ']';
	}

	@NonNull
	public String getFirmwareRevisionName() {
		return mFirmwareRevisionName;
	}

	/**
	 * @return Currently running firmware location.
	 */
	@NonNull
	public FirmwareLocation getCurrentFirmwareLocation() {
		return mFirmwareLocation;
	}
}
