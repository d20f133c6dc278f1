package com.ralrevio.connector.pages.antplus;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 *	ANT+ common battery status data page.
 */
public class ANTDataPageCommonBattStatus extends ANTDataPageCommon {

	/**
	 * Indicates the resolution of the Cumulative Operating Time Field
	 */
	public enum CumulativeOperatingTimeResolution {
		
		SIXTEEN_SECONDS(16),
		
		TWO_SECONDS(2);

		private final int mSeconds;

		private CumulativeOperatingTimeResolution(int seconds) {
			mSeconds = seconds;
		}
		
		public int getResolutionSeconds() {
			return mSeconds;
		}

		/**
		 * A set bit means 2-second units; a clear bit means 16-second units.
		 */
		public static CumulativeOperatingTimeResolution fromRaw(boolean rawIsHighRes) {
			return rawIsHighRes ? TWO_SECONDS : SIXTEEN_SECONDS;
		}
	}

// -----------------------------------------------------------------------------------------------	

	private final boolean mHasBatteryIdentifier;

	/**
	 * -1 when the identifier byte is 0xFF, as is the identifier below.
	 */
	private final int mNumberOfBatteries;

	private final int mIdentifier;

	private final int mCumulativeOperatingTime;

	private final int mFractionalBatteryVoltage;

	private final int mCoarseBatteryVoltage;

	private final BatteryStatus mBatteryStatus;

	private final CumulativeOperatingTimeResolution mCumulativeOperatingTimeResulution;

// -----------------------------------------------------------------------------------------------
	
	public ANTDataPageCommonBattStatus(@NonNull byte[] payload) {
		final int batteryIdentiferByte = (int) MessageUtils.numberFromBytes(payload, 2, 1);
		// 0xFF marks the identifier as absent, so both the count and the identifier read -1.
		if (batteryIdentiferByte == 0x00FF) {
			mHasBatteryIdentifier = false;
			mNumberOfBatteries = -1;
			mIdentifier = -1;
		} else {
			mHasBatteryIdentifier = true;
			// The low nibble is the battery count and the high nibble the identifier: 0x21 gives 1
			// battery with identifier 2.
			mNumberOfBatteries = MessageUtils.numberFromBits(batteryIdentiferByte, 0x0F, 0);
			mIdentifier = MessageUtils.numberFromBits(batteryIdentiferByte, 0xF0, 4);
		}
		// Three bytes give 0 to 0xFFFFFF ticks. Each tick is the resolution read from bit 7 of
		// byte 7.
		mCumulativeOperatingTime = (int) MessageUtils.numberFromBytes(payload, 3, 3);
		mFractionalBatteryVoltage = (int) MessageUtils.numberFromBytes(payload, 6, 1);
		final int descriptiveBitField = (int) MessageUtils.numberFromBytes(payload, 7, 1);
		// Byte 7 packs coarse volts in bits 0-3, status in bits 4-6 and the time resolution flag
		// in bit 7.
		mCoarseBatteryVoltage = MessageUtils.numberFromBits(descriptiveBitField, 0x0F, 0);
		mBatteryStatus = BatteryStatus.getValueFromInt(MessageUtils.numberFromBits(descriptiveBitField, 0x70, 4));
		final boolean rawIsHighRes = MessageUtils.booleanFromNumber(MessageUtils.numberFromBits(descriptiveBitField, 0x80, 7));
		mCumulativeOperatingTimeResulution = CumulativeOperatingTimeResolution.fromRaw(rawIsHighRes);
	}
	
	/**
	 * Gets battery status 
	 * @return BatteryStatus
	 */
	@Nullable
	public BatteryStatus getBatteryStatus() {
		// Comes straight from BatteryStatus.getValueFromInt applied to bits 4-6 of byte 7.
		return mBatteryStatus;
	}
	
