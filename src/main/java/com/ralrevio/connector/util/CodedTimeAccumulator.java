/*
 * Turns a 16-bit tick counter that wraps, read along with system-clock timestamps, into a running
 * device time in milliseconds. Each add() call runs under the MustLock holder's monitor. That
 * holder keeps the last accepted tick count and system time, and the getters read it under the
 * same monitor. A sample counts only when the counter moved, the system gap is within the rollover
 * time, and the device and system deltas agree within 10 s. Otherwise the reference is kept or
 * reset and the sample is reported invalid.
 */
package com.ralrevio.connector.util;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;

public class CodedTimeAccumulator {

    // ------------------------------------------------------------------------------------------

    private final @NonNull Logger L;

    /**
     * System-time gap in ms beyond which the counter may have wrapped more than once, so the tick
     * delta can no longer be trusted.
     */
    private final int mRolloverTimeMs;
    private final int mTicksPerSecond;

    private static class MustLock {
        long systemTimeMs = 0;
        int deviceTimeTicks = 0;
        long deltaDeviceTimeMs;
        long accumDeviceTimeMs;
        boolean initialized;
        boolean valid = false;
    }

    private final MustLock mustLock = new MustLock();

    // ------------------------------------------------------------------------------------------

    public CodedTimeAccumulator(int rolloverTimeMs, int ticksPerSecond, @NonNull String logTag) {
        mRolloverTimeMs = rolloverTimeMs;
        mTicksPerSecond = ticksPerSecond;
        L = new Logger("CodedTimeAccumulator-" + logTag);
    }

    /**
     * Each getter locks the same monitor as add(), so it sees the result of the last completed
     * add().
     */
    public long getDeltaDeviceTimeMs() {
        synchronized (mustLock) {
            return mustLock.deltaDeviceTimeMs;
        }
    }

    public int getDeviceTimeTicks() {
        synchronized (mustLock) {
            return mustLock.deviceTimeTicks;
        }
    }

    public long getAccumDeviceTimeMs() {
        synchronized (mustLock) {
            return mustLock.accumDeviceTimeMs;
        }
    }

    public boolean isValid() {
        synchronized (mustLock) {
            return mustLock.valid;
        }
    }

    /**
     * Takes the latest coded time along with the system time when it was received.
     *
     * @param deviceTimeTicks 16 bit coded time from the sensor.
     * @param systemTimeMs    time when the coded time was read (system clock).
     * @return true if the accumulator is valid
     */
    public boolean add(int deviceTimeTicks, long systemTimeMs) {
        synchronized (mustLock) {
            final long deltaSystemTimeMs = systemTimeMs - mustLock.systemTimeMs;

            final boolean tooLongSinceLastValue = deltaSystemTimeMs > mRolloverTimeMs;

            // The first sample only sets the reference, so there is no delta yet and the sample is
            // invalid; the gap computed above against the initial 0 is not used.
            if (!mustLock.initialized) {
                mustLock.initialized = true;
                mustLock.systemTimeMs = systemTimeMs;
                mustLock.deviceTimeTicks = deviceTimeTicks;
                mustLock.valid = false;
            } else if (mustLock.deviceTimeTicks == deviceTimeTicks) {
                L.v("add ignoring deltaDeviceTimeRawMs 0");
                mustLock.valid = false;
            } else if (tooLongSinceLastValue) {
                L.e("add tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
                mustLock.systemTimeMs = systemTimeMs;
                mustLock.deviceTimeTicks = deviceTimeTicks;
                mustLock.valid = false;
            } else {
                // Masking with 0xFFFF absorbs one wrap: previous 65000 and new 500 give (500 -
                // 65000) & 0xFFFF = 1036 ticks, and at 1024 ticks per second the next line rounds
                // 1011.7 to 1012 ms.
                final int deltaDeviceTimeTicks = (deviceTimeTicks - mustLock.deviceTimeTicks) & 0xFFFF;
                final long deltaDeviceTimeMs = Math.round((1000.0 * deltaDeviceTimeTicks) / mTicksPerSecond);

                final long deltaDeltasMs = Math.abs(deltaDeviceTimeMs - deltaSystemTimeMs);
                // Device and system deltas more than 10000 ms apart mark the sample inconsistent,
                // so it resyncs instead of accumulating.
                if (deltaDeltasMs > 10000) {
                    L.e("add deltaDeltasMs too big ", deltaDeltasMs);
                    mustLock.systemTimeMs = systemTimeMs;
                    mustLock.deviceTimeTicks = deviceTimeTicks;
                    mustLock.valid = false;
                } else {
                    mustLock.deltaDeviceTimeMs = deltaDeviceTimeMs;
                    // The total grows only here, from accepted deltas.
                    mustLock.accumDeviceTimeMs += mustLock.deltaDeviceTimeMs;
                    mustLock.systemTimeMs = systemTimeMs;
                    mustLock.deviceTimeTicks = deviceTimeTicks;
                    mustLock.valid = true;
                }
            }
            return mustLock.valid;
        }
    }

}
