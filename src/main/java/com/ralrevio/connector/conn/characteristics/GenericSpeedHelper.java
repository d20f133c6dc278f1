/*
 * Builds speed, distance and elapsed-time readings from two packet kinds, gym-connection
 * measurements and FE-C general data, and pushes each result to listeners on the calling thread.
 * Both paths update the same lock-guarded MustLock and store a SpeedCapabilityData snapshot there.
 * They then register the GenericSpeed capability and notify listeners outside the lock. The
 * gym-connection path adds the forward steps of absolute distance and elapsed time. The FE-C path
 * unwraps a distance counter that wraps at 256 m, takes elapsed time from a CodedTimeAccumulator,
 * and derives speed when the packet has none. Both paths share lastDistanceM and accumDistM, so a
 * feed that mixes both kinds also mixes their distance baselines.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericSpeed;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fec.FECGeneralDataPacket;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;
import com.ralrevio.connector.util.CodedTimeAccumulator;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericSpeedHelper extends CharacteristicHelper implements GenericSpeed {

    @NonNull
    private static final Logger L = new Logger("GenericSpeedHelper");

    /**
     * Immutable apart from the cached TimeInstant; getSpeedData hands out the same instance until
     * the next packet replaces it.
     */
    private static class SpeedCapabilityData implements GenericSpeed.Data {

        final long timeMs;

        @NonNull
        final Speed speed;

        @NonNull
        final Distance distance;

        @NonNull
        final TimePeriod period;

        @Nullable
        TimeInstant time;

        private SpeedCapabilityData(long timeMs, @NonNull Speed speed, @NonNull Distance distance, @NonNull TimePeriod period) {
            this.timeMs = timeMs;
            this.speed = speed;
            this.distance = distance;
            this.period = period;
        }

        @NonNull
        @Override
        public Distance getAccumulatedDistance() {
            return distance;
        }

        @NonNull
        @Override
        public TimePeriod getAccumulationPeriod() {
            return period;
        }

        @NonNull
        @Override
        public Speed getSpeed() {
            return speed;
        }

        @NonNull
        @Deprecated
        @Override
        public TimeInstant getTime() {
            // The deprecated accessor builds the TimeInstant on its first call and reuses it on
            // later calls.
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
            return "SpeedCapabilityData [" + timeMs + " " + speed + " " + distance + " " + period.asMs() + ']';
        }
    }

    /**
     * All fields are guarded by synchronized (mustLock), and -1 marks a missing previous reading.
     * accumTimeMs is used only by the gym-connection path; the FE-C path takes its period from
     * codedTimeAccumulator, which is created on the first FE-C packet.
     */
    private static class MustLock {
        @Nullable
        GenericSpeed.Data data = null;

        // Distance
        double lastDistanceM = -1;
        double accumDistM = 0;

        // Timing
        long lastElapsedMs = -1;
        long accumTimeMs = 0;

        // FE-C
        @Nullable
        CodedTimeAccumulator codedTimeAccumulator;
    }

    @NonNull
    private final MustLock mustLock = new MustLock();

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    public GenericSpeedHelper(@NonNull Observer observer) {
        super(observer);
    }

    /**
     * @param listener Listener
     */
    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    /**
     * @return Current speed data
     */
    @Nullable
    @Override
    public GenericSpeed.Data getSpeedData() {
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
            case FECGeneralDataPacket:
                processFECGeneralDataPacket((FECGeneralDataPacket) packet);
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

    private void notifySpeedData(@NonNull final GenericSpeed.Data data) {
        L.v("notifySpeedData", data);
        for (Listener eachListener : mListeners) {
            eachListener.onSpeedData(data);
        }
    }

    private void processFECGeneralDataPacket(@NonNull FECGeneralDataPacket packet) {
        long deviceTimeMs = packet.getTimeMs();
        int deviceElapsedTime1_4Sec = packet.getElapsedTime1_4Sec();
        int distanceM = packet.getDistanceM();
        Double speedMps = packet.getSpeedMps();

        final SpeedCapabilityData data;
        synchronized (mustLock) {

            // Created once and then reused, so its running total carries across FE-C packets
            // instead of restarting with each one.
            if (mustLock.codedTimeAccumulator == null) {
                mustLock.codedTimeAccumulator = new CodedTimeAccumulator(64 * 1000, 4, "GenericSpeedHelper");
            }

            mustLock.codedTimeAccumulator.add(deviceElapsedTime1_4Sec, deviceTimeMs);

            // This unwrapped total becomes the reported period; the FE-C path never touches
            // accumTimeMs or lastElapsedMs.
            long deviceElapsedMs = mustLock.codedTimeAccumulator.getAccumDeviceTimeMs();

            double deltaDistM = 0;
            // The first FE-C packet only sets the baseline. Rollover example: last 250 m, now 4 m
            // gives -246, plus 256 = 10 m. A result that is still negative after adding 256 is
            // logged and counted as zero.
            if (mustLock.lastDistanceM >= 0) {
                deltaDistM = distanceM - mustLock.lastDistanceM;
                if (deltaDistM < 0) {
                    deltaDistM += 256; // ROLLOVER
                    if (deltaDistM < 0) {
                        L.e("processFECGeneralDataPacket expected deltaDistM after rollover", deltaDistM);
                        deltaDistM = 0;
                    }
                }

                mustLock.accumDistM += deltaDistM;
            }
            mustLock.lastDistanceM = distanceM;

            // With no speed in the packet, speed is the distance step over the device-time step:
            // 10 m over 2500 ms gives 10 * 1000 / 2500 = 4.0 m/s. A zero or negative step yields
            // 0.0 instead of dividing by zero, and on the first packet deltaDistM is 0.
            if (speedMps == null) {
                long deltaMs = mustLock.codedTimeAccumulator.getDeltaDeviceTimeMs();
                if (deltaMs > 0) {
                    speedMps = deltaDistM * 1000 / deltaMs;
                } else {
                    speedMps = 0.0;
                }
            }

            Speed speed = Speed.fromMps(speedMps);
            Distance distance = Distance.fromM(mustLock.accumDistM);
            TimePeriod period = TimePeriod.fromMs(deviceElapsedMs);
            data = new SpeedCapabilityData(deviceTimeMs, speed, distance, period);
            mustLock.data = data;
        }

        registerCapability(Capability.CapabilityType.GenericSpeed);
        notifySpeedData(data);
    }

    private void processGCMeasurementPacket(@NonNull GCMeasurementPacket packet) {
        Speed speed = (Speed) packet.getValue(FEMeasurement.FEMeasurementDataType.SPEED);
        Distance distance = (Distance) packet.getValue(FEMeasurement.FEMeasurementDataType.HORIZONTAL_DISTANCE);
        TimePeriod period = (TimePeriod) packet.getValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);
        // A packet missing speed, distance or elapsed time is dropped before any shared state
        // changes.
        if (speed == null || distance == null || period == null) {
            L.e("processGCMeasurementPacket insufficient data", speed, distance, period);
            return;
        }

        long timeMs = packet.getTimeMs();
        double distanceM = distance.asM();
        long elapsedMs = period.asMs();

        final SpeedCapabilityData data;
        synchronized (mustLock) {

            // Unlike the FE-C path, a drop in distance is not treated as rollover: it adds nothing
            // and simply becomes the new baseline. Example: 100, 150, 20, 30 m give totals 0, 50,
            // 50, 60.
            if ((mustLock.lastDistanceM >= 0) && (distanceM >= mustLock.lastDistanceM)) {
                double deltaDistM = distanceM - mustLock.lastDistanceM;
                mustLock.accumDistM += deltaDistM;
            }
            mustLock.lastDistanceM = distanceM;

            if ((mustLock.lastElapsedMs >= 0) && (elapsedMs >= mustLock.lastElapsedMs)) {
                long deltaTimeMs = elapsedMs - mustLock.lastElapsedMs;
                mustLock.accumTimeMs += deltaTimeMs;
            }
            mustLock.lastElapsedMs = elapsedMs;

            // Speed is passed through from the packet unchanged, while distance and period are
            // this helper's accumulated totals.
            data = new SpeedCapabilityData(timeMs,
                    speed,
                    Distance.fromM(mustLock.accumDistM),
                    TimePeriod.fromMs(mustLock.accumTimeMs));
            mustLock.data = data;
        }

        registerCapability(Capability.CapabilityType.GenericSpeed);
        notifySpeedData(data);
    }

}
