package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

/**
 * Utility class to handle 16bits timestamp received from devices.
 */
public class WFTimestamp3 {

    private final Logger log;

    private final int rolloverTimeMs;

    private final int ticksPerSecond;

    private long tickAccumulator = 0;

    private long baseTimeMs = 0;

    private long currentDeviceTimeMs = 0;

    private long lastDeviceTimeDeltaMs;

    private long startSystemTimeMs;

    private int lastDeviceTicks = 0;

    private long lastSystemTimeMs = 0;

    private long overflowCount = 0;

    /**
     * Stays true until an update continues from the previous device time.
     */
    private boolean rolloverOverflow = true;

    /**
     * @param rolloverTimeMs The period (ms) after which the previous device time is no longer relied on.
     * @param ticksPerSecond Device time ticks per second
     * @param tag            log tag
     */
    public WFTimestamp3(int rolloverTimeMs, int ticksPerSecond, String tag) {
        this.rolloverTimeMs = rolloverTimeMs;
        this.ticksPerSecond = ticksPerSecond;
        this.log = new Logger("WFTimestamp3-" + tag);
    }

    public long getCurrentDeviceTimeMs() {
        return currentDeviceTimeMs;
    }

    public long getCurrentDeviceTimePeriodMs() {
        // startSystemTimeMs is set only on the first value, so this span keeps running across
        // later restarts.
        return currentDeviceTimeMs - startSystemTimeMs;
    }

    /**
     * Indicates that the last call to updateTimestamp() could not continue from the previous device time
     * (first value, or too long since the previous one) and restarted from the system time.
     */
    public boolean hasRolloverOverflow() {
        return rolloverOverflow;
    }

    /**
     * @return true if value changed
     */
    public boolean updateTimestamp(int currentDeviceTimeTicks, long currentSystemTimeMs) {
        long deltaSystemTimeMs = currentSystemTimeMs - lastSystemTimeMs;
        long deviceTicks = currentDeviceTimeTicks - lastDeviceTicks;

        // The 16-bit mask absorbs a single counter wrap. With last 65530 and current 4: (4 -
        // 65530) & 0xffff = 10 ticks.
        deviceTicks = deviceTicks & 0xffff; // Mask 16 bits

        // Zero marks "not started", so a system time of exactly 0 would be treated as a first
        // value again.
        boolean firstValue = (startSystemTimeMs == 0);
        // After a gap this long the masked tick delta cannot tell how many wraps occurred, so the
        // timeline restarts.
        boolean tooLongSinceLastValue = deltaSystemTimeMs > rolloverTimeMs;

        if (firstValue || tooLongSinceLastValue) {
            // We cannot rely on previous value - use current system time
            baseTimeMs = currentSystemTimeMs;
            currentDeviceTimeMs = currentSystemTimeMs;
            tickAccumulator = 0;
            // This is overwritten below, so on a restart valueChanged is true unless the current
            // ticks are 0.
            lastDeviceTicks = 0;

            rolloverOverflow = true;
            overflowCount++;

            if (firstValue)
                startSystemTimeMs = currentSystemTimeMs;

            if (tooLongSinceLastValue)
                log.w("updateTimestamp tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
        } else {
            long deltaDeviceTimeMsFromDelta = Math.round(1000.0 * deviceTicks / ticksPerSecond);
            tickAccumulator += deviceTicks;
            // Converting the running tick total avoids rounding drift. At 1024 ticks/s, rounding
            // each single tick to 1 ms would add about 2.4%, while 1024 accumulated ticks give
            // exactly 1000 ms.
            long elapsedDeltaDeviceTimeMs = Math.round(1000.0 * tickAccumulator / ticksPerSecond);
            // The time follows the device clock from the system time captured at the last restart.
            long newDeviceTimeMs = baseTimeMs + elapsedDeltaDeviceTimeMs;
            lastDeviceTimeDeltaMs = newDeviceTimeMs - currentDeviceTimeMs;
            currentDeviceTimeMs = newDeviceTimeMs;

            rolloverOverflow = false;
        }

        boolean valueChanged = (currentDeviceTimeTicks != lastDeviceTicks);
        lastSystemTimeMs = currentSystemTimeMs;
        lastDeviceTicks = currentDeviceTimeTicks;
        return valueChanged;
    }

    /**
     * @return true if value changed
     * @deprecated Use {@link #updateTimestamp(int, long)}.
     */
    @Deprecated
    public boolean updateTimestampMurraySpecialEdition(int currentDeviceTimeTicks, long currentSystemTimeMs) {
        return updateTimestamp(currentDeviceTimeTicks, currentSystemTimeMs);
    }

    /**
     * Older variant which also restarts from the system time when the system time advanced more than
     * the device time.
     *
     * @return true if value changed
     * @deprecated Use {@link #updateTimestamp(int, long)}.
     */
    @Deprecated
    public boolean updateTimestampMurraySpecialEdition_old(int currentDeviceTimeTicks, long currentSystemTimeMs) {
        long deltaSystemTimeMs = currentSystemTimeMs - lastSystemTimeMs;

        int deviceTicks = currentDeviceTimeTicks - lastDeviceTicks;

        deviceTicks = deviceTicks & 0xffff; // Mask 16bit

        long deltaDeviceTimeMsFromDelta = Math.round(1000.0 * deviceTicks / ticksPerSecond);

        boolean tooLongSinceLastValue = deltaSystemTimeMs > rolloverTimeMs;

        // This variant also restarts when system time advanced more than 3 ms beyond the time the
        // device ticks account for.
        boolean deviceTimeSyncError = deltaSystemTimeMs > (deltaDeviceTimeMsFromDelta + 3);

        boolean firstValue = (startSystemTimeMs == 0);

        if (firstValue || tooLongSinceLastValue || deviceTimeSyncError) {
            // We cannot rely on previous value-use current system time as baseline
            tickAccumulator = 0;
            baseTimeMs = currentSystemTimeMs;
            currentDeviceTimeMs = currentSystemTimeMs;
            lastDeviceTicks = 0;

            rolloverOverflow = true;
            overflowCount++;

            if (firstValue)
                startSystemTimeMs = currentSystemTimeMs;
        } else {
            tickAccumulator += deviceTicks;

            long elapsedDeltaDeviceTimeMs = Math.round(1000.0 * tickAccumulator / ticksPerSecond);

            long newDeviceTimeMs = baseTimeMs + elapsedDeltaDeviceTimeMs;
            lastDeviceTimeDeltaMs = newDeviceTimeMs - currentDeviceTimeMs;
            currentDeviceTimeMs = newDeviceTimeMs;

            rolloverOverflow = false;
        }

        boolean valueChanged = (currentDeviceTimeTicks != lastDeviceTicks);
        lastSystemTimeMs = currentSystemTimeMs;
        lastDeviceTicks = currentDeviceTimeTicks;
        return valueChanged;
    }

    public long getLastDeviceTimeDeltaMs() {
        return lastDeviceTimeDeltaMs;
    }

    public int getLastDeviceTimeTicks() {
        return lastDeviceTicks;
    }

    @Override
    public String toString() {
        return "WFTimestamp3 [currentDeviceTimeMs=" + currentDeviceTimeMs + ", overflowCount=" + overflowCount + "]";
    }
}
