/*
 * Turns crank and wheel revolution packets into speed and cumulative-revolution samples for
 * registered listeners. processPacket takes mustLock and routes each packet to a crank or wheel
 * processor. Both processors share RevsProcessor.add, which keeps rollover-aware accumulators for
 * the revolution count and for the device tick clock. Each accepted sample becomes a data object
 * in the subclass onData, is kept as the latest value, and is pushed to listeners on the calling
 * thread while the lock is still held. When the device time repeats past the auto-zero period, the
 * last sample is re-sent with its flags set and onAutoZeroDetected runs.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;
import com.ralrevio.connector.util.CodedTimeAccumulator;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Processes crank and wheel revs packets, creates crank/wheel rev data and notifies the registered listeners.
 *
 * Internal state is guarded by {@link #mustLock}.
 */
public abstract class CrankWheelRevsHelper extends CharacteristicHelper implements CrankRevs, WheelRevs {

    @NonNull
    private static final Logger L = new Logger("CrankWheelRevsHelper");

    /**
     * Exclusive upper bound on accepted crank rpm; a computed rate at or above it is treated as a
     * spike and dropped.
     */
    private static final double MAX_CRANK_RPM = 255;

    /**
     * Same exclusive bound, applied to wheel samples.
     */
    private static final double MAX_WHEEL_RPM = 3000;

    /**
     * Copy-on-write sets let the notify loops iterate a snapshot, so a listener may add or remove
     * itself during a callback; adding the same listener twice keeps one entry.
     */
    @NonNull
    private final CopyOnWriteArraySet<CrankRevs.Listener> crankRevsListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final CopyOnWriteArraySet<WheelRevs.Listener> wheelRevsListeners = new CopyOnWriteArraySet<>();

    /**
     * Any method which accesses these variables requires this lock.
     */
    private class MustLock {

        /**
         * Each processor owns its accumulators and its latest data, and these are only touched
         * inside synchronized (mustLock).
         */
        @NonNull
        final CrankRevsProcessor crankRevsProcessor = new CrankRevsProcessor();

        @NonNull
        final WheelRevsProcessor wheelRevsProcessor = new WheelRevsProcessor();
    }

    /** Locked resources which must be accessed synchronously with caller of {@link #processPacket(Packet)} */
    @NonNull
    private final MustLock mustLock = new MustLock();

    //

    private abstract class RevsProcessor {

        /**
         * Per-side logger; its tag is also handed to the tick accumulator.
         */
        @NonNull
        final Logger L;

        final double cfgMaxRpm;

        /**
         * Both accumulators stay null until the first packet arrives; hasCrankRevs and
         * hasWheelRevs report exactly that null check.
         */
        CodedValueAccumulator revsAccumulator;

        CodedTimeAccumulator deviceTimeAccumulator;

        /**
         * Not final, so the auto-zero setters can replace it under the lock; the new value is
         * first used by the next packet whose device time has not moved.
         */
        @NonNull
        TimePeriod autoZeroPeriod;

        RevsProcessor(@NonNull TimePeriod autoZeroPeriod, double cfgMaxRpm, String logTag) {
            this.autoZeroPeriod = autoZeroPeriod;
            this.cfgMaxRpm = cfgMaxRpm;
            this.L = new Logger("CrankWheelRevsHelper-" + logTag);
        }

