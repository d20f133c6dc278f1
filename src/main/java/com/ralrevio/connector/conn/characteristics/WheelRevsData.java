/*
 * Immutable wheel revolution sample holding a time, a raw revolution count, a wheel speed, an
 * accumulated revolution count and the period that accumulation covers. copy derives a new sample
 * at a later time: it may zero the speed and may extend the accumulation period by the elapsed
 * time, while both revolution counts carry over unchanged. Each getter returns a stored field, and
 * the period getters wrap the millisecond value in a TimePeriod.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.WheelRevs;

/**
 * Immutable wheel revolution sample; copy builds a new instance instead of changing this one.
 */
class WheelRevsData extends CapabilityData implements WheelRevs.Data {

    private final long mWheelRevs;

    @NonNull
    private final AngularSpeed mWheelSpeed;

    private final long mAccumWheelRevs;

    private final long mAccumWheelRevsPeriodMs;

    public WheelRevsData(long timeMs, long wheelRevs, @NonNull AngularSpeed wheelSpeed, long accumWheelRevs, long accumWheelRevsPeriodMs) {
        super(timeMs);
        mWheelRevs = wheelRevs;
        mWheelSpeed = wheelSpeed;
        mAccumWheelRevs = accumWheelRevs;
        mAccumWheelRevsPeriodMs = accumWheelRevsPeriodMs;
    }

    @NonNull
    public WheelRevsData copy(long timeMs, boolean accumPeriod, boolean autoZero) {
        // With autoZero the stored speed is replaced by AngularSpeed.ZERO, whatever it was.
        AngularSpeed wheelSpeed = autoZero ? AngularSpeed.ZERO : getWheelSpeed();
        final long accumWheelRevsPeriodMs;
        if (accumPeriod) {
            // The gap between the new time and this sample's time is added to the period. For
            // example, a sample at 1000 ms with a 500 ms period, copied at 1800 ms, gets a 1300 ms
            // period.
            long deltaMs = timeMs - getTimeMs();
            accumWheelRevsPeriodMs = mAccumWheelRevsPeriodMs + deltaMs;
        } else {
            accumWheelRevsPeriodMs = mAccumWheelRevsPeriodMs;
        }
        return new WheelRevsData(timeMs, mWheelRevs, wheelSpeed, mAccumWheelRevs, accumWheelRevsPeriodMs);
    }


    @Override
    public long getAccumulatedWheelRevs() {
        return mAccumWheelRevs;
    }

    @Override
    public long getAccumWheelRevs() {
        // Same value as getAccumulatedWheelRevs, under a second interface name.
        return getAccumulatedWheelRevs();
    }

    @Override
    @NonNull
    public TimePeriod getAccumulationPeriod() {
        return TimePeriod.fromMs(mAccumWheelRevsPeriodMs);
    }

    @Override
    public long getAccumulationPeriodMs() {
        return mAccumWheelRevsPeriodMs;
    }

    @Override
    public long getDeviceTimeMs() {
        // The device time is the timeMs passed to the constructor and kept by the base class.
        return getTimeMs();
    }

    @Override
    public long getWheelRevs() {
        return mWheelRevs;
    }

    @NonNull
    @Override
    public AngularSpeed getWheelSpeed() {
        return mWheelSpeed;
    }

    @NonNull
    @Override
    public TimePeriod getAccumWheelRevsPeriod() {
        return TimePeriod.fromMs(mAccumWheelRevsPeriodMs);
    }

    @Override
    public String toString() {
        // The accumulated count prints as revs, the raw count as devRevs, and the time comes last
        // without a label.
        return "WheelRevs.Data [" +
                "revs=" + mAccumWheelRevs + " " +
                "accumPeriodMs=" + mAccumWheelRevsPeriodMs + " " +
                "devRevs=" + mWheelRevs + "" +
                " wheelSpd=" + mWheelSpeed + " " +
                getTimeMs() +
                "]";
    }

}
