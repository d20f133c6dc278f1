/*
 * Decodes an ANT+ muscle-oxygen measurement payload entirely in the constructor, which reads it in
 * sequence: page number (skipped), event count, a notifications byte, a capabilities byte, then
 * four bytes packing a 12-bit total hemoglobin concentration and two 10-bit saturated hemoglobin
 * percents. Each packed value is classified into a ReadingState from its raw number and separately
 * scaled into physical units, and both results are kept in final fields. No raw payload is kept,
 * so the getters return only decoded fields.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import androidx.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;

import java.util.HashSet;
import java.util.Set;

/**
 *	ANT+ Muscle Oxygen Measurement Page
 */
public class ANTMoxyMeasurementPage extends ANTDataPageMoxy {
	
	/**
	 * Each code is the value of bit 0 of the notifications byte.
	 */
	public enum Notification {
		UTC_TIME_SET(0), 
		UTC_TIME_REQUIRED(1),
		/**
		 * The code 0xFFFF equals neither bit-0 value; toNotificationSet adds this constant
		 * directly when any of bits 1 to 7 is set.
		 */
		UNKNOWN(0xFFFF);
		
		@NonNull
		private static final Notification[] VALUES = values();
		
		private final int mCode;

		private Notification(int bit) {
			mCode = bit;
		}
		
		public int getCode() {
			return mCode;
		}

		/**
		 * Linear scan of VALUES; any code without a match, such as 2, gives UNKNOWN rather than
		 * null.
		 */
		public static Notification fromCode(int code) {
			for(Notification val : VALUES) {
				if (val.mCode == code) {
					return val;
				}
			}
			return UNKNOWN;
		}

	}

	/** Device capabilities */
	public enum Capability {
		/**
		 * ANTFS is matched against the byte masked with 0x01. The other codes are whole values of
		 * the 3-bit field masked with 0x0E, not separate flags, so raw 0x06 means
		 * MEASUREMENT_INTERVAL_1HZ, not 4HZ plus 2HZ.
		 */
		ANTFS(0x01),
		MEASUREMENT_INTERVAL_4HZ(0x02),
		MEASUREMENT_INTERVAL_2HZ(0x04),
	    MEASUREMENT_INTERVAL_1HZ(0x06),
		MEASUREMENT_INTERVAL_HALF_HZ(0x08),
	    /**
	     * Returned by fromCode for interval field values that have no constant, such as 0x0A, 0x0C
	     * or 0x0E.
	     */
	    UNKNOWN(0xFFFF);
		
		private final int mCode;
		
		@NonNull
		private static final Capability[] VALUES = values();

		Capability(int code) {
			mCode = code;
		}
		
		public int getCode() {
			return mCode;
		}
		
		public static Capability fromCode(int code) {
			for(Capability val : VALUES) {
				if (val.mCode == code) {
					return val;
				}
			}
			return UNKNOWN;
		}
	}
	
	
	/** Moxy data has 3 unique states */
	public enum ReadingState {
		VALID, AMBIENT_LIGHT_TOO_HIGH, INVALID
	}

	// ---------------------------------------------------------------------------------------

	private static final int CAPABILITY_MASK_ANTFS = 0x01;
	/**
	 * Covers bits 1 to 3, the measurement interval field, left unshifted so it compares directly
	 * with the interval Capability codes.
	 */
	private static final int CAPABILITY_MASK_MEASUREMENT_INTERVAL = 0x0E;
	/**
	 * Raw 12-bit sentinels; 0x0FFE and 0x0FFF both lie above the valid maximum 0x0FA0, which is
	 * 4000 and scales to 40.00 g/dL.
	 */
	private static final int PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_AMBIENT_LIGHT_TOO_HIGH = 0x0FFE;
	private static final int PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_INVALID = 0x0FFF;
	private static final int PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_VALID_MIN = 0X0000;
	private static final int PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_VALID_MAX = 0x0FA0;

