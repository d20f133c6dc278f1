/*
 * Builds complete fitness-equipment measurements from one or more incoming packets and hands them
 * to listeners. processPacket passes each measurement packet to process_GCMeasurementPacket, which
 * under the ML lock either starts a new measurement or merges the packet into the one being built.
 * When an end packet arrives, the combined result is posted to listeners through mCallbackHandler
 * and the FEMeasurement capability is registered. getFEMeasurementData reads the same shared value
 * under the lock.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEMeasurementHelper extends CharacteristicHelper implements FEMeasurement {

    private static class MustLock {
        /**
         * The measurement being built or last finished; null until the first packet arrives, and
         * guarded by ML.
         */
        GCMeasurementPacket dataFitnessEquip;
    }

    @NonNull
    private static final Logger L = new Logger("FEMeasurementHelper");

    public FEMeasurementHelper(@NonNull Observer observer) {
        super(observer);
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @Override
    public void processPacket(@NonNull Packet p) {
        // Any other packet type is ignored.
        if (p.isType(Packet.Type.GCMeasurementPacket)) {
            process_GCMeasurementPacket((GCMeasurementPacket) p);
        }
    }

    // ---------------------------------------------------------------------------------------
    // CharacteristicHelper
    // ---------------------------------------------------------------------------------------

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    // ---------------------------------------------------------------------------------------
    // FEMeasurement
    // ---------------------------------------------------------------------------------------

    @NonNull
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    @Override
    public FEMeasurement.Data getFEMeasurementData() {
        synchronized (ML) {
            // Between a start packet and its end packet this returns the partly merged
            // measurement, not the last complete one.
            return ML.dataFitnessEquip;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    private void notifyFEMeasurementData(final FEMeasurement.Data data) {
        L.v("notifyFEMeasurementData", data);
        // With no listeners nothing is posted, so no empty runnable is queued.
        if (listeners.isEmpty()) return;

        // Listeners run later on the handler's thread and outside ML, so a slow callback does not
        // hold the lock.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEMeasurement.Listener listener : listeners) {
                    listener.onFEMeasurementData(data);
                }
            }
        });
    }

    private void process_GCMeasurementPacket(@NonNull GCMeasurementPacket packet) {
        synchronized (ML) {
            // a measurement may arrive split over several packets; merge until the end packet
            if (packet.isPacketStart()) {
                ML.dataFitnessEquip = packet;
            } else {
                // Example: start packet A, then B, then end packet C gives A, then merge(A,B),
                // then merge(AB,C), which is sent to listeners; a single packet that is both start
                // and end is stored and sent at once.
                ML.dataFitnessEquip = new GCMeasurementPacket(ML.dataFitnessEquip, packet);
            }

            if (packet.isPacketEnd()) {
                notifyFEMeasurementData(ML.dataFitnessEquip);
                // This runs after each completed measurement, not only the first one.
                registerCapability(Capability.CapabilityType.FEMeasurement);
            }
        }
    }
}
