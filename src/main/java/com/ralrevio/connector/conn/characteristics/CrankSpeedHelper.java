/*
 * Turns each crank speed packet into a running count of crank revolutions and publishes it as
 * CrankRevs data. processPacket passes only CrankSpeedPacket to processCrankSpeedPacket. Under the
 * ML lock, that method feeds the per-minute rate and packet time into an Integrator, builds an
 * immutable CrankRevsData snapshot, stores it, and posts it to listeners on mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.CrankSpeedPacket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Integrates crank speed packets into accumulated crank revolutions and updates listeners with <i>CrankRevs.Data</i>.
 */
public class CrankSpeedHelper extends CharacteristicHelper implements CrankRevs {

    private class MustLock {

        /**
         * Null until the first crank speed packet, so getCrankRevsData returns null before then.
         */
        CrankRevs.Data data;

        Integrator integrator;

    }

    private final @NonNull MustLock ML = new MustLock();

    private static final @NonNull Logger L = new Logger("CrankSpeedHelper");

    private final @NonNull Set<Listener> mListeners = new CopyOnWriteArraySet<>();

    public CrankSpeedHelper(@NonNull CharacteristicHelper.Observer listener) {
        super(listener);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public CrankRevs.Data getCrankRevsData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Packets of any other type are ignored without logging.
        switch (packet.getType()) {

            case CrankSpeedPacket:
                CrankSpeedPacket p = (CrankSpeedPacket) packet;
                processCrankSpeedPacket(p);
                break;

            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void setCrankRevsAutoZeroTime(@NonNull TimePeriod autoZeroTime) {
        // Only logs the value; it is not stored, and nothing in this class applies it to the data
        // it builds.
        L.i("setCrankRevsAutoZeroTime", autoZeroTime);
    }

    private void notifyCrankRevsData(final @NonNull CrankRevs.Data data) {
        L.v("notifyCrankRevsData", data);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCrankRevsData(data);
                }
            }
        });
    }

    private void processCrankSpeedPacket(@NonNull CrankSpeedPacket packet) {
        synchronized (ML) {
            final long timeMs = packet.getTimeMs();
            final double crankSpeedRpm = packet.getCrankSpeedRpm();

            // The first packet seeds the integrator with its rate and time and is also the point
            // where the CrankRevs capability is registered, so the capability appears only once
            // data has arrived.
            if (ML.integrator == null) {
                ML.integrator = new Integrator(Integrator.RateType.PER_MINUTE, crankSpeedRpm, timeMs);
                registerCapability(Capability.CapabilityType.CrankRevs);
            } else {
                ML.integrator.registerRate(crankSpeedRpm, timeMs);
            }

            AngularSpeed crankSpeed = AngularSpeed.fromRpm(crankSpeedRpm);
            // The accumulated count is rounded to the nearest whole revolution, so 12.4 gives 12
            // and 12.5 gives 13; the same value, narrowed to int, also fills the device revolution
            // field.
            long accumCrankRevs = Math.round(ML.integrator.getAccumulatedEvents());
            long accumCrankRevsPeriodMs = ML.integrator.getAccumulationTimeMs();

            ML.data = new CrankRevsData(timeMs, (int) accumCrankRevs, crankSpeed, accumCrankRevs, accumCrankRevsPeriodMs);
            notifyCrankRevsData(ML.data);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }


}