	/**
	 * Raw 10-bit sentinels; the valid maximum 0x03E8 is 1000, which scales to 100.0 percent.
	 */
	private static final int PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_AMBIENT_LIGHT_TOO_HIGH = 0x03FE;
	private static final int PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_INVALID = 0x03FF;
	private static final int PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_VALID_MIN = 0X0000;
	private static final int PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_VALID_MAX = 0x03E8;

	/** Scaling factor applied to total hemoglobin concentration */
	private static final double PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_SCALE = 0.01;

	/** Scaling factor applied to saturated hemoglobin percent */
	private static final double PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_SCALE = 0.1;

	/**
	 * The three packed fields take 12 + 10 + 10 = 32 bits, exactly these 4 bytes.
	 */
	private static final int PAYLOAD_NUMBER_OF_HEMOGLOBIN_BYTES = 4;
	private static final int PAYLOAD_HEMOGLOBIN_CONCENTRATION_NUMBER_OF_BITS = 12;
	private static final int PAYLOAD_HEMOGLOBIN_PERCENT_NUMBER_OF_BITS = 10;

// -----------------------------------------------------------------------------------------------	

	/** Event count */
	private final int mEventCount;

	/** Notifications reported by the device */
	@NonNull
	private final Set<Notification> mNotifications;

	/**
	 * Empty when both the ANT-FS bit and the interval field are zero.
	 */
	@NonNull
	private final Set<Capability> mCapabilities;

	/**
	 * The state of the total hemoglobin concentration reading
	 * 
	 * <p>Indicates the accuracy of the reading (i.e Valid, Ambient Light Too High, Invalid).<p>
	 */
	@NonNull
	private final ReadingState mTotalHemoglobinConcentrationReadingState;

	/**
	 * The total hemoglobin concentration. Measured in units of g/dL
	 */
	private final double mTotalHemoglobinConcentration;

	/**
	 * The state of the previous saturated hemoglobin percent reading
	 * 
	 * <p>Indicates the accuracy of the reading (i.e Valid, Ambient Light Too High, Invalid).<p>
	 */
	@NonNull
	private final ReadingState mPreviousSaturatedHemoglobinPercentReadingState;

	/**
	 * The previous reading of saturated hemoglobin percent. Measured in
	 * units of a percent '%'
	 */
	private final double mPreviousSaturatedHemoglobinPercent;

	/** 
	 * The state of the current saturated hemoglobin percent reading
	 * 
	 * <p>Indicates the accuracy of the reading (i.e Valid, Ambient Light Too High, Invalid).<p>
	 */
	@NonNull
	private final ReadingState mCurrentSaturatedHemoglobinPercentReadingState;

	/**
	 * Percentage of hemoglobin that is saturated (i.e. sitting with oxygen).
	 * Measured in units of a percent '%'
	 */
	private final double mCurrentSaturatedHemoglobinPercent;

// -----------------------------------------------------------------------------------------------	
	
