/*
 * Keeps the most recent ANT tyre pressure reading and passes each new reading on to listeners.
 * processPacket accepts only ANTTyrePressureMainPacket packets whose pressure is not negative. For
 * each accepted packet it caches the reading under the ML lock, registers the TyrePressure
 * capability, and calls every listener synchronously on the calling thread. getTyrePressureData
 * returns the cached reading.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.TyrePressure;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.tyrepressure.ANTTyrePressureMainPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class TyrePressureHelper extends CharacteristicHelper implements TyrePressure {

    @NonNull
    private static final String TAG = "TyrePressureHelper";

    /**
     * Holder for the latest accepted reading. Every read and write of data synchronizes on the ML
     * instance.
     */
    private static class MustLock {
        TyrePressure.Data data;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Notification loops over a copy-on-write snapshot, so listeners may add or remove themselves
     * during a callback. Adding the same listener twice has no effect.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    public TyrePressureHelper(@NonNull Observer observer) {
        super(observer);
    }

    // /////////////////////////////////////////////////////
    // TyrePressure
    // /////////////////////////////////////////////////////

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Nullable
    @Override
    public TyrePressure.Data getTyrePressureData() {
        synchronized (ML) {
            // Null until the first packet with a non-negative pressure arrives.
            return ML.data;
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

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case ANTTyrePressureMainPacket:
                ANTTyrePressureMainPacket packet2 = (ANTTyrePressureMainPacket) packet;
                // A negative pressure is logged and dropped, which keeps the previous cached
                // reading and sends no notification. Zero counts as valid.
                if (packet2.getPressure() >= 0) {
                    synchronized (ML) {
                        ML.data = packet2;
                    }
                    // Runs on every valid packet, not only the first.
                    registerCapability(Capability.CapabilityType.TyrePressure);
                    notifyTyrePressureData(packet2);
                } else {
                    Log.w(TAG, "processPacket invalid pressure");
                }
                break;
        }
    }

    // /////////////////////////////////////////////////////
    // TyrePressureHelper Internal Stuff
    // /////////////////////////////////////////////////////

    private void notifyTyrePressureData(@NonNull TyrePressure.Data data) {
        Log.v(TAG, "notifyTyrePressureData", data);
        for (Listener listener : mListeners) {
            listener.onTyrePressureData(data);
        }
    }

}
