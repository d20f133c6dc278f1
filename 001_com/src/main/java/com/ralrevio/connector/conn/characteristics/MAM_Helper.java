/*
 * Turns sensor motion packets into run motion data and, when a speed source is set, run smoothness
 * data, and hands both to registered listeners. Running MAM packets that carry jerk info are
 * converted into TXMAC packets, so both packet types share processTxmacPacket. That method
 * differences wrapping counters against the previous packet to get step rate, per-step motion
 * power, ground contact time and vertical oscillation. All motion and speed-provider state sits in
 * one MotionState object, and every access to it happens inside synchronized(state). Listener
 * callbacks are posted to mCallbackHandler instead of being called directly. Smoothness uses
 * either an internal GpsConnector this class starts and stops, or a caller-supplied SpeedProvider.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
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

    private final static Logger log = new Logger("MAM_Helper");

    private final Context context;

    /**
     * Copy-on-write sets let a posted callback loop over listeners while other threads add or
     * remove them, and the same listener added twice is stored once.
     */
    private final CopyOnWriteArraySet<RunMotion.Listener> motionListeners = new CopyOnWriteArraySet<RunMotion.Listener>();

    private final CopyOnWriteArraySet<RunSmoothness.Listener> smoothnessListeners = new CopyOnWriteArraySet<RunSmoothness.Listener>();

    private final MotionState state = new MotionState();

    /**
     * The object is also the monitor that guards its own fields, so any new field must be read and
     * written only under synchronized(state).
     */
    private final class MotionState {

        /* ALL MEMBER NEED TO BE GUARDED BY state LOCK */

        WFTimestamp3 timestamp;
        /**
         * Base for the next counter deltas; null means the next packet only seeds the timestamp
         * and yields no data.
         */
        TXMAC_Packet lastPacket;
        /**
         * Running total of step deltas since the last resetRunMotionData.
         */
        int motionCount;

        RunMotion.Data motionData;

        RunSmoothness.Data smoothnessData;

        /**
         * True only when speedProvider is a GpsConnector started here, which
         * stopInternalSpeedProvider relies on for its cast.
         */
        protected boolean usingInternalGps;
        protected SpeedProvider speedProvider;
    }

    public MAM_Helper(Context context, CharacteristicHelper.Observer observer) {
        super(observer);
        this.context = context;
    }

    @Override
    protected void clearListeners() {
        motionListeners.clear();
        smoothnessListeners.clear();
        // Clearing listeners also stops an internal GPS connector and drops its reference, so a
        // later enableSmoothness() starts a new one. A custom provider is left in place.
        synchronized (state) {
            // The monitor is reentrant, so the nested synchronized in stopInternalSpeedProvider
            // does not block here.
            stopInternalSpeedProvider();
            if (state.usingInternalGps) {
                state.speedProvider = null;
                state.usingInternalGps = false;
            }
        }
    }

    @Override
    public void addListener(RunMotion.Listener listener) {
        motionListeners.add(listener);
    }

    @Override
    public void removeListener(RunMotion.Listener listener) {
        motionListeners.remove(listener);
    }

    @Override
    public void addListener(RunSmoothness.Listener listener) {
        smoothnessListeners.add(listener);
    }

    @Override
    public void removeListener(RunSmoothness.Listener listener) {
        smoothnessListeners.remove(listener);
    }

    @Override
    public void disableSmoothness() {
        log.i("disableSmoothness");
        // The internal connector is stopped before its reference is dropped, so it is not left
        // running unreachable.
        stopInternalSpeedProvider();
        synchronized (state) {
            state.speedProvider = null;
            state.usingInternalGps = false;
        }
    }

    @Override
    public boolean isSmoothnessEnables() {
        synchronized (state) {
            return state.speedProvider != null;
        }
    }

    @Override
    public void enableSmoothness() {
        synchronized (state) {
            // Switches to the internal GPS when no provider is set or a custom one is in use; an
            // internal connector that is already running is kept as is.
            if (state.speedProvider == null || !state.usingInternalGps) {
                enableSmoothness(null);
            } else {
                log.i("enableSmoothness internal gpsSpeedProvider already setup");
            }
        }
    }

    @Override
    public void enableSmoothness(SpeedProvider speedProvider) {
        log.i("enableSmoothness", speedProvider != null ? "custom" : "internal");

        synchronized (state) {
            // Any earlier internal connector is stopped first, so replacing it with either kind of
            // provider leaves only one running.
            stopInternalSpeedProvider();
            if (speedProvider == null) {
                GpsConnector gpsConnector = new GpsConnector();
                gpsConnector.start(context);
                state.speedProvider = gpsConnector;
                state.usingInternalGps = true;
            } else {
                state.speedProvider = speedProvider;
                state.usingInternalGps = false;
            }
        }
    }

    @Override
    public RunMotion.Data getRunMotionData() {
        synchronized (state) {
            return state.motionData;
        }
    }

    @Override
    public RunSmoothness.Data getRunSmoothnessData() {
        synchronized (state) {
            return state.smoothnessData;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        // Packet types other than these two are ignored.
        switch (packet.getType()) {
            case MAM_Packet:
                processMamPacket((MAM_Packet) packet);
                break;
            case TXMAC_Packet:
                processTxmacPacket((TXMAC_Packet) packet);
                break;
        }
    }

    @Override
    public void resetRunMotionData() {
        synchronized (state) {
            state.motionCount = 0;
            state.timestamp = null;
            // Clearing lastPacket makes the next packet reseed a new timestamp tracker instead of
            // differencing against counters from before the reset.
            state.lastPacket = null;
            state.motionData = null;
        }

        if (motionListeners.isEmpty())
            return;

        // Listeners run later on the handler, outside the state lock.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunMotion.Listener listener : motionListeners) {
                    listener.onRunMotionDataReset();
                }
            }
        });
    }

    private void notifyRunMotionData(final RunMotion.Data data) {
        log.d("notifyRunMotionData", data);
        if (motionListeners.isEmpty())
            return;

        // The data object passed in is the one delivered, even if state.motionData is replaced
        // before the Runnable runs.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunMotion.Listener listener : motionListeners) {
                    listener.onRunMotionData(data);
                }
            }
        });
    }

    private void notifyRunSmoothnessData(final RunSmoothness.Data data) {
        log.d("notifyRunSmoothnessData", data);
        if (smoothnessListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunSmoothness.Listener listener : smoothnessListeners) {
                    listener.onRunSmoothnessData(data);
                }
            }
        });
    }

    /**
     * Converts the motion data of a running MAM packet into a TXMAC packet.
     */
    private void processMamPacket(final MAM_Packet packet) {
        // Non-running activities, or packets missing the motion count or jerk info, are dropped
        // without touching state.
        if (packet.getActivityType() != ActivityType.RUNNING) {
            return;
        }

        if (!packet.hasMotionCountInfo()) {
            log.e("process_MAM_Packet no motion count info");
            return;
        }

        final MAM_RunningInfo runningInfo = (MAM_RunningInfo) packet.getActivityInfo();

        if (!runningInfo.hasAccumJerk()) {
            log.e("process_MAM_Packet no jerk info");
            return;
        }

        final long t_ms = packet.getReceptionTimeMsSinceRef();

        final int JX = runningInfo.getAccumSquaredJerkX();
        final int JY = runningInfo.getAccumSquaredJerkY();
        final int JZ = runningInfo.getAccumSquaredJerkZ();
        final int motionCount = packet.getMotionCount();
        final int motionCountTime_1024 = packet.getLastMotionEventTime_1024s();
        // Absent ground contact time or vertical oscillation is passed on as null.
        final Integer gctMs = runningInfo.hasAccumGroundContactTimeMs() ? runningInfo.getAccumGroundContactTimeMs() : null;
        final Integer osc_mm = runningInfo.hasAccumVerticalOscillation() ? runningInfo.getAccumVerticalOscillationMm() : null;

        processTxmacPacket(
                new TXMAC_Packet(t_ms, JX, JY, JZ, motionCount, motionCountTime_1024,
                                 gctMs, null, osc_mm));
    }

    private void processSmoothness() {
        double smoothness;

        synchronized (state) {
            // Smoothness needs current motion data, a speed provider that returns data, and those
            // two samples no more than 10000 ms apart.
            if (state.motionData == null) {
                log.w("process_smoothness cannot calculate smoothness, no runMotionData");
                return;
            }

            if (state.speedProvider == null) {
                return;
            }

            final SpeedProvider.Data speedData = state.speedProvider.getSpeedData();

            if (speedData == null) {
                log.w("process_smoothness cannot calculate smoothness, no speedData");
                return;
            }

            final TimePeriod delta = TimePeriod.between(state.motionData.getTime(), speedData.getTime());

            if (delta.asMilliseconds() > 10000) {
                log.w("process_smoothness cannot calculate smoothness, runMotionData & " +
                                "speedData are too far apart. run=", state.motionData.getTime(), "speedData=",
                        speedData.getTime(), "delta=", delta);
                return;
            }

            final double Jx = state.motionData.getMotionPowerX();
            final double Jy = state.motionData.getMotionPowerY();
            final double Jz = state.motionData.getMotionPowerZ();
            final double vel = speedData.getSpeed().asMetersPerSecond();

            smoothness = RunSmoothnessCalculator.calculateSmoothness(Jx, Jy, Jz, vel);

            // Only a positive result is stored and published; otherwise the previous
            // smoothnessData stays in place.
            if (smoothness > 0) {
                state.smoothnessData = new RunSmoothness.Data(
                        state.motionData.getTime(),
                        smoothness,
                        RunSmoothnessCalculator.colorForSmoothness(smoothness),
                        state.motionData);
                notifyRunSmoothnessData(state.smoothnessData);
            }
        }
    }

    private void processTxmacPacket(final TXMAC_Packet packet) {
        synchronized (state) {
            final long packetReceptionTimeMs = packet.getReceptionTimeMsSinceRef();

            // The first packet after construction or reset only creates the timestamp tracker and
            // is kept in lastPacket; data starts with the second packet.
            if (state.lastPacket == null) {
                state.timestamp = new WFTimestamp3(64000, 1024, "TXMAC_Helper");
                state.timestamp.updateTimestampMurraySpecialEdition(packet.getMotionCountTime1024(), packetReceptionTimeMs);
            } else {
                state.timestamp.updateTimestampMurraySpecialEdition(packet.getMotionCountTime1024(), packetReceptionTimeMs);
                final TimeInstant currentDeviceTime = TimeInstant.fromMillisecondsSinceRef(state.timestamp.getCurrentDeviceTimeMs());

                // Each counter is differenced at its own bit width so wraparound is handled. For
                // example, an 8-bit count going from 250 to 4 gives (4 - 250) & 0xff = 10 steps.
                final int dMotionCount = counterDelta8(packet.getMotionCount(), state.lastPacket.getMotionCount());

                final int dXi = counterDelta24(packet.getMa_x(), state.lastPacket.getMa_x());
                final int dYi = counterDelta24(packet.getMa_y(), state.lastPacket.getMa_y());
                final int dZi = counterDelta24(packet.getMa_z(), state.lastPacket.getMa_z());

                state.motionCount += dMotionCount;

                Rate runRate;

                final double lastTimeDeltaMs = state.timestamp.getLastDeviceTimeDeltaMs();
                if (lastTimeDeltaMs > 0) {
                    // Steps per minute over the last device-time gap. For example, 3 steps over
                    // 1000 ms gives 60000 * 3 / 1000 = 180. A zero or negative gap reports
                    // Rate.ZERO.
                    double rate_step_per_min = 60000.0 * dMotionCount / lastTimeDeltaMs;
                    runRate = Rate.fromEventsPerMinute(rate_step_per_min);

                } else {
                    runRate = Rate.ZERO;
                }

                // -1 is reported when no step occurred in the interval, which also avoids a
                // division by zero.
                double powerX = -1, powerY = -1, powerZ = -1;

                if (dMotionCount > 0) {
                    powerX = (double) dXi / dMotionCount;
                    powerY = (double) dYi / dMotionCount;
                    powerZ = (double) dZi / dMotionCount;
                }

                TimePeriod gct = null;

                // Average contact time per step, computed only when both packets carry it. For
                // example, a 16-bit delta of 600 ms over 2 steps gives 300 ms, and the cast
                // truncates any fraction.
                if (dMotionCount > 0 && packet.hasGct() && state.lastPacket.hasGct()) {
                    final int dGctMs = counterDelta16(packet.getGctMs(), state.lastPacket.getGctMs());
                    final long gctMs = (long) ((double) dGctMs / (double) dMotionCount);
                    gct = TimePeriod.fromMilliseconds(gctMs);
                }

                Distance osc = null;

                if (dMotionCount > 0 && packet.hasVerticalOsc() && state.lastPacket.hasVerticalOsc()) {
                    final int dOscMm = counterDelta16(packet.getVerticalOsc(), state.lastPacket.getVerticalOsc());
                    final double oscMm = (double) dOscMm / (double) dMotionCount;
                    osc = Distance.fromMillimeters(oscMm);
                }

                final TimeInstant timeAtReceptionTime =
                        TimeInstant.fromMillisecondsSinceRef(packetReceptionTimeMs);

                // Pairs the host reception time with the device time tracked by the timestamp.
                state.motionData = new RunMotion.Data(timeAtReceptionTime, currentDeviceTime,
                                              state.motionCount, runRate,
                                              powerX, powerY, powerZ,
                                              gct, osc);

                // Capabilities are registered on every packet that produces data, not only the
                // first.
                registerCapability(Capability.CapabilityType.RunMotion);
                registerCapability(Capability.CapabilityType.RunSmoothness);
                notifyRunMotionData(state.motionData);
                // Runs while still holding the lock, so smoothness is computed from the motionData
                // just built.
                processSmoothness();
            }

            // Updated for every packet, including the seeding one, so each delta spans exactly two
            // consecutive packets.
            state.lastPacket = packet;
        }
    }

    /**
     * Subtracting and then masking gives the modular difference, from 0 to 2^24 - 1. A counter
     * that goes backward without wrapping comes out as a large positive value.
     */
    private static int counterDelta24(final int counterA, final int counterB) {
        return (counterA - counterB) & 0xffffff;
    }

    private static int counterDelta16(final int counterA, final int counterB) {
        return (counterA - counterB) & 0xffff;
    }

    private static int counterDelta8(final int counterA, final int counterB) {
        return (counterA - counterB) & 0xff;
    }

    private void stopInternalSpeedProvider() {
        synchronized (state) {
            if (state.speedProvider != null && state.usingInternalGps) {
                // The cast holds because usingInternalGps is set to true only where speedProvider
                // is assigned a new GpsConnector.
                GpsConnector gpsConnector = (GpsConnector) state.speedProvider;
                gpsConnector.stop();
            }
        }
    }

}