	public ANTMoxyMeasurementPage(@NonNull byte[] payload) {
		// Each Decoder call consumes bytes in order, so the reads below must stay in payload
		// order; the page-number read is needed only to move past byte 0.
		final Decoder decoder = new Decoder(payload);
			
		decoder.uint8(); // Page number

		mEventCount = decoder.uint8();

		final int rawNotifactions = decoder.uint8();
		mNotifications = toNotificationSet(rawNotifactions);

		final int rawCapabilities = decoder.uint8();
		mCapabilities = toCapabilitySet(rawCapabilities);

		int payloadTotalHemoglobinConcentration = 0;
		int payloadPreviousSaturatedHemoglobinPercent = 0;
		int payloadCurrentSaturatedHemoglobinPercent = 0;
		
		{
			// Bytes 4 to 7. The fields are read at bit offsets 0, 12 and 22 of this array, and
			// each offset is advanced by the width just read.
			final byte[] hemoglobinData = decoder.bytes(PAYLOAD_NUMBER_OF_HEMOGLOBIN_BYTES);
			int offsetBits = 0;
			payloadTotalHemoglobinConcentration = (int) Decode.unsignedBits(hemoglobinData, offsetBits,
					PAYLOAD_HEMOGLOBIN_CONCENTRATION_NUMBER_OF_BITS);
			offsetBits += PAYLOAD_HEMOGLOBIN_CONCENTRATION_NUMBER_OF_BITS;

			payloadPreviousSaturatedHemoglobinPercent = (int) Decode.unsignedBits(hemoglobinData, offsetBits,
					PAYLOAD_HEMOGLOBIN_PERCENT_NUMBER_OF_BITS);
			offsetBits += PAYLOAD_HEMOGLOBIN_PERCENT_NUMBER_OF_BITS;

			payloadCurrentSaturatedHemoglobinPercent = (int) Decode.unsignedBits(hemoglobinData, offsetBits,
					PAYLOAD_HEMOGLOBIN_PERCENT_NUMBER_OF_BITS);
		}

		// The state comes from the raw value, while the scaled value is stored whatever the state,
		// so raw 0x0FFF gives INVALID together with a concentration of 40.95.
		mTotalHemoglobinConcentrationReadingState = toTotalHemoglobinConcentrationReadingState(payloadTotalHemoglobinConcentration);
		mTotalHemoglobinConcentration = payloadTotalHemoglobinConcentration * PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_SCALE;

		mPreviousSaturatedHemoglobinPercentReadingState = toSaturatedHemoglobinPercentReadingState(payloadPreviousSaturatedHemoglobinPercent);
		// Both percents follow the same pattern: raw 0x03FE gives AMBIENT_LIGHT_TOO_HIGH with a
		// stored percent of 102.2, and raw 500 gives VALID and 50.0.
		mPreviousSaturatedHemoglobinPercent = payloadPreviousSaturatedHemoglobinPercent * PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_SCALE;

		mCurrentSaturatedHemoglobinPercentReadingState = toSaturatedHemoglobinPercentReadingState(payloadCurrentSaturatedHemoglobinPercent);
		mCurrentSaturatedHemoglobinPercent = payloadCurrentSaturatedHemoglobinPercent * PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_SCALE;
	}

	@NonNull
	private static Set<Notification> toNotificationSet(int rawNotifications) {
		final Set<Notification> notificationSet = new HashSet<Notification>();
		// The value of bit 0 is the notification code; any other set bit adds UNKNOWN, and the set
		// keeps only one UNKNOWN however many such bits are set.
		notificationSet.add(Notification.fromCode(rawNotifications & 0x01));
		// Masks run from 0x02 to 0x80, so a set bit always gives a positive AND and the > 0 test
		// holds. For example, raw 0x05 sets bits 0 and 2 and yields UTC_TIME_REQUIRED plus
		// UNKNOWN.
		for(int bit = 1; bit < 8; bit++) {
			final int mask = 1 << bit;
			if ((rawNotifications & mask) > 0) {
				notificationSet.add(Notification.UNKNOWN);
				
			}
		}
		return notificationSet;
	}

	@NonNull
	private static Set<Capability> toCapabilitySet(int rawCapabilities) {
		final HashSet<Capability> capabilitySet = new HashSet<Capability>();
		{
			// Adds ANTFS only when bit 0 is set, since fromCode(0x01) always matches it.
			final int antfsCapabilities = rawCapabilities & CAPABILITY_MASK_ANTFS;
			if (antfsCapabilities > 0) {
				capabilitySet.add(Capability.fromCode(antfsCapabilities));
			}
		}
		
		{
			// A zero interval field adds nothing; raw 0x07 yields ANTFS and
			// MEASUREMENT_INTERVAL_1HZ, and raw 0x0E yields UNKNOWN.
			final int measurementIntervalCapabilities = rawCapabilities & CAPABILITY_MASK_MEASUREMENT_INTERVAL;
			if (measurementIntervalCapabilities > 0) {
				capabilitySet.add(Capability.fromCode(measurementIntervalCapabilities));
			}
		}
		
		return capabilitySet;
	}

