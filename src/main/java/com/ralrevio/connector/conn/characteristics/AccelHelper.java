/*
 * Keeps the most recent accelerometer sample and passes each new one to the registered listeners.
 * A caller feeds samples through onAccelerometerChanged, which holds the ML lock while it does
 * three things: it wraps the sample in an AccelerometerData, replaces the stored sample, and calls
 * every listener on the caller's thread before registering the accelerometer capability.
 * getAccelerometerData reads the same field under that lock.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Accelerometer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AccelHelper extends CharacteristicHelper implements Accelerometer {

    private static final Logger L = new Logger("AccelHelper");

    /**
     * Lock object and holder for the latest sample. It is read and written only inside
     * synchronized (ML).
     */
    @NonNull
    private final MustLock ML = new MustLock();

    private static class MustLock {
        Accelerometer.Data data;
    }

    /**
     * Copy-on-write set, so notification iterates a snapshot and listeners may be added or removed
     * meanwhile. Adding the same listener twice has no effect.
     */
    final Set<Listener> mListeners = new CopyOnWriteArraySet<>();

    public AccelHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public Accelerometer.Data getAccelerometerData() {
        synchronized (ML) {
            // Null until the first onAccelerometerChanged call.
            return ML.data;
        }
    }

    public void onAccelerometerChanged(float[] accel, float[] accel_nogravity, long timeNs) {
        synchronized (ML) {
            // Both arrays are stored by reference, not copied. Two times are kept: the wall-clock
            // ms of this call and the caller's timeNs.
            ML.data = new AccelerometerData(TimeInstant.nowMs(), accel, accel_nogravity, timeNs);
            // Listeners run synchronously while ML is held. Java locks are reentrant, so a
            // listener calling getAccelerometerData on this thread sees the new sample.
            notifyAccelerometerData(ML.data);
            registerCapability(Capability.CapabilityType.Accelerometer);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyAccelerometerData(final Accelerometer.Data data) {
        for (Listener listener : mListeners) {
            listener.onAccelerometerData(data);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    private static class AccelerometerData extends CapabilityData implements Accelerometer.Data {

        @NonNull
        private final float[] accel;

        @NonNull
        private final float[] accel_nogravity;

        private final long timeNs;

        public AccelerometerData(long timeMs, @NonNull float[] accel, @NonNull float[] accel_nogravity, long timeNs) {
            super(timeMs);
            this.accel = accel;
            this.accel_nogravity = accel_nogravity;
            this.timeNs = timeNs;
        }

        //////////////////////////////////////////////////////////////////////////////////////
        // Accelerometer.Data Methods
        //////////////////////////////////////////////////////////////////////////////////////

        @Override
        public float getAccelerationX(boolean includeGravity) {
            // Indexes 0, 1 and 2 serve X, Y and Z, so each array needs at least three elements.
            // For example, includeGravity false with accel_nogravity {0.1, 9.7, 0.2} returns 0.1.
            return includeGravity ? accel[0] : accel_nogravity[0];
        }

        @Override
        public float getAccelerationY(boolean includeGravity) {
            return includeGravity ? accel[1] : accel_nogravity[1];
        }

        @Override
        public float getAccelerationZ(boolean includeGravity) {
            return includeGravity ? accel[2] : accel_nogravity[2];
        }

        @Override
        public long getTimeNs() {
            return timeNs;
        }

        @Override
        public String toString() {
            // Prints only the array that includes gravity.
            return "AccelerometerData [" + Arrays.toString(accel) + ", timeNs=" + timeNs + "]";
        }

    }

}
