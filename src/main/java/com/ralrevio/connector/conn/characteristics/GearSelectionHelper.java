/*
 * Turns each gear selection packet into an immutable snapshot of the front and rear gear status.
 * It stores the latest snapshot under ML and hands it to listeners synchronously on the packet
 * thread, while the lock is held. The GearSelection capability is registered when data arrives,
 * not when the device connects.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class GearSelectionHelper extends CharacteristicHelper implements GearSelection {

    private static final @NonNull Logger logger = new Logger("GearSelectionHelper");

    /**
     * The following members must be synchronized on ML.
     */
    private static class MustLock {
        /**
         * Latest snapshot; null until the first gear selection packet.
         */
        GearSelection.Data data;
    }

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final MustLock ML = new MustLock();

    public GearSelectionHelper(Observer observer) {
        super(observer);
    }

    //
    // GearSelection - ALL
    //

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public GearSelection.Data getGearSelectionData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.GearSelectionPacket)) {
            GearSelectionPacket gearSelectionPacket = (GearSelectionPacket) packet;

            // Either side can be null when the packet carries no status for it, and hasGearStatus
            // then reports false for that side.
            GearStatus frontStatus = gearSelectionPacket.getStatus(GearType.FRONT);
            GearStatus rearStatus = gearSelectionPacket.getStatus(GearType.REAR);

            onNewData(new GearSelectionData(packet.getTimeMs(), frontStatus, rearStatus));
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    // PRIVATE

    private void onNewData(GearSelection.Data data) {
        // Runs on every packet rather than at connection, so the capability appears only once data
        // has actually arrived.
        registerCapability(Capability.CapabilityType.GearSelection);
        synchronized (ML) {
            ML.data = data;
            // Storing and notifying under the same lock keeps listeners receiving snapshots in the
            // order they were stored.
            notifyGearSelectionData(data);
        }
    }

    private void notifyGearSelectionData(final @NonNull GearSelection.Data data) {
        if (logger.isv()) logger.v("notifyGearSelectionData", data);
        // An empty set just skips the loop, so no separate empty check is needed.
        for (Listener listener : mListeners) {
            listener.onGearSelectionData(data);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    //
    // GearSelectionData
    //

    private static class GearSelectionData extends CapabilityData implements GearSelection.Data {

        @Nullable
        private final GearStatus mGearStatusFront;

        @Nullable
        private final GearStatus mGearStatusRear;

        public GearSelectionData(long timeMs, @Nullable GearStatus gearStatusFront,
                                 @Nullable GearStatus gearStatusRear) {
            super(timeMs);
            mGearStatusFront = gearStatusFront;
            mGearStatusRear = gearStatusRear;
        }

        @Nullable
        @Override
        public GearStatus getStatus(@NonNull GearType gearType) {
            switch (gearType) {
                case FRONT:
                    return mGearStatusFront;
                case REAR:
                    return mGearStatusRear;
                default:
                    // Only FRONT and REAR are handled; any other gear type throws here, while
                    // hasGearStatus returns false for it.
                    throw new AssertionError(gearType.name());
            }
        }

        @Override
        public boolean hasGearStatus(@NonNull GearType gearType) {
            switch (gearType) {
                case FRONT:
                    return mGearStatusFront != null;
                case REAR:
                    return mGearStatusRear != null;
                default:
                    return false;
            }
        }

        @Override
        public String toString() {
            return "GearSelectionData [front=" + mGearStatusFront + ", rear=" + mGearStatusRear + ']';
        }
    }
}
