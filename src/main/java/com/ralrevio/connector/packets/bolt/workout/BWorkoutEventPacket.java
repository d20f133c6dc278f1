/*
 * Decodes a one-byte workout event into a BWorkoutEventPacket holding the matching
 * BoltWorkout.BWorkoutEventType. decodeEvent returns null, after logging, when the byte maps to no
 * event type or when reading throws. Callers therefore get either a packet with a non-null type or
 * nothing.
 */
package com.ralrevio.connector.packets.bolt.workout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.packets.Packet;

public class BWorkoutEventPacket extends BWorkoutPacket {

	private static final @NonNull Logger L = new Logger("BWorkoutEventPacket");

	private final @NonNull BoltWorkout.BWorkoutEventType mEventType;

	public BWorkoutEventPacket(@NonNull BoltWorkout.BWorkoutEventType eventType) {
		super(Packet.Type.BWorkoutEventPacket);
		mEventType = eventType;
	}

	public @NonNull BoltWorkout.BWorkoutEventType getEventType() {
		return mEventType;
	}

	public static @Nullable BWorkoutEventPacket decodeEvent(@NonNull Decoder d) {
		try {
			int eventTypeCode = d.uint8();
			BoltWorkout.BWorkoutEventType eventType = BoltWorkout.BWorkoutEventType.fromCode(eventTypeCode);
			// A null from fromCode rejects the packet instead of storing a null event type in the
			// non-null field.
			if (eventType == null) {
				L.e("decodeEvent invalid eventTypeCode", eventTypeCode);
				return null;
			}
			return new BWorkoutEventPacket(eventType);
		}
		catch (Exception e) {
			L.e("decodeEvent Exception", e);
			e.printStackTrace();
			return null;
		}
	}

}