        /**
         * revs and ticks are expected within the ranges of the given rollover masks, and
         * cfgTicksPerSec must be the device tick rate, since every duration here is derived from
         * it.
         */
        void add(long timeMs, long revs, long cfgRevsRollover, int ticks, int cfgTickRollover,
                int cfgTicksPerSec) {

            // The first packet only seeds the accumulators. With no previous reading there is no
            // delta, so it reports zero speed and zero accumulated revs.
            if (deviceTimeAccumulator == null || revsAccumulator == null) {
                // First packet
                revsAccumulator = new CodedValueAccumulator(revs, timeMs, cfgRevsRollover);
                // This is integer division, so the rollover is rounded down to whole seconds: a
                // 0xFFFF mask at 1024 ticks per second gives 63 s, which becomes 63000 ms.
                int cfgTicksRolloverSecs = cfgTickRollover / cfgTicksPerSec;
                int cfgTickRolloverMS = 1000 * cfgTicksRolloverSecs;
                deviceTimeAccumulator = new CodedTimeAccumulator(cfgTickRolloverMS, cfgTicksPerSec, L.getTag());
                deviceTimeAccumulator.add(ticks, timeMs);
                onData(timeMs, revs, AngularSpeed.ZERO, 0, 0);
                return;
            }

            // If the device time hasn't changed, check whether the auto zero period has elapsed
            final int previousDeviceTimeTicks = deviceTimeAccumulator.getDeviceTimeTicks();

            // An unchanged tick value means no new revolution event. The previous sample is reused
            // rather than computing a rate over a zero time delta.
            if (previousDeviceTimeTicks == ticks) {
                // This is measured from the host time of the last revs change, so a stalled crank
                // or wheel is caught even while packets keep arriving.
                long mSecsSinceChange = timeMs - revsAccumulator.getLastChangeTimeMs();
                long autoZeroTimeMs = autoZeroPeriod.asMs();
                if (mSecsSinceChange >= autoZeroTimeMs) {
                    L.v("add time-based auto-zero detected");
                    // Once past the period, the copy is flagged with new revs and a new period,
                    // and the subclass hook fires; before that, the copy is re-sent with both
                    // flags false.
                    mockNewSample(timeMs, true, true);
                    onAutoZeroDetected();
                } else {
                    mockNewSample(timeMs, false, false);
                }
                return;
            }

            // Masking keeps the deltas correct across rollover: with the 16-bit crank mask, a
            // count going from 65530 to 4 gives (4 - 65530) & 0xFFFF = 10 revs. Both deltas are
            // taken before deviceTimeAccumulator.add is called for this packet.
            long deltaRevs = (revs - revsAccumulator.getLastValue()) & cfgRevsRollover;
            int deltaTicks = (ticks - deviceTimeAccumulator.getDeviceTimeTicks()) & cfgTickRollover;
            // Example: 2 revs over 2048 ticks at 1024 ticks per second is 2.0 s, which gives 1.0
            // rev/s or 60 rpm, under the crank limit of 255.
            double deltaTimeSecs = (1.0 * deltaTicks) / cfgTicksPerSec;
            double deltaRevsPerSec = deltaRevs / deltaTimeSecs;
            double deltaRevsPerMin = deltaRevsPerSec * 60;

            // The tick accumulator receives every packet that reaches this point, including those
            // rejected just below for their rpm.
            boolean OK = deviceTimeAccumulator.add(ticks, timeMs);

            // A sample is accepted only when the tick accumulator reports success and the rate is
            // strictly below cfgMaxRpm.
            if (OK && deltaRevsPerMin < cfgMaxRpm) { // Validate rpm

                // The accumulator holds the difference between the coded values and ignores periodic rollover
                revsAccumulator.registerValue(revs, timeMs);

                // The correction changes only the reported speed; the accumulated revs and period
                // stay as measured.
                double correctedRevsPerMin = correctRevsPerMin(deltaRevsPerMin);

                AngularSpeed angularSpeed = AngularSpeed.fromRpm(correctedRevsPerMin);

                long accumulatedRevs = revsAccumulator.getAccumulatedValue();

                // The device-time delta is passed on, and onData adds it to the previous sample's
                // accumulation period.
                long accumulatedDeviceTimeMs = deviceTimeAccumulator.getDeltaDeviceTimeMs();

                onData(timeMs, revs, angularSpeed, accumulatedRevs, accumulatedDeviceTimeMs);

            } else {
                // Spike, discard and reset
                L.w("add spike rpm=", deltaRevsPerMin, "deltaRevs=", deltaRevs, "deltaTimeSec=", deltaTimeSecs,
                        "resetting");
                // A rejected sample notifies nobody; the revs accumulator takes this reading
                // through adjust instead of registerValue.
                revsAccumulator.adjust(revs, timeMs);
            }
        }

        /**
         * A device time notification with device time field matching that of the previous notification has arrived.
         */
        abstract void mockNewSample(long timeMs, boolean newRevs, boolean newTicksPeriod);

        /**
         * deltaPeriodMs is the device-time span for this sample, and implementations keep a
         * running total of it.
         */
        abstract void onData(long timeMs, long revs, @NonNull AngularSpeed angularSpeed, long accumulatedRevs,
                long deltaPeriodMs);
        
        // Hook for product specific rpm corrections
        double correctRevsPerMin(double revsPerMin) {
            return revsPerMin;
        }

        long getAccumCrankRevsPeriodMs() {
            return deviceTimeAccumulator != null ? deviceTimeAccumulator.getAccumDeviceTimeMs() : 0;
        }
    }

    /**
     * Crank side: 16-bit revolution and tick masks, the CrankRevs.AUTO_ZERO default and the 255
     * rpm ceiling.
     */
    private class CrankRevsProcessor extends RevsProcessor {

        /**
         * Latest crank sample; it stays null until the first packet reaches onData, and
         * getCrankRevsData may return that null.
         */
        private CrankRevsData data;

        CrankRevsProcessor() {
            super(CrankRevs.AUTO_ZERO, MAX_CRANK_RPM, "Crank");
        }

