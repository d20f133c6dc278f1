/*
 * Decodes a received muscle oxygen measurement page into an event count, sets of notifications and
 * capabilities, and three hemoglobin readings, each paired with a ReadingState. The constructor
 * passes the payload to the base page, then reads one byte each for page number, event count,
 * notification bits and capability bits. It splits the next four bytes into fields of 12, 10 and
 * 10 bits. Each raw field is classified and scaled separately, so the scaled number is kept even
 * when its state is not VALID. All fields are final and set only in the constructor.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;

import java.util.HashSet;
import java.util.Set;

public class ANTPlusMuscleOxygenMeasurementDataPage extends ANTPlusMuscleOxygenDataPage {
	public enum ReadingState {
		VALID,
		AMBIENT_LIGHT_TOO_HIGH,
		INVALID,
	}

	/**
	 * Only codes 0 and 1 come from bit 0; UNKNOWN stands for any other set notification bit.
	 */
	public enum Notification {
		UTC_TIME_SET(0x00),				// 0 = An absolute timestamp (utc) has been set on the device.
		UTC_TIME_REQUIRED(0x01),		// 1 = The device does not currently have an absolute timestamp (utc) set.
		UNKNOWN(0xFFFF),
		;

		private final int code;

		@NonNull
		private static final Notification[] allValues = values();

		Notification(int bit) {
			this.code = bit;
		}

		public int getCode() {
			return code;
		}

		public static Notification fromCode(int code) {
			for (Notification status : allValues) {
				if (status.code == code) return status;
			}
			return UNKNOWN;
		}
	}

	/**
	 * Codes 0x02 to 0x08 are whole values of the three-bit interval field, not single bits, and
	 * parseCapabilities matches them as such.
	 */
	public enum Capability {
		ANTFS(0x01),						// Device supports AntFS.
		MEASUREMENT_INTERVAL_4HZ(0x02),		// Device supports the 4Hz measurement interval.
		MEASUREMENT_INTERVAL_2HZ(0x04),		// Device supports the 2Hz measurement interval.
		MEASUREMENT_INTERVAL_1HZ(0x06),		// Device supports the 1Hz measurement interval.
		MEASUREMENT_INTERVAL_HALF_HZ(0x08),	// Device supports the 0.5Hz measurement interval.
		UNKNOWN(0xFFFF),
		;

		private final int code;

		@NonNull
		private static final Capability[] allValues = values();

		Capability(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static Capability fromCode(int code) {
			for (Capability capability : allValues) {
				if (capability.code == code) {
					return capability;
				}
			}
			return UNKNOWN;
		}
	}
	
	private final int eventCount;
	private final Set<Notification> notifications;
	private final Set<Capability> capabilities;
	private final ReadingState totalHemoglobinConcentrationReadingState;
	private final double totalHemoglobinConcentration;
	private final ReadingState previousSaturatedHemoglobinPercentReadingState;
	private final double previousSaturatedHemoglobinPercent;
	private final ReadingState currentSaturatedHemoglobinPercentReadingState;
	private final double currentSaturatedHemoglobinPercent;

	/**
	 * Create by deserialising ANTDataMessage's dataPayload
	 * 
	 * @param antDataMessagePayload
	 */
	public ANTPlusMuscleOxygenMeasurementDataPage(byte[] antDataMessagePayload) {
		super(antDataMessagePayload);

		Decoder d = new Decoder(antDataMessagePayload);

		d.uint8(); // Page number (always 0x01)
		eventCount = d.uint8();
		notifications = parseNotifications(d.uint8());
		capabilities = parseCapabilities(d.uint8());

		// The three readings share these four bytes. Decode.unsignedBits reads them at bit offsets
		// 0, 12 and 22, and the 12-, 10- and 10-bit widths fill exactly 32 bits.
		byte[] saturatedHemoglobinBytes = d.bytes(4);

		int totalHemoglobinConcentrationRaw = (int) Decode.unsignedBits(saturatedHemoglobinBytes, 0, 12);
		int previousSaturatedHemoglobinPercentRaw = (int) Decode.unsignedBits(saturatedHemoglobinBytes, 12, 10);
		int currentSaturatedHemoglobinPercentRaw = (int) Decode.unsignedBits(saturatedHemoglobinBytes, 22, 10);

		totalHemoglobinConcentrationReadingState = parseConcentrationState(totalHemoglobinConcentrationRaw);
		// Scaled by 0.01 whatever the state: raw 1234 gives 12.34, and raw 4095 still gives 40.95,
		// so only the reading state tells whether the number is usable.
		totalHemoglobinConcentration = totalHemoglobinConcentrationRaw * 0.01;

		previousSaturatedHemoglobinPercentReadingState = parsePercentState(previousSaturatedHemoglobinPercentRaw);
		// Percent fields use a 0.1 step: raw 655 gives 65.5, and the invalid marker 1023 gives
		// 102.3.
		previousSaturatedHemoglobinPercent = previousSaturatedHemoglobinPercentRaw * 0.1;

		currentSaturatedHemoglobinPercentReadingState = parsePercentState(currentSaturatedHemoglobinPercentRaw);
		currentSaturatedHemoglobinPercent = currentSaturatedHemoglobinPercentRaw * 0.1;
	}

	private static Set<Notification> parseNotifications(int bits) {
		Set<Notification> notifications = new HashSet<>();

		// The value of bit 0 is the notification code; any other set bit adds UNKNOWN,
		// and several such bits still leave a single UNKNOWN in the set.
		notifications.add(Notification.fromCode(bits & 0x01));
		// For example, bits 0x03 give UTC_TIME_REQUIRED from bit 0 plus UNKNOWN from bit 1.
		// Because fromCode of 0 or 1 always matches, the set is never empty.
		for (int i = 1; i <= 8; i++) {
			int mask = 1 << i;
			if ((bits & mask) > 0) {
				notifications.add(Notification.UNKNOWN);
			}
		}

		return notifications;
	}

	/**
	 * Bit 0 maps to ANTFS, and bits 1 to 3 are read as one value, so 0x05 gives ANTFS plus 2 Hz.
	 * The interval values 0x0A, 0x0C and 0x0E have no constant and add UNKNOWN. Bits 4 to 7 are
	 * ignored, and a byte with none of bits 0 to 3 set yields an empty set.
	 */
	private static Set<Capability> parseCapabilities(int bits) {
		Set<Capability> capabilities = new HashSet<>();

		int antfsBit = bits & 0x01;
		if (antfsBit > 0) {
			capabilities.add(Capability.fromCode(antfsBit));
		}

		int intervalBits = bits & 0x0E;
		if (intervalBits > 0) {
			capabilities.add(Capability.fromCode(intervalBits));
		}

		return capabilities;
	}

	/**
	 * 4094 is tested before the range check because it lies outside 0 to 4000, and the range check
	 * alone would mark it INVALID. Any value MessageUtils.inRange rejects is INVALID, including
	 * 4001 to 4093.
	 */
	private static ReadingState parseConcentrationState(int raw) {
		if (raw == 4094) {
			return ReadingState.AMBIENT_LIGHT_TOO_HIGH;
		} else if (raw == 4095 || !MessageUtils.inRange(raw, 0, 4000)) {
			return ReadingState.INVALID;
		} else {
			return ReadingState.VALID;
		}
	}

	/**
	 * Same order as for concentration: 1022 must come before the range check. A 10-bit field can
	 * reach 1023, so values 1001 to 1021 are INVALID too.
	 */
	private static ReadingState parsePercentState(int raw) {
		if (raw == 1022) {
			return ReadingState.AMBIENT_LIGHT_TOO_HIGH;
		} else if (raw == 1023 || !MessageUtils.inRange(raw, 0, 1000)) {
			return ReadingState.INVALID;
		} else {
			return ReadingState.VALID;
		}
	}

	public int getEventCount() {
		return eventCount;
	}

	public Set<Notification> getNotifications() {
		return notifications;
	}

	public Set<Capability> getCapabilities() {
		return capabilities;
	}

	public ReadingState getTotalHemoglobinConcentrationReadingState() {
		return totalHemoglobinConcentrationReadingState;
	}

	public ReadingState getPreviousSaturatedHemoglobinPercentReadingState() {
		return previousSaturatedHemoglobinPercentReadingState;
	}

	public ReadingState getCurrentSaturatedHemoglobinPercentReadingState() {
		return currentSaturatedHemoglobinPercentReadingState;
	}

	public double getTotalHemoglobinConcentration() {
		return totalHemoglobinConcentration;
	}

	public double getPreviousSaturatedHemoglobinPercent() {
		return previousSaturatedHemoglobinPercent;
	}

	public double getCurrentSaturatedHemoglobinPercent() {
		return currentSaturatedHemoglobinPercent;
	}

	@Override
	public String toString() {
		return "ANTPlusMuscleOxygenMuscleOxygenDataPage{" +
				"mEventCount=" + eventCount +
				", mNotifications=" + notifications +
				", mCapabilities=" + capabilities +
				", mTotalHemoglobinConcentrationReadingState=" + totalHemoglobinConcentrationReadingState +
				", mTotalHemoglobinConcentration=" + totalHemoglobinConcentration +
				", mPreviousSaturatedHemoglobinPercentReadingState=" + previousSaturatedHemoglobinPercentReadingState +
				", mPreviousSaturatedHemoglobinPercent=" + previousSaturatedHemoglobinPercent +
				", mCurrentSaturatedHemoglobinPercentReadingState=" + currentSaturatedHemoglobinPercentReadingState +
				", mCurrentSaturatedHemoglobinPercent=" + currentSaturatedHemoglobinPercent +
				'}';
	}

	@Override
	@NonNull
	public Type getPageType() {
		// MUSCLE_OXYGEN_DATA, the type Factory matches on page number 0x01 to build this page.
		return Type.MUSCLE_OXYGEN_DATA;
	}
}
