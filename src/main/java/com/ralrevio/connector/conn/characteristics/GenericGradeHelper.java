/*
 * Turns gym measurement packets into grade data for listeners. processPacket routes each
 * GCMeasurementPacket to process_GCMeasurementPacket, which reads the GRADE value, replaces the
 * stored data under ML and posts it to the listeners on the callback handler. getGradeData returns
 * whatever was stored last, so callers and listeners see the same latest value. Before any packet
 * carries a grade, the capability is not registered and getGradeData returns null.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericGrade;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Exposes the grade angle from gym measurement packets.
 */
public class GenericGradeHelper extends CharacteristicHelper implements GenericGrade {

    private static final @NonNull Logger logger = new Logger("GenericGradeHelper");

    /**
     * The following members must be synchronized on ML.
     */
    private static class MustLock {
        /**
         * Stays null until the first packet with a grade. Each later grade replaces it, so only
         * the newest value is kept.
         */
        @Nullable GenericGrade.Data data;
    }

    /**
     * Snapshot of one grade reading. timeMs is the packet's time, not the time it was stored.
     */
    private static class GradeCapabilityData implements GenericGrade.Data {

        final long timeMs;

        @Nullable
        TimeInstant time;

        @NonNull
        final Angle grade;

        private GradeCapabilityData(long timeMs, @NonNull Angle grade) {
            this.timeMs = timeMs;
            this.grade = grade;
        }

        @NonNull
        @Override
        public Angle getGrade() {
            return grade;
        }

        @NonNull
        @Override
        @Deprecated
        public TimeInstant getTime() {
            // Lazily created without locking, so concurrent callers may each build an equal
            // instance.
            if (time == null) {
                time = TimeInstant.fromMs(timeMs);
            }
            return time;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public String toString() {
            return "GradeGenericData [" + getTimeMs() + " " + grade + ']';
        }
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * A copy-on-write set lets the posted runnable iterate while other threads add or remove
     * listeners, without a ConcurrentModificationException.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    public GenericGradeHelper(@NonNull Observer observer) {
        super(observer);
    }

    //
    // GenericGrade - ALL
    //

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Nullable
    @Override
    public GenericGrade.Data getGradeData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Any other packet type falls through to the default case and leaves the stored data
        // unchanged.
        switch (packet.getType()) {
            case GCMeasurementPacket:
                GCMeasurementPacket p = (GCMeasurementPacket) packet;
                process_GCMeasurementPacket(p);
                break;

            // Other packets should be passed to other packet handlers.
            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    // PRIVATE

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    private void notifyGradeData(@NonNull final GenericGrade.Data data) {
        logger.v("notifyGradeData", data);
        if (mListeners.isEmpty()) {
            return;
        }

        // Posted to the callback handler. Listeners added before the runnable runs also receive
        // this data.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onGradeData(data);
                }
            }
        });
    }

    private void process_GCMeasurementPacket(@NonNull GCMeasurementPacket p) {
        // The cast assumes the packet stores GRADE as an Angle. Any other type would throw
        // ClassCastException here.
        Angle grade = (Angle) p.getValue(FEMeasurement.FEMeasurementDataType.GRADE);

        // Packets without a grade are ignored and the previous data is kept. The capability is
        // registered only once a grade has been seen.
        if (grade != null) {
            synchronized (ML) {
                // Called on every packet that has a grade, not just the first one, and while ML is
                // held.
                registerCapability(Capability.CapabilityType.GenericGrade);

                ML.data = new GradeCapabilityData(p.getTimeMs(), grade);
                // Runs while ML is held, but it only posts a runnable. Listeners therefore run
                // later on the handler's thread, outside the lock.
                notifyGradeData(ML.data);
            }
        }
    }
}
