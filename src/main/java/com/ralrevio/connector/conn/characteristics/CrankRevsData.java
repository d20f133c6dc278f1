package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.CrankRevs;

/**
 * Fields are final, so a CrankRevsData never changes after it is built. copy makes a new one
 * instead.
 */
class CrankRevsData extends CapabilityData implements CrankRevs.Data {

	private final int mCrankRevs;

	@NonNull
	private final AngularSpeed mCrankSpeed;

	private final long mAccumCrankRevs;

	private final long mAccumCrankRevsPeriodMs; // (ms)

	/**
	 * @param timeMs
	 *            - when in device time that this capability data was calculated from. This is usually calculated from the time stamp of the incoming packet
	 *            that was used to generate the capability data.
	 * @param crankRevs
	 *            - the number of revolutions of the bike crank that have occurred from a starting point that is defined by the bike manufacturer. It does NOT
	 *            increment every time this class receives information about the crank's state. This value is likely to rollover.
	 * @param crankSpeed
	 *            - current estimated crank speed
	 * @param accumCrankRevs
	 *            - accumulated number of crank revolutions since Connector started receiving bike data. Unlike getCrankRevs() this value should not rollover
	 *            very quickly (if at all). The time period during which the number of crank revolutions is measured is available via
	 *            getAccumulationPeriodMs().
	 * @param accumCrankRevsPeriodMs
	 *            - duration (in ms) connector has been gathering crank revolutions information.
	 */
	public CrankRevsData(long timeMs, int crankRevs, @NonNull AngularSpeed crankSpeed, long accumCrankRevs,
			long accumCrankRevsPeriodMs) {
		super(timeMs);
		mCrankRevs = crankRevs;
		mCrankSpeed = crankSpeed;
		mAccumCrankRevs = accumCrankRevs;
		mAccumCrankRevsPeriodMs = accumCrankRevsPeriodMs;
	}

	@NonNull
	public CrankRevsData copy(long timeMs, boolean accumPeriod, boolean autoZero) {
		AngularSpeed crankSpeed = autoZero ? AngularSpeed.ZERO : getCrankSpeed();
		long accumCrankRevsPeriodMs;
		if (accumPeriod) {
			// Example: a period of 60000 ms made at time 1000, copied at time 3500, gives 62500
			// ms. An earlier timeMs gives a negative delta, so the period shrinks.
			long deltaMs = timeMs - getTimeMs();
			accumCrankRevsPeriodMs = mAccumCrankRevsPeriodMs + deltaMs;
		} else {
			accumCrankRevsPeriodMs = mAccumCrankRevsPeriodMs;
		}
		return new CrankRevsData(timeMs, mCrankRevs, crankSpeed, mAccumCrankRevs, accumCrankRevsPeriodMs);
	}

	@Override
	public long getAccumCrankRevs() {
		return mAccumCrankRevs;
	}

	@Override
	@NonNull
	public TimePeriod getAccumCrankRevsPeriod() {
		return getAccumulationPeriod();
	}

	@Override
	public long getAccumulatedCrankRevs() {
		// Returns the same value as getAccumCrankRevs.
		return mAccumCrankRevs;
	}

	@Override
	@NonNull
	public TimePeriod getAccumulationPeriod() {
		return TimePeriod.fromMs(mAccumCrankRevsPeriodMs);
	}

	@Override
	public long getAccumulationPeriodMs() {
		return mAccumCrankRevsPeriodMs;
	}

	@Override
	public int getCrankRevs() {
		return mCrankRevs;
	}

	@Override
	@NonNull
	public AngularSpeed getCrankSpeed() {
		return mCrankSpeed;
	}

	@Override
	public long getDeviceTimeMs() {
		return getTimeMs();
	}

	@Override
	public String toString() {
		return "CrankRevsData [revs=" + mAccumCrankRevs + " period=" + mAccumCrankRevsPeriodMs + " devRevs="
				+ mCrankRevs + " spd=" + mCrankSpeed + " " + getTimeMs() + "]";
	}

}
