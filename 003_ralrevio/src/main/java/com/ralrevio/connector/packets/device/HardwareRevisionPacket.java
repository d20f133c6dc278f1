/*
 * Holds a hardware revision as a trimmed string. The int and Decoder constructors both convert
 * their input to text and delegate to the string constructor, so the field is always set there.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class HardwareRevisionPacket extends Packet {

	@NonNull
	private final String mHardwareRevision;

	public HardwareRevisionPacket(@NonNull String hardwareRevision) {
		super(Type.HardwareRevisionPacket);
		mHardwareRevision = hardwareRevision;
		
	}

	/**
	 * The number is stored as its decimal text, for example 3 becomes "3".
	 */
	public HardwareRevisionPacket(int hardwareRevision) {
		this(String.valueOf(hardwareRevision));
	}

	public HardwareRevisionPacket(@NonNull Decoder d) {
		this(d.utf8().trim());
	}

	@NonNull
	public String getHardwareRevision() {
		return mHardwareRevision;
	}

	@Override
	public String toString() {
		return "HardwareRevisionPacket [" + mHardwareRevision + "]";
	}

}
