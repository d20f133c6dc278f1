/*
 * Turns gym-connection measurement packets into generic power readings and pushes each one to
 * registered listeners. processPacket sends only GCMeasurementPacket packets to
 * processGCMeasurementPacket. That method reads power, energy and elapsed time, and folds the
 * energy and time into running totals held in the lock-guarded MustLock. It stores a
 * GenericPowerData snapshot there, then registers the GenericPower capability and calls each
 * listener on the calling thread. getPowerData returns the latest snapshot, or null until the
 * first complete packet arrives. Listeners live in a copy-on-write set, so adding or removing one
 * during a notification does not affect the loop already running.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Work;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.GenericPower;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericPowerHelper extends CharacteristicHelper implements GenericPower {

    /**
     * Immutable snapshot of one reading: the instantaneous watts, plus the work and time this
     * helper has accumulated since its first packet, not the device's raw counters.
     */
    public static class GenericPowerData extends CapabilityData implements GenericPower.Data {

        final double powerWatts;

        final double workJoules;

        final long periodMs;

        public GenericPowerData(long timeMs, double powerWatts, double workJoules, long periodMs) {
            super(timeMs);
            this.powerWatts = powerWatts;
            this.workJoules = workJoules;
            this.periodMs = periodMs;
        }

        @NonNull
        @Override
        public Work getAccumulatedWork() {
            return Work.fromJoules(workJoules);
        }

        @Override
        public double getAccumulatedWorkJoules() {
            return workJoules;
        }

        @NonNull
        @Override
        public TimePeriod getAccumulationPeriod() {
            return TimePeriod.fromMs(periodMs);
        }

        @Override
        public long getAccumulationPeriodMs() {
            return periodMs;
        }

        @NonNull
        @Override
        public Power getPower() {
            return Power.fromWatts(powerWatts);
        }

        @Override
        public double getPowerWatts() {
            return powerWatts;
        }

        @Override
        public String toString() {
            return "PowerGenericData [" + getTimeMs() + " " + powerWatts + "W " + workJoules + "J " + periodMs + ']';
        }
    }

    @NonNull
    private static final Logger L = new Logger("GenericPowerHelper");

    /**
     * Every field is read and written only inside synchronized (mustLock). A value of -1 in
     * lastWorkJoules or lastTimeMs means no previous reading yet, so the first packet only sets
     * the baseline and adds nothing to the totals.
     */
    private static class MustLock {
        @Nullable
        GenericPower.Data data;

        double lastWorkJoules = -1;
        double accumWorkJoules = 0;

        long lastTimeMs = -1;
        long accumTimeMs = 0;

    }

    @NonNull
    private final MustLock mustLock = new MustLock();

    @NonNull
    private final CopyOnWriteArraySet<GenericPower.Listener> mListeners = new CopyOnWriteArraySet<>();

    public GenericPowerHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    @Nullable
    public GenericPower.Data getPowerData() {
        synchronized (mustLock) {
            return mustLock.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case GCMeasurementPacket:
                processGCMeasurementPacket((GCMeasurementPacket) packet);
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Runs on the caller's thread after the lock is released, so a slow listener delays the packet
     * caller but never blocks getPowerData.
     */
    private void notifyPowerData(@NonNull final GenericPower.Data data) {
        L.v("notifyPowerData", data);
        for (Listener eachListener : mListeners) {
            eachListener.onPowerData(data);
        }
    }

    private void processGCMeasurementPacket(@NonNull GCMeasurementPacket packet) {
        Power power = (Power) packet.getValue(FEMeasurement.FEMeasurementDataType.POWER);
        Energy energy = (Energy) packet.getValue(FEMeasurement.FEMeasurementDataType.ENERGY);
        TimePeriod period = (TimePeriod) packet.getValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);
        // If any of the three values is missing, the whole packet is dropped and no state changes,
        // so totals advance only on complete packets.
        if (power == null || energy == null || period == null) {
            L.e("processGCMeasurementPacket insufficient data", power, energy, period);
            return;
        }

        final GenericPowerData data;
        synchronized (mustLock) {
            double newWorkJoules = energy.asJoules();
            // Example: energy readings of 100 J, 150 J, 30 J, 40 J give totals 0, 50, 50, 60. The
            // drop to 30 J adds nothing but becomes the new baseline, so the following 40 J adds
            // only 10.
            if ((mustLock.lastWorkJoules >= 0) && (newWorkJoules >= mustLock.lastWorkJoules)) {
                double deltaWorkJoules = newWorkJoules - mustLock.lastWorkJoules;
                mustLock.accumWorkJoules += deltaWorkJoules;
            }
            mustLock.lastWorkJoules = newWorkJoules;

            long newTimeMs = period.asMs();
            // Elapsed time follows the same rule as energy: only forward steps are added, and a
            // backward step just resets the baseline.
            if ((mustLock.lastTimeMs >= 0) && (newTimeMs >= mustLock.lastTimeMs)) {
                long deltaTimeMs = newTimeMs - mustLock.lastTimeMs;
                mustLock.accumTimeMs += deltaTimeMs;
            }
            mustLock.lastTimeMs = newTimeMs;

            // The snapshot carries the packet's own timestamp and the helper's totals, not the
            // device's absolute energy or elapsed time.
            data = new GenericPowerData(packet.getTimeMs(), power.asWatts(), mustLock.accumWorkJoules, mustLock.accumTimeMs);
            mustLock.data = data;
        }

        // Registration and listener calls happen outside the synchronized block, so listener code
        // never runs while mustLock is held.
        registerCapability(Capability.CapabilityType.GenericPower);
        notifyPowerData(data);
    }

}