	@NonNull
	private static ReadingState toTotalHemoglobinConcentrationReadingState(int payloadTotalHemoglobinConcentration) {
		// The sentinel test must come first, because 0x0FFE is also above the valid range and
		// would otherwise be reported as INVALID.
		if (payloadTotalHemoglobinConcentration == PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_AMBIENT_LIGHT_TOO_HIGH) {
			return ReadingState.AMBIENT_LIGHT_TOO_HIGH;
			
		} else if ((payloadTotalHemoglobinConcentration == PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_INVALID) ||
				!MessageUtils.inRange(payloadTotalHemoglobinConcentration, PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_VALID_MIN, PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_VALID_MAX)) {
			return ReadingState.INVALID;
			
		} else {
			return ReadingState.VALID;
			
		}
	}

	@NonNull
	private static ReadingState toSaturatedHemoglobinPercentReadingState(int payloadSaturatedHemoglobinPercent) {
		// As for concentration, the sentinel 0x03FE lies above the valid maximum 0x03E8 and so is
		// tested before the range; values 0x03E9 to 0x03FF are INVALID.
		if (payloadSaturatedHemoglobinPercent == PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_AMBIENT_LIGHT_TOO_HIGH) {
			return ReadingState.AMBIENT_LIGHT_TOO_HIGH;

		} else if ((payloadSaturatedHemoglobinPercent == PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_INVALID) ||
				!MessageUtils.inRange(payloadSaturatedHemoglobinPercent, PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_VALID_MIN, PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_VALID_MAX)) {
			return ReadingState.INVALID;

		} else {
			return ReadingState.VALID;

		}
	}

	/**
	 * Notifications from device.
	 * 
	 * @return the set of {@link Notification Notification}
	 */
	@NonNull
	public Set<Notification> getNotifications() {
		return mNotifications;
	}

	@NonNull
	public Set<Capability> getCapabilities() {
		return mCapabilities;
	}

	@NonNull
	public ReadingState getTotalHemoglobinConcentrationReadingState() {
		return mTotalHemoglobinConcentrationReadingState;
	}

	@NonNull
	public ReadingState getPreviousSaturatedHemoglobinPercentReadingState() {
		return mPreviousSaturatedHemoglobinPercentReadingState;
	}

	@NonNull
	public ReadingState getCurrentSaturatedHemoglobinPercentReadingState() {
		return mCurrentSaturatedHemoglobinPercentReadingState;
	}

	/**
	 * Check getTotalHemoglobinConcentrationReadingState first, since a non-VALID reading still
	 * returns its scaled sentinel.
	 */
	public double getTotalHemoglobinConcentration() {
		return mTotalHemoglobinConcentration;
	}

	/**
	 * Read from bits 12 to 21 of the packed data.
	 */
	public double getPreviousSaturatedHemoglobinPercent() {
		return mPreviousSaturatedHemoglobinPercent;
	}

	/**
	 * Read from bits 22 to 31; as with the other values, check its reading state before use.
	 */
	public double getCurrentSaturatedHemoglobinPercent() {
		return mCurrentSaturatedHemoglobinPercent;
	}

	@Override
	public String toString() {
		return "ANTMoxyMeasurementPage{" +
			   " totHemoConc=" + mTotalHemoglobinConcentration +
			   " currentSatHemo=" + mCurrentSaturatedHemoglobinPercent +
			   '}';
	}

	@Override
	@NonNull 
	public ANTMoxyPageType getANTDataPageMoxyType() {
		// Always MEASUREMENT, the same type ANTDataPageMoxy.create matched before building this
		// class.
		return ANTMoxyPageType.MEASUREMENT;
	}

}
