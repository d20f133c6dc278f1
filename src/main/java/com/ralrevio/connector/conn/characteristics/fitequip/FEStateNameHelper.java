/*
 * Keeps the latest fitness-equipment state name text and passes it to listeners. processPacket
 * sends each GCStateNamePacket to process_GCStateNamePacket, which, under the ML lock, wraps the
 * name and packet time in an immutable FEStateNameData, stores it, posts it to listeners on
 * mCallbackHandler and registers the FEStateName capability. No read is requested in this class on
 * connection; sendReadFEStateName issues one when called.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEStateName;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCStateNamePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEStateNameHelper extends ControlPointHelper implements FEStateName {

    /**
     * Only GCStateNamePacket is handled; every other packet type is ignored.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.GCStateNamePacket)) {
            process_GCStateNamePacket((GCStateNamePacket) packet);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public boolean sendReadFEStateName() {
        L.i("sendReadFEStateName");
        return executeReadCommand(CHAR_TYPE).success();
    }

    // PUBLIC ACCESS //////////////////////////////////////////////////////////////////////////////

    @Override
    public void addListener(@NonNull FEStateName.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public FEStateName.Data getFEStateNameData() {
        synchronized (ML) {
            return ML.dataFEStateName;
        }
    }

    @Override
    public void removeListener(@NonNull FEStateName.Listener listener) {
        mListeners.remove(listener);
    }

    // LISTENERS //////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final CopyOnWriteArraySet<FEStateName.Listener> mListeners = new CopyOnWriteArraySet<>();

    private static final Logger L = new Logger("FEStateNameHelper");

    /**
     * Returns early with no listeners; otherwise the loop runs later on the callback handler over
     * the current contents of the copy-on-write set.
     */
    private void notifyFEStateNameData(final FEStateName.Data data) {
        L.v("notifyFEStateNameData", data);

        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEStateName.Listener listener : mListeners) {
                    listener.onFEStateNameData(data);
                }
            }
        });
    }

    // FE STATE NAME //////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final static BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.GYMCONN_FE_STATE_NAME;

    /**
     * Guards the latest name data; all access to it is inside synchronized (ML).
     */
    @NonNull
    private final MustLock ML = new MustLock();

    private static class FEStateNameData extends CapabilityData implements FEStateName.Data {

        @NonNull
        private final String feStateName;

        /**
         * A null name is stored as an empty string, so getFEStateName never returns null.
         */
        public FEStateNameData(long timestamp, @Nullable String feStateName) {
            super(timestamp);
            this.feStateName = feStateName != null ? feStateName : "";
        }

        @Override
        @NonNull
        public String getFEStateName() {
            return feStateName;
        }

        @Override
        public String toString() {
            return "FEStateNameData [" + feStateName + "]";
        }
    }

    private static class MustLock {
        FEStateName.Data dataFEStateName;
    }

    public FEStateNameHelper(@NonNull Observer observer) {
        super(observer, CHAR_TYPE);
    }

    // INTERNAL ///////////////////////////////////////////////////////////////////////////////////

    private void process_GCStateNamePacket(@NonNull GCStateNamePacket packet) {
        synchronized (ML) {
            long timestamp = packet.getTimeMs();
            // Data is replaced, listeners notified and the capability registered on every packet,
            // even when the name is unchanged.
            ML.dataFEStateName = new FEStateNameData(timestamp, packet.getFEStateName());
            notifyFEStateNameData(ML.dataFEStateName);
            registerCapability(Capability.CapabilityType.FEStateName);
        }
    }
}
