/*
 * Throttles events with a single timestamp that is held under the object's lock.
 */
package com.ralrevio.common.util;

import android.os.SystemClock;

/**
 * Lets an event through at most once per period: tooSoon() is false for the first call and then
 * again only once the period has passed since the last call that was let through.
 */
public class RateReducer {

    private final long mPeriodMs;

    /** elapsedRealtime of the last call let through; -1 before the first. */
    private long mLastMs = -1;

    public RateReducer(long periodMs) {
        mPeriodMs = periodMs;
    }

    /**
     * Rejected calls leave mLastMs unchanged. With a 1000 ms period and the last pass at 5000, a
     * call at 5999 is too soon, while one at 6000 passes and moves mLastMs to 6000. A period of 0
     * or less lets every call through.
     */
    public synchronized boolean tooSoon() {
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes.
        final long nowMs = SystemClock.elapsedRealtime();
        if (mLastMs >= 0 && nowMs - mLastMs < mPeriodMs) {
            return true;
        }
        mLastMs = nowMs;
        return false;
    }
}