	/**
	 * Gets the absolute battery voltage
	 * @return battery voltage in volts
	 * A value of -1 indicates an invalid (unassigned) measurement
	 */
	public double getBatteryVoltage() {
		// Whole volts plus 1/256 steps: coarse 3 with fractional 128 gives 3.5 V.
		return hasValidBatteryVoltage() ? mCoarseBatteryVoltage + (double)mFractionalBatteryVoltage/256 : -1;
	}
	
	/**
	 * Gets coarse battery voltage
	 * @return the Coarse Battery Voltage in volts
	 */
	public int getCoarseBatteryVoltage() {
		return mCoarseBatteryVoltage;
	}
	
	/**
	 * Gets cumulative operating time
	 * @return the Cumulative Operating Time in units of the resolution
	 */
	public int getCumulativeOperatingTime() {
		return mCumulativeOperatingTime;
	}
	
	/**
	 * Gets cumulative operating time resolution
	 * @return the resolution of the Cumulative Operating Time
	 */
	public int getCumulativeOperatingTimeResolutionSeconds() {
		return mCumulativeOperatingTimeResulution.getResolutionSeconds();
	}
	
	/**
	 * Gets cumulative operating time in seconds
	 * @return the Cumulative Operating Time
	 */
	public int getCumulativeOperatingTimeSeconds() {
		// At most 0xFFFFFF * 16 = 268435440 seconds, so the product fits in an int.
		return mCumulativeOperatingTime * getCumulativeOperatingTimeResolutionSeconds();
	}
	
	/**
	 * Gets nicely formatted string describing time operating time elapsed since battery 
	 * was first used
	 * @return the formatted operating time
	 */
	public String getCumulativeOperatingTimeString() {
		long seconds = getCumulativeOperatingTimeSeconds();
		if (seconds < 0) {
			return "<Invalid>";
			
		}
	    // Peel off whole days, hours and minutes in turn: 90061 s becomes 1 day, 1 h, 1 min, 1 s.
	    long days = TimeUnit.SECONDS.toDays(seconds);
	    seconds -= TimeUnit.DAYS.toSeconds(days);
	    long hours = TimeUnit.SECONDS.toHours(seconds);
	    seconds -= TimeUnit.HOURS.toSeconds(hours);
	    long minutes = TimeUnit.SECONDS.toMinutes(seconds);
	    seconds -= TimeUnit.MINUTES.toSeconds(minutes);
	    return String.format(Locale.US, "%d days, %d:%2d:%2d", days, hours, minutes, seconds);
		
	}
	
	/**
	 * Gets fractional battery voltage
	 * @return the Fractional Battery Voltage in units of 1/2^8 of a volt
	 */
	public int getFractionalBatteryVoltage() {
		return mFractionalBatteryVoltage;
	}
	
	/**
	 * Gets a number identifying battery (valid only for multiple battery systems)
	 * @return the Battery Identifier
	 * A value of -1 indicates that no identifier is present
	 */
	public int getIdentifier() {
		return mIdentifier;
	}
	
	/**
	 * Gets the number of batteries in the system
	 * @return the Number of Batteries
	 * A value of -1 indicates that no identifier is present
	 */
	public int getNumberOfBatteries() {
		return mNumberOfBatteries;
	}
	
	/**
	 * Indicates whether or not this page has a battery identifier 
	 * @return <code>true</code> if both the Num of Batteries and Battery Identifiers
	 * may be read, <code>false</code> otherwise
	 */
	public boolean hasBatteryIdentifier() {
		return mHasBatteryIdentifier;
	}
	
	/**
	 * Indicates whether or not a valid coarse battery voltage measurement is
	 * present
	 * @return <code>true</code> if battery voltage is present and obtained
	 * <code>false</code> if no battery voltage coarse measurement is present
	 */
	public boolean hasValidBatteryVoltage() {
		// A coarse value of 15, with all four bits set, marks the voltage as not present.
		return (mCoarseBatteryVoltage != 15);
	}
	
	
	@Override
	public String toString() {
		return "ANTDataPageCommonBattStatus [ numBatt=" + mNumberOfBatteries
				+ " status=" + mBatteryStatus + ']';
	}
}