        void add(long timeMs, @NonNull CrankRevsPacket crPacket) {

            final long revs = crPacket.getCrankRevs();
            final long cfgRevsRollover = 0xFFFFL;
            final int deviceTimeTicks = crPacket.getCrankRevsTicks();
            final int cfgTickRollover = 0xFFFF;
            final int cfgTicksPerSec = crPacket.getCrankRevsTicksPerSecond();

            add(timeMs, revs, cfgRevsRollover, deviceTimeTicks, cfgTickRollover, cfgTicksPerSec);
        }

        // Linear correction of the crank rpm reported by the Kinetic inRide
        @Override
        double correctRevsPerMin(double revsPerMin) {
            // Linear correction for one product type only. For example, a raw 90 rpm becomes
            // 0.8652 * 90 + 5.2617 = 83.13 rpm. The product type is queried from the observer on
            // each accepted sample.
            if (getObserver().getProductType().equals(ProductType.KINETIC_IN_RIDE)) {
                revsPerMin = 0.8652 * revsPerMin + 5.2617;
            }
            return revsPerMin;
        }

        @Override
        void mockNewSample(long timeMs, boolean newRevs, boolean newAccumRevsPeriod) {
            // There is nothing to repeat before the first sample exists.
            if (data == null)
                return;
            data = data.copy(timeMs, newRevs, newAccumRevsPeriod);
            notifyCrankRevsData(data);
        }

        @Override
        void onData(long timeMs, long revs, @NonNull AngularSpeed angularSpeed, long accumulatedRevs, long deltaPeriodMs) {
            long accumulatedPeriodMs = 0;
            // The first sample starts the accumulation period at 0; each later sample adds its
            // delta to the previous total.
            if (data != null)
                accumulatedPeriodMs = data.getAccumulationPeriodMs() + deltaPeriodMs;
            data = new CrankRevsData(timeMs, (int) revs, angularSpeed, accumulatedRevs, accumulatedPeriodMs);

            // The capability is registered on each positive-speed sample, not on the first packet,
            // so a device that only ever reports zero speed never registers crank revs.
            if (angularSpeed.isPositive()) {
                registerCapability(Capability.CapabilityType.CrankRevs);
            }

            notifyCrankRevsData(data);
        }

    }

    /**
     * Wheel side: a 32-bit revolution mask, a 16-bit tick mask and a 3000 rpm ceiling.
     */
    private class WheelRevsProcessor extends RevsProcessor {

        private WheelRevsData data;

        WheelRevsProcessor() {
            super(WheelRevs.AUTO_ZERO, MAX_WHEEL_RPM, "Wheel");
        }

        void add(@NonNull WheelRevsPacket wrPacket, long timeMs) {

            final long revs = wrPacket.getWheelRevs();
            // This must stay a long literal: as an int, 0xFFFFFFFF is -1, which widens to all 64
            // bits set, so the mask would no longer wrap at 32 bits.
            final long cfgRevsRollover = 0xFFFFFFFFL;
            final int deviceTimeTicks = wrPacket.getWheelRevsTicks();
            final int cfgTickRollover = 0xFFFF;
            final int cfgTicksPerSec = wrPacket.getWheelRevsTicksPerSecond();

            add(timeMs, revs, cfgRevsRollover, deviceTimeTicks, cfgTickRollover, cfgTicksPerSec);
        }

        @Override
        void mockNewSample(long timeMs, boolean newRevs, boolean newAccumRevsPeriod) {
            if (data == null)
                return;
            data = data.copy(timeMs, newRevs, newAccumRevsPeriod);
            notifyWheelRevsData(data);
        }

        @Override
        void onData(long timeMs, long revs, @NonNull AngularSpeed angularSpeed, long accumulatedRevs, long deltaPeriodMs) {
            long accumulatedPeriodMs = 0;
            if (data != null)
                accumulatedPeriodMs = data.getAccumulationPeriodMs() + deltaPeriodMs;
            data = new WheelRevsData(timeMs, revs, angularSpeed, accumulatedRevs, accumulatedPeriodMs);

            // As on the crank side, each positive-speed sample registers the wheel capability.
            if (angularSpeed.isPositive()) {
                registerCapability(Capability.CapabilityType.WheelRevs);
            }

            notifyWheelRevsData(data);
        }
    }

    //

    public CrankWheelRevsHelper(@NonNull CharacteristicHelper.Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull CrankRevs.Listener listener) {
        this.crankRevsListeners.add(listener);
    }

    // WheelRevs interface.

    @Override
    public void addListener(@NonNull WheelRevs.Listener listener) {
        this.wheelRevsListeners.add(listener);
    }

