/*
 * Keeps the latest fitness-equipment model code and passes it to listeners. processPacket sends
 * each GCTypePacket to process_GCTypePacket, which, under the ML lock, wraps the model code and
 * packet time in an immutable FETypeData, stores it, posts it to listeners on mCallbackHandler and
 * registers the FEType capability. No read is requested in this class on connection;
 * sendReadFEType issues one when called.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEType;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCTypePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FETypeHelper extends ControlPointHelper implements FEType {

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only GCTypePacket is handled; every other packet type is ignored.
        if (packet.isType(Packet.Type.GCTypePacket)) {
            process_GCTypePacket((GCTypePacket) packet);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public boolean sendReadFEType() {
        L.i("sendReadFEType");
        return executeReadCommand(CHAR_TYPE).success();
    }

    // PUBLIC ACCESS //////////////////////////////////////////////////////////////////////////////

    @Override
    public void addListener(FEType.Listener listener) {
        mListeners.add(listener);
    }

    @Nullable
    @Override
    public FEType.Data getFETypeData() {
        synchronized (ML) {
            return ML.dataFEType;
        }
    }

    @Override
    public void removeListener(FEType.Listener listener) {
        mListeners.remove(listener);
    }

    // LISTENERS //////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final CopyOnWriteArraySet<FEType.Listener> mListeners = new CopyOnWriteArraySet<>();

    private static final Logger L = new Logger("FETypeHelper");

    /**
     * Returns early with no listeners; otherwise the loop runs later on the callback handler over
     * the current contents of the copy-on-write set.
     */
    private void notifyFETypeData(@NonNull final FEType.Data data) {
        L.v("notifyFETypeData", data);

        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEType.Listener listener : mListeners) {
                    listener.onFETypeData(data);
                }
            }
        });
    }

    // FE TYPE ////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private static final BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.GYMCONN_FE_TYPE;

    /**
     * Guards the latest type data; all access to it is inside synchronized (ML).
     */
    @NonNull
    private final FETypeHelper.MustLock ML = new FETypeHelper.MustLock();

    private static class FETypeData extends CapabilityData implements FEType.Data {

        @NonNull
        private final FEType.FETypeModelCode feModelCode;

        /**
         * Unlike the state and name data, the model code is stored as passed, with no substitute
         * for null.
         */
        public FETypeData(long timestamp, @NonNull FETypeModelCode feModelCode) {
            super(timestamp);
            this.feModelCode = feModelCode;
        }

        @Override
        @NonNull
        public FETypeModelCode getFEModelCode() {
            return feModelCode;
        }

        @Override
        public String toString() {
            return "FETypeData [feModelCode=" + feModelCode + "]";
        }
    }

    private static class MustLock {
        FEType.Data dataFEType;
    }

    public FETypeHelper(@NonNull Observer observer) {
        super(observer, CHAR_TYPE);
    }

    // INTERNAL ///////////////////////////////////////////////////////////////////////////////////

    private void process_GCTypePacket(@NonNull GCTypePacket packet) {
        synchronized (ML) {
            long timestamp = packet.getTimeMs();
            // Data is replaced, listeners notified and the capability registered on every packet,
            // even when the model code is unchanged.
            ML.dataFEType = new FETypeData(timestamp, packet.getFEType());
            notifyFETypeData(ML.dataFEType);
            registerCapability(Capability.CapabilityType.FEType);
        }
    }
}
