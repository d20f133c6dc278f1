/*
 * Pairs two streams by time stamp. addRawCtfData and addTorqueNm each store their value and call
 * pair under the object's lock, and the second call with the same stamp completes the pair. Only
 * then is the accumulated torque advanced and reported through onAccumTorqueNm, which subclasses
 * implement and which runs with the lock held.
 */
package com.ralrevio.connector.conn.devices.ant;

import androidx.annotation.NonNull;

import com.ralrevio.connector.capabilities.BikeTorque;

/**
 * Builds an accumulated crank torque from CTF data: the raw CTF event count and the calculated
 * torque of the same event (paired by their time stamp) are combined, each new event adding the
 * latest calculated torque. The total is handed to onAccumTorqueNm as crank torque.
 */
abstract class ANTDevicePowerTorqueAccumulator {

    /**
     * The latest raw CTF event count, compared with mLastEventCount to find how many events have
     * passed.
     */
    private long mEventCount;
    private double mTorqueNm;
    /**
     * False until the first torque arrives; until then, completed pairs add nothing.
     */
    private boolean mHasTorque = false;
    /**
     * The event count at the last accumulation, or -1 before the first one.
     */
    private long mLastEventCount = -1;
    /** Time stamp of the half of a pair received first; -1 when none is waiting. */
    private long mPendingTimeMs = -1;
    /**
     * The running total, which the first accumulation sets to one event's torque.
     */
    private double mAccumTorqueNm = 0;

    abstract void onAccumTorqueNm(double accumTorqueNm, @NonNull BikeTorque.TorqueSource torqueSource);

    /**
     * Stores the count before pairing, so both halves are in place when the pair completes.
     */
    synchronized void addRawCtfData(long timeMs, long eventCount) {
        mEventCount = eventCount;
        pair(timeMs);
    }

    synchronized void addTorqueNm(long timeMs, double torqueNm) {
        mTorqueNm = torqueNm;
        mHasTorque = true;
        pair(timeMs);
    }

    /** Accumulates once both halves of the event stamped timeMs have arrived. */
    private void pair(long timeMs) {
        // A new stamp only records itself and waits. If the other half never comes, the next stamp
        // overwrites it and that event is lost. Two calls of the same kind with equal stamps also
        // complete a pair.
        if (timeMs != mPendingTimeMs) {
            mPendingTimeMs = timeMs;
            return;
        }
        mPendingTimeMs = -1;
        // Nothing is added or reported if there is no torque yet or the count has not moved since
        // the last accumulation.
        if (!mHasTorque || mEventCount == mLastEventCount) {
            return;
        }
        if (mLastEventCount == -1) {
            // First event: one event's torque
            mAccumTorqueNm = mTorqueNm;
        } else {
            // Adds torque times the number of events passed: with last count 10, total 50 Nm, new
            // count 13 and torque 5 Nm, the total becomes 50 + 5 × 3 = 65 Nm.
            mAccumTorqueNm += mTorqueNm * (mEventCount - mLastEventCount);
        }
        mLastEventCount = mEventCount;
        // Always reported as crank torque.
        onAccumTorqueNm(mAccumTorqueNm, BikeTorque.TorqueSource.CRANK);
    }
}