    public long getAccumCrankRevsPeriodMs() {
        synchronized (mustLock) {
            return mustLock.crankRevsProcessor.getAccumCrankRevsPeriodMs();
        }
    }

    /**
     * Same logic as getAccumCrankRevsPeriodMs, written inline against the wheel processor; it
     * returns 0 before the first wheel packet.
     */
    public long getAccumWheelRevsPeriodMs() {
        synchronized (mustLock) {
            return mustLock.wheelRevsProcessor.deviceTimeAccumulator != null ?
                                mustLock.wheelRevsProcessor.deviceTimeAccumulator.getAccumDeviceTimeMs() : 0;
        }
    }

    /**
     * Returns null before any crank data arrives; the processor reassigns this field on every
     * sample.
     */
    @Override
    public CrankRevs.Data getCrankRevsData() {
        synchronized (mustLock) {
            return this.mustLock.crankRevsProcessor.data;
        }
    }

    @Override
    public WheelRevs.Data getWheelRevsData() {
        synchronized (mustLock) {
            return this.mustLock.wheelRevsProcessor.data;
        }
    }

    /**
     * True once the first crank packet has been processed, even though that packet only reported
     * zero speed.
     */
    public boolean hasCrankRevs() {
        synchronized (mustLock) {
            return mustLock.crankRevsProcessor.revsAccumulator != null;
        }
    }

    public boolean hasWheelRevs() {
        synchronized (mustLock) {
            return mustLock.wheelRevsProcessor.revsAccumulator != null;
        }
    }

    /**
     * Listener callbacks for either side run synchronously inside this lock, so a slow listener
     * delays packet processing and the getters.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Host timestamp: auto-zero timing and sample times use it, while speeds come from device
        // tick deltas.
        long timeMs = packet.getTimeMs();
        synchronized (mustLock) {
            if (packet instanceof CrankRevsPacket) {
                CrankRevsPacket crankRevsPacket = (CrankRevsPacket) packet;
                if (crankRevsPacket.hasCrankRevs()) {
                    mustLock.crankRevsProcessor.add(timeMs, crankRevsPacket);
                }
            }
            // Not an else: a packet that is both types is fed to both processors in one call.
            if (packet instanceof WheelRevsPacket) {
                WheelRevsPacket wheelRevsPacket = (WheelRevsPacket) packet;
                if (wheelRevsPacket.hasWheelRevs()) {
                    mustLock.wheelRevsProcessor.add(wheelRevsPacket, timeMs);
                }
            }
        }
    }

    /*
     * Crank Revs interface.
     */
    @Override
    public void removeListener(@NonNull CrankRevs.Listener listener) {
        this.crankRevsListeners.remove(listener);
    }

    // WheelRevs interface.

    @Override
    public void removeListener(@NonNull WheelRevs.Listener listener) {
        this.wheelRevsListeners.remove(listener);
    }

    /**
     * Takes effect on the next crank packet whose device time has not changed.
     */
    @Override
    public void setCrankRevsAutoZeroTime(@NonNull TimePeriod crankRevsAutoZero) {
        L.i("setCrankRevsAutoZeroTime", crankRevsAutoZero);
        synchronized (mustLock) {
            mustLock.crankRevsProcessor.autoZeroPeriod = crankRevsAutoZero;
        }
    }

    // WheelRevs interface.

    @Override
    public void setWheelRevsAutoZeroTime(@NonNull TimePeriod wheelRevsAutoZero) {
        L.i("setWheelRevsAutoZeroTime", wheelRevsAutoZero);
        synchronized (mustLock) {
            mustLock.wheelRevsProcessor.autoZeroPeriod = wheelRevsAutoZero;
        }
    }

    @Override
    protected void clearListeners() {
        this.crankRevsListeners.clear();
        this.wheelRevsListeners.clear();
    }

    /**
     * Called with mustLock held when either side passes its auto-zero period with an unchanged
     * device time.
     */
    protected abstract void onAutoZeroDetected();

    /**
     * Runs on the caller's thread; when reached from the processors, mustLock is held.
     */
    protected void notifyCrankRevsData(@NonNull CrankRevs.Data data) {
        L.v("notifyCrankRevsData", data);
        for (CrankRevs.Listener listener : crankRevsListeners) {
            listener.onCrankRevsData(data);
        }
    }

    protected void notifyWheelRevsData(@NonNull WheelRevs.Data data) {
        L.v("notifyWheelRevsData", data);
        for (WheelRevs.Listener listener : wheelRevsListeners) {
            listener.onWheelRevsData(data);
        }
    }

    @Override
    protected void onDeviceConnected() {
        L.i("onDeviceConnected");
        super.onDeviceConnected();
    }

    @Override
    protected void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        super.onDeviceNotConnected();
    }
}
