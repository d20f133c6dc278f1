/*
 * Derives cadence data from gym measurement packets. Each packet must carry cadence, a raw
 * movement counter and the elapsed workout time. The counter and elapsed time are turned into
 * running totals kept under ML, which continue across counter resets instead of dropping back.
 * Each accepted packet yields a snapshot with the packet timestamp, the reported cadence and these
 * totals. The snapshot is stored and posted to listeners on the callback handler.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericCadence;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericCadenceHelper extends CharacteristicHelper implements GenericCadence {

    private static final @NonNull Logger logger = new Logger("GenericCadenceHelper");

    /**
     * The following members must be synchronized on ML.
     */
    private static class MustLock {
        @Nullable GenericCadence.Data data;

        /**
         * -1 means no baseline yet; the next reading becomes the baseline and adds nothing.
         */
        double lastMovements = -1;
        double accumMovements = 0;

        long lastTimeMs = -1;
        /**
         * Sum of all non-negative steps in elapsed time since the first packet.
         */
        long accumTimeMs = 0;
    }

    private static class CadenceCapabilityData implements GenericCadence.Data {

        /**
         * Packet timestamp, separate from the accumulated period.
         */
        final long timeMs;

        /**
         * Built from timeMs on the first getTime call and then reused.
         */
        @Nullable
        TimeInstant time;

        /**
         * Cadence as reported in the packet, not derived from the accumulated totals.
         */
        @NonNull
        final Rate cadence;

        final int movements;

        @NonNull
        final TimePeriod period;

        private CadenceCapabilityData(long timeMs, @NonNull Rate cadence, int movements,
                                      @NonNull TimePeriod period) {
            this.timeMs = timeMs;
            this.cadence = cadence;
            this.movements = movements;
            this.period = period;
        }

        @Override
        public int getAccumulatedMovements() {
            return movements;
        }

        @Override
        @NonNull
        public TimePeriod getAccumulationPeriod() {
            return period;
        }

        @Override
        @NonNull
        public Rate getCadence() {
            return cadence;
        }

        @NonNull
        @Override
        @Deprecated
        public TimeInstant getTime() {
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
            return "CadenceGenericData [" + timeMs + " " + cadence + " " + movements + " " + period
                    .asMs() + ']';
        }
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    public GenericCadenceHelper(@NonNull Observer observer) {
        super(observer);
    }

    //
    // GenericCadence - ALL
    //

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Nullable
    @Override
    public GenericCadence.Data getCadenceData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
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

    private void notifyCadenceData(@NonNull final GenericCadence.Data data) {
        logger.v("notifyCadenceData", data);
        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCadenceData(data);
                }
            }
        });
    }

    private void process_GCMeasurementPacket(@NonNull GCMeasurementPacket p) {
        Rate cadence = (Rate) p.getValue(FEMeasurement.FEMeasurementDataType.CADENCE);
        Integer movements = (Integer) p.getValue(FEMeasurement.FEMeasurementDataType.MOVEMENTS);
        TimePeriod period = (TimePeriod) p.getValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);

        // All three values are required; if any is missing, the packet is dropped and the totals
        // are left unchanged.
        if ((cadence == null) || (movements == null) || (period == null)) {
            logger.e("process_GCMeasurementPacket insufficient data", cadence, movements, period);
            return;

        }

        synchronized (ML) {
            //
            // Accumulate movements
            //

            if ((ML.lastMovements < 0) || (movements < ML.lastMovements)) {
                // Initialise
            } else {
                // Only a step up or no change adds to the total. The first reading, or any drop
                // below the previous one, becomes the new baseline instead. For example, readings
                // 10, 15, 3, 7 add 0, 5, 0, 4, giving a total of 9.
                double deltaValue = movements - ML.lastMovements;
                ML.accumMovements += deltaValue;
            }
            ML.lastMovements = movements;

            //
            // Accumulate time
            //

            long newTimeMs = period.asMs();

            // Elapsed time uses the same rule. For example, 1000, 4000, 500, 2500 ms add 0, 3000,
            // 0, 2000, giving 5000 ms, so a timer reset neither subtracts nor loses time.
            if ((ML.lastTimeMs < 0) || (newTimeMs < ML.lastTimeMs)) {
                // Initialise
            } else {
                long deltaTimeMs = newTimeMs - ML.lastTimeMs;
                ML.accumTimeMs += deltaTimeMs;
            }
            ML.lastTimeMs = newTimeMs;

            //
            // Notify
            //

            registerCapability(Capability.CapabilityType.GenericCadence);
            long timeMs = p.getTimeMs();
            // The snapshot carries the accumulated totals, not the packet's raw counter or elapsed
            // time. The double total is narrowed to int, so a total above Integer.MAX_VALUE
            // becomes Integer.MAX_VALUE.
            ML.data = new CadenceCapabilityData(timeMs, cadence, (int) ML.accumMovements,
                    TimePeriod.fromMs(ML.accumTimeMs));
            // Only posts to the callback handler, so listeners run later and not while ML is held.
            notifyCadenceData(ML.data);
        }
    }
}
