/*
 * Turns running-motion packets into per-interval running metrics and, when a speed source is set,
 * into a smoothness score. MAM packets with running activity are rebuilt as TXMAC packets, so both
 * packet kinds reach process_TXMAC_Packet. Under the ML lock, that method diffs each packet
 * against the previous one, builds a RunMotionData, registers capabilities, posts listener
 * callbacks through mCallbackHandler and then calls process_smoothness. The speed source is either
 * a GpsConnector that this class creates, starts and stops, or a provider supplied by the caller,
 * which this class never starts or stops.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.RunMotion;
import com.ralrevio.connector.capabilities.RunSmoothness;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_RunningInfo;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

public class MAM_Helper extends CharacteristicHelper implements RunMotion, RunSmoothness {

    private final static Logger L = new Logger("MAM_Helper");

    /**
     * Largest period in milliseconds allowed between the motion data time and the speed data time;
     * process_smoothness skips the calculation when the period between them is longer.
     */
    private final static long MAX_TIMEDELTA_MS = 10000;

    // Must be locked on ML
    private static class MustLock {
        /**
         * Sum of wrapped motion count deltas since the last reset; RunMotionData reports this
         * running total, not the per-interval delta.
         */
        public int accumMotionCount;
        /**
         * Created on the first packet after a reset. It turns each packet's 1/1024 s event time
         * plus host time into device time and the device-time interval used for the motion rate.
         */
        public WFTimestamp3 deviceTimeAccumulator;
        /**
         * Previous packet that each new packet is diffed against; null means the next packet only
         * seeds the accumulator and produces no data.
         */
        public TXMAC_Packet lastPacket;
        /**
         * Latest motion result returned by getRunMotionData; null until a second packet arrives
         * and again after resetRunMotionData.
         */
        public RunMotion.Data runMotionData;
        /**
         * Latest smoothness result; resetRunMotionData does not clear it, and it is only replaced
         * when a positive smoothness is computed.
         */
        public RunSmoothness.Data smoothnessData;
        public SpeedProvider speedProvider;
        /**
         * True only when speedProvider is a GpsConnector created by enableSmoothness;
         * releaseSpeedProvider relies on this to cast and stop it.
         */
        public boolean speedProviderInternal;
    }

    /**
     * Single lock guarding every MustLock field; each method that reads or writes them
     * synchronizes on it, and nested entry from the same thread is allowed because Java monitors
     * are reentrant.
     */
    private final MustLock ML = new MustLock();

    /**
     * Kept only to start the internal GpsConnector.
     */
    private final Context mContext;

    /**
     * Copy-on-write sets let posted callbacks iterate while other threads add or remove listeners;
     * adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<RunMotion.Listener> mRunMotionListeners = new CopyOnWriteArraySet<>();

    private final CopyOnWriteArraySet<RunSmoothness.Listener> mRunSmoothnessListeners = new CopyOnWriteArraySet<>();

    public MAM_Helper(@NonNull Context context, @NonNull Observer observer) {
        super(observer);
        mContext = context;
    }

    @Override
    public void addListener(@NonNull RunMotion.Listener listener) {
        mRunMotionListeners.add(listener);
    }

    @Override
    public void addListener(@NonNull RunSmoothness.Listener listener) {
        mRunSmoothnessListeners.add(listener);
    }

    /**
     * Stops the speed provider if it is the internal GPS one, then clears the field in every case,
     * so a custom provider is dropped too and isSmoothnessEnables returns false afterwards.
     */
    @Override
    public void disableSmoothness() {
        L.i("disableSmoothness");
        releaseSpeedProvider();
        synchronized (ML) {
            ML.speedProvider = null;
            ML.speedProviderInternal = false;
        }
    }

    /**
     * Returns early when the internal GPS provider already exists, so it is not stopped and
     * restarted; otherwise it passes null, which replaces any custom provider with a new internal
     * one.
     */
    @Override
    public void enableSmoothness() {
        synchronized (ML) {
            if (ML.speedProvider != null && ML.speedProviderInternal == true) {
                L.i("enableSmoothness internal gpsSpeedProvider already setup");
                return;
            }
            enableSmoothness(null);
        }
    }

    /**
     * A null argument selects a new internal GpsConnector. releaseSpeedProvider runs first, so an
     * earlier internal connector is stopped before a new one replaces it.
     */
    @Override
    public void enableSmoothness(@NonNull SpeedProvider speedProvider) {
        L.i("enableSmoothness", (speedProvider != null) ? "custom" : "internal");
        synchronized (ML) {
            releaseSpeedProvider();

            if (speedProvider == null) {
                GpsConnector gpsConnector = new GpsConnector();
                gpsConnector.start(mContext);
                ML.speedProvider = gpsConnector;
                ML.speedProviderInternal = true;
            } else {
                ML.speedProvider = speedProvider;
                ML.speedProviderInternal = false;
            }
        }
    }

    @Override
    public RunMotion.Data getRunMotionData() {
        synchronized (ML) {
            return ML.runMotionData;
        }
    }

    @Override
    public RunSmoothness.Data getRunSmoothnessData() {
        synchronized (ML) {
            return ML.smoothnessData;
        }
    }

    /**
     * True for both internal and custom providers.
     */
    @Override
    public boolean isSmoothnessEnables() {
        synchronized (ML) {
            return ML.speedProvider != null;
        }
    }

    /**
     * Packet types other than MAM and TXMAC are ignored.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
        case MAM_Packet:
            MAM_Packet mamPacket = (MAM_Packet) packet;
            process_MAM_Packet(mamPacket);
            break;
        case TXMAC_Packet:
            TXMAC_Packet txmacPacket = (TXMAC_Packet) packet;
            process_TXMAC_Packet(txmacPacket);
            break;
        default:
            break;
        }
    }

    @Override
    public void removeListener(@NonNull RunMotion.Listener listener) {
        mRunMotionListeners.remove(listener);
    }

    @Override
    public void removeListener(@NonNull RunSmoothness.Listener listener) {
        mRunSmoothnessListeners.remove(listener);
    }

    /**
     * Clearing lastPacket means the next packet only seeds a fresh accumulator, and the motion
     * count total restarts from 0. Listeners are notified on the handler after the lock is
     * released.
     */
    @Override
    public void resetRunMotionData() {
        synchronized (ML) {
            ML.accumMotionCount = 0;
            ML.deviceTimeAccumulator = null;
            ML.lastPacket = null;
            ML.runMotionData = null;
        }

        if (mRunMotionListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunMotion.Listener listener : mRunMotionListeners) {
                    listener.onRunMotionDataReset();
                }
            }
        });
    }

    /**
     * Callbacks run on mCallbackHandler rather than on the calling thread; nothing is posted when
     * no listener is registered. The data object is immutable, so sharing it with the posted task
     * is fine.
     */
    private void notifyRunMotionData(final RunMotion.Data data) {
        if (mRunMotionListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunMotion.Listener listener : mRunMotionListeners) {
                    listener.onRunMotionData(data);
                }
            }
        });
    }

    private void notifyRunSmoothnessData(final RunSmoothness.Data data) {
        if (mRunSmoothnessListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunSmoothness.Listener listener : mRunSmoothnessListeners) {
                    listener.onRunSmoothnessData(data);
                }
            }
        });
    }

    private void process_MAM_Packet(MAM_Packet packet) {
        ActivityType activityType = packet.getActivityType();
        switch (activityType) {
        case RUNNING:
            process_MAM_Packet_Running(packet);
            break;
        default:
            break;
        }
    }

    /**
     * Packets without a motion count or accumulated jerk are logged and dropped. The three
     * accumulated squared jerk values become the TXMAC ma_x, ma_y and ma_z fields, so MAM data
     * takes the same delta path as TXMAC data.
     */
    private void process_MAM_Packet_Running(MAM_Packet packet) {
        if (!packet.hasMotionCountInfo()) {
            L.e("process_MAM_Packet_Running no motion count info");
            return;
        }

        MAM_RunningInfo info = (MAM_RunningInfo) packet.getActivityInfo();
        if (!info.hasAccumJerk()) {
            L.e("process_MAM_Packet_Running no jerk info");
            return;
        }

        long timeMs = packet.getTimeMs();
        int ma_x = info.getAccumSquaredJerkX();
        int ma_y = info.getAccumSquaredJerkY();
        int ma_z = info.getAccumSquaredJerkZ();

        int motionCount = packet.getMotionCount();
        int motionCountTime1024 = packet.getLastMotionEventTime_1024s();

        // Ground contact time and vertical oscillation stay null when the packet lacks them; the
        // TXMAC path then skips those averages.
        Integer gct = null;
        if (info.hasAccumGroundContactTimeMs()) {
            gct = info.getAccumGroundContactTimeMs();
        }

        Integer verticalOsc = null;
        if (info.hasAccumVerticalOscillation()) {
            verticalOsc = info.getAccumVerticalOscillationMm();
        }

        // No tap count comes from MAM running info, so it is always passed as null.
        Integer tapCount = null;

        TXMAC_Packet tmacPacket = new TXMAC_Packet(timeMs, ma_x, ma_y, ma_z, motionCount, motionCountTime1024, gct, tapCount, verticalOsc);

        process_TXMAC_Packet(tmacPacket);
    }

    /**
     * Called from process_TXMAC_Packet while ML is already held. It needs motion data, a speed
     * provider, speed data and a period of at most 10000 ms between them. For example, motion at
     * 20000 ms and speed at 32000 ms give 12000 ms, so nothing is computed. Only a positive result
     * is stored and sent to listeners.
     */
    private void process_smoothness() {
        synchronized (ML) {
            if (ML.runMotionData == null) {
                L.w("process_smoothness cannot calculate smoothness, no runMotionData");
                return;
            }

            if (ML.speedProvider == null) {
                return;
            }

            final SpeedProvider.Data speedData = ML.speedProvider.getSpeedData();
            if (speedData == null) {
                L.w("process_smoothness cannot calculate smoothness, no speedData");
                return;
            }

            final long runMotionDataTime = ML.runMotionData.getTimeMs();
            final long speedDataTime = speedData.getTimeMs();

            final TimePeriod delta = TimePeriod.betweenMilliseconds(runMotionDataTime, speedDataTime);
            if (delta.asMilliseconds() > MAX_TIMEDELTA_MS) {
                L.w("process_smoothness cannot calculate smoothness, runMotionData & speedData are too far apart. run=", runMotionDataTime, "speedData=", speedDataTime,
                        "delta=", delta);
                return;
            }

            double runSmoothnessPercent = RunSmoothnessCalculator.calculateSmoothness(ML.runMotionData.getMotionPowerX(), ML.runMotionData.getMotionPowerY(),
                    ML.runMotionData.getMotionPowerZ(), speedData.getSpeed().asMetersPerSecond());

            if (runSmoothnessPercent > 0) {
                ML.smoothnessData = new RunSmoothnessData(runMotionDataTime, runSmoothnessPercent, RunSmoothnessCalculator.colorForSmoothness(runSmoothnessPercent),
                        ML.runMotionData);

                notifyRunSmoothnessData(ML.smoothnessData);
            }
        }
    }

    /**
     * The first packet after a reset creates the accumulator and is stored without any output.
     * Each later packet yields one RunMotionData covering the interval since the previous packet.
     */
    private void process_TXMAC_Packet(@NonNull TXMAC_Packet packet) {
        synchronized (ML) {
            long timeMs = packet.getTimeMs();

            if (ML.lastPacket == null) {
                ML.deviceTimeAccumulator = new WFTimestamp3(64000, 1024, "MAM_Helper");
                ML.deviceTimeAccumulator.updateTimestamp(packet.getMotionCountTime1024(), timeMs);
            } else {
                ML.deviceTimeAccumulator.updateTimestamp(packet.getMotionCountTime1024(), timeMs);

                TimeInstant deviceTime = TimeInstant.fromMs(ML.deviceTimeAccumulator.getCurrentDeviceTimeMs());

                // The motion count is an 8-bit rolling counter. For example, previous 250 and
                // current 4 give (4 - 250) & 0xFF = 10 motions.
                int motionCountDelta = UINT8_WRAPPED_SUBTRACT(packet.getMotionCount(), ML.lastPacket.getMotionCount());

                // Accumulated jerk values are 24-bit rolling counters, so their deltas wrap modulo
                // 16777216.
                int movePowerXDelta = UINT24_WRAPPED_SUBTRACT(packet.getMa_x(), ML.lastPacket.getMa_x());
                int movePowerYDelta = UINT24_WRAPPED_SUBTRACT(packet.getMa_y(), ML.lastPacket.getMa_y());
                int movePowerZDelta = UINT24_WRAPPED_SUBTRACT(packet.getMa_z(), ML.lastPacket.getMa_z());

                ML.accumMotionCount += motionCountDelta;

                Rate motionRate;
                // Example: 3 motions over 1000 ms give 60000 * 3 / 1000 = 180 motions per minute.
                // A zero or negative interval gives Rate.ZERO instead of dividing by it.
                double motionTimeDeltaMs = ML.deviceTimeAccumulator.getLastDeviceTimeDeltaMs();
                if (motionTimeDeltaMs > 0) {
                    double motionsPerMin = 60000 * motionCountDelta / motionTimeDeltaMs;
                    motionRate = Rate.fromEventsPerMinute(motionsPerMin);
                } else {
                    motionRate = Rate.ZERO;
                }

                // -1 marks an interval with no new motions, which avoids dividing by zero.
                double motionPowerX = -1;
                double motionPowerY = -1;
                double motionPowerZ = -1;

                if (motionCountDelta > 0) {
                    motionPowerX = (double) movePowerXDelta / motionCountDelta;
                    motionPowerY = (double) movePowerYDelta / motionCountDelta;
                    motionPowerZ = (double) movePowerZDelta / motionCountDelta;
                }

                TimePeriod avgGroundContactTime = null;
                // Needs motions in the interval and the field in both packets. Example: previous
                // 65000 ms, current 400 ms and 2 motions give (400 - 65000) & 0xFFFF = 936, and
                // 936 / 2 = 468 ms per motion. The cast to long truncates fractions.
                if (motionCountDelta > 0 && packet.hasGct() && ML.lastPacket.hasGct()) {
                    int gctDeltaMs = UINT16_WRAPPED_SUBTRACT(packet.getGctMs(), ML.lastPacket.getGctMs());

                    double avgGct = (double) gctDeltaMs / motionCountDelta;

                    avgGroundContactTime = TimePeriod.fromMilliseconds((long) avgGct);
                }

                Distance avgVerticalOscillation = null;
                // Same wrapped 16-bit delta per motion as ground contact time, but the millimetre
                // average keeps its fraction.
                if (motionCountDelta > 0 && packet.hasVerticalOsc() && ML.lastPacket.hasVerticalOsc()) {
                    int vertOscDeltaMm = UINT16_WRAPPED_SUBTRACT(packet.getVerticalOsc(), ML.lastPacket.getVerticalOsc());

                    double vertOscAvg_mm = (double) vertOscDeltaMm / motionCountDelta;

                    avgVerticalOscillation = Distance.fromMillimeters(vertOscAvg_mm);
                }

                // The ground contact and vertical oscillation values passed here are null when the
                // interval had no motions or either packet lacked the field.
                ML.runMotionData = new RunMotionData(timeMs, deviceTime, ML.accumMotionCount, motionRate, motionPowerX, motionPowerY,
                        motionPowerZ, avgGroundContactTime, avgVerticalOscillation);

                // Both capabilities are registered on every computed interval, even when no speed
                // provider is set.
                registerCapability(Capability.CapabilityType.RunMotion);
                registerCapability(Capability.CapabilityType.RunSmoothness);

                notifyRunMotionData(ML.runMotionData);

                // Runs after listeners get the motion data, so smoothness always uses the
                // runMotionData just built.
                process_smoothness();
            }

            // Stored for the first packet as well, so the next packet has a base to diff against.
            ML.lastPacket = packet;
        }
    }

    /**
     * A custom provider is left untouched, and its reference stays in ML until it is overwritten
     * or disableSmoothness clears it.
     */
    private void releaseSpeedProvider() {
        synchronized (ML) {
            // Only release internally created gpsSpeedProvider
            if (ML.speedProvider != null && ML.speedProviderInternal == true) {
                GpsConnector gpsConnector = (GpsConnector) ML.speedProvider;
                gpsConnector.stop();
                ML.speedProvider = null;
                ML.speedProviderInternal = false;
            }
        }
    }

    /**
     * Clearing listeners also stops the internal GPS connector, which otherwise keeps running
     * after all callbacks are removed.
     */
    @Override
    protected void clearListeners() {
        mRunMotionListeners.clear();
        mRunSmoothnessListeners.clear();
        releaseSpeedProvider();
    }

    /**
     * Masking to 16 bits gives the forward difference modulo 65536; it is correct only if the
     * counter advanced by less than one full wrap between packets.
     */
    private static int UINT16_WRAPPED_SUBTRACT(int a, int b) {
        return (a - b) & 0xFFFF;
    }

    private static int UINT24_WRAPPED_SUBTRACT(int a, int b) {
        return (a - b) & 0xFFFFFF;
    }

    private static int UINT8_WRAPPED_SUBTRACT(int a, int b) {
        return (a - b) & 0xFF;
    }

    /**
     * Immutable snapshot of one interval. The first constructor argument, handed to
     * CapabilityData, receives the packet's host timeMs.
     */
    private static class RunMotionData extends CapabilityData implements RunMotion.Data {

        @NonNull
        private final TimePeriod mAvgGroundContactTime;

        @NonNull
        private final Distance mAvgVerticalOscillation;

        @NonNull
        private final TimeInstant mMotionDeviceTime;

        /**
         * Total motions since the last reset, not the count for this interval.
         */
        private final long mMotionCount;

        /**
         * Average accumulated squared jerk per motion in this interval, or -1 when the interval
         * had no motions.
         */
        private final double mMotionPowerX;

        private final double mMotionPowerY;

        private final double mMotionPowerZ;

        /**
         * Filled from the computed motion rate in motions per minute.
         */
        @NonNull
        private final Rate mStepRate;

        public RunMotionData(long intervalMs, @NonNull TimeInstant motionDeviceTime, long motionCount, @NonNull Rate stepRate, double motionPowerX, double motionPowerY,
                double motionPowerZ, @NonNull TimePeriod avgGroundContactTime, @NonNull Distance avgVerticalOscillation) {
            super(intervalMs);
            mMotionDeviceTime = motionDeviceTime;
            mMotionCount = motionCount;
            mStepRate = stepRate;
            mMotionPowerX = motionPowerX;
            mMotionPowerY = motionPowerY;
            mMotionPowerZ = motionPowerZ;
            mAvgGroundContactTime = avgGroundContactTime;
            mAvgVerticalOscillation = avgVerticalOscillation;
        }

        @Override
        @NonNull
        public TimePeriod getAvgGroundContactTime() {
            return mAvgGroundContactTime;
        }

        @Override
        @NonNull
        public Distance getAvgVerticalOscillation() {
            return mAvgVerticalOscillation;
        }

        @Override
        public long getMotionCount() {
            return mMotionCount;
        }

        @Override
        @NonNull
        public TimeInstant getMotionDeviceTime() {
            return mMotionDeviceTime;
        }

        @Override
        public double getMotionPowerX() {
            return mMotionPowerX;
        }

        @Override
        public double getMotionPowerY() {
            return mMotionPowerY;
        }

        @Override
        public double getMotionPowerZ() {
            return mMotionPowerZ;
        }

        @Override
        @NonNull
        public Rate getStepRate() {
            return mStepRate;
        }

        @Override
        public String toString() {
            return "RunMotionData [gct=" + mAvgGroundContactTime + " vertOcs=" + mAvgVerticalOscillation + " devTime=" + mMotionDeviceTime + " motionCount="
                    + mMotionCount + " x=" + mMotionPowerX + " y=" + mMotionPowerY + " z=" + mMotionPowerZ + " " + "stepRate=" + mStepRate + "]";
        }
    };

    /**
     * Links a smoothness score to the RunMotionData it was computed from, together with the colour
     * chosen by RunSmoothnessCalculator.colorForSmoothness.
     */
    private static class RunSmoothnessData extends CapabilityData implements RunSmoothness.Data {

        private final double smoothness;

        private final int color;

        @NonNull
        private final RunMotion.Data runMotionData;

        public RunSmoothnessData(long timeMs, double smoothness, int color, @NonNull RunMotion.Data runMotionData) {
            super(timeMs);
            this.smoothness = smoothness;
            this.color = color;
            this.runMotionData = runMotionData;
        }

        @Override
        public double getSmoothness() {
            return smoothness;
        }

        @Override
        public int getColor() {
            return color;
        }

        @Override
        @NonNull
        public RunMotion.Data getRunMotionData() {
            return runMotionData;
        }

        /**
         * Leaves out the linked run motion data and shows only the score and colour.
         */
        @Override
        public String toString() {
            return "RunSmoothnessData [smoothness=" + smoothness + ", color=" + color + "]";
        }
    };
}
