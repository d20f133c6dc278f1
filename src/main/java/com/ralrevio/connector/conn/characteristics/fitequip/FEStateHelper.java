/*
 * Turns fitness-equipment state packets into FEState data for listeners. processPacket sends each
 * GCStatePacket to process_GCStatePacket, which runs under the ML lock. It maps the packet's state
 * code to a simple state and derives a start, stop or pause event only when that simple state
 * differs from the last one seen. It then stores the new data, posts it to listeners on
 * mCallbackHandler and registers the FEState capability. A read of the state characteristic is
 * requested when the device connects, and getFEStateData returns the latest stored data under the
 * same lock.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEState;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCStatePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEStateHelper extends ControlPointHelper implements FEState {

    /**
     * Packets of any other type are ignored, so every packet from the device can be passed in.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.GCStatePacket)) {
            process_GCStatePacket((GCStatePacket) packet);
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        sendReadFEState();
    }

    @Override
    public boolean sendReadFEState() {
        L.i("sendReadFEState");
        return executeReadCommand(CHAR_TYPE).success();
    }

    // PUBLIC ACCESS //////////////////////////////////////////////////////////////////////////////

    @Override
    public void addListener(@NonNull FEState.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public FEState.Data getFEStateData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void removeListener(@NonNull FEState.Listener listener) {
        listeners.remove(listener);
    }

    // LISTENERS //////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final CopyOnWriteArraySet<FEState.Listener> listeners = new CopyOnWriteArraySet<>();
    @NonNull
    private static final Logger L = new Logger("FEStateHelper");

    /**
     * Returns early when no listener is registered. Otherwise the loop runs later on the callback
     * handler, over the copy-on-write set as it stands when run() executes, so adding or removing
     * listeners meanwhile cannot break iteration.
     */
    private void notifyFEStateData(final FEState.Data data) {
        L.v("notifyFEStateData", data);

        if (listeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEState.Listener listener : listeners) {
                    listener.onFEStateData(data);
                }
            }
        });
    }

    // FE STATE ///////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final static BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.GYMCONN_FE_STATE;

    /**
     * Guards both the latest data and the last simple state; every read and write of them happens
     * inside synchronized (ML).
     */
    @NonNull
    private final FEStateHelper.MustLock ML = new FEStateHelper.MustLock();

    /**
     * Immutable snapshot; the event is non-null only for the packet on which the simple state
     * changed.
     */
    private static class FEStateData extends CapabilityData implements FEState.Data {

        @Nullable
        private final FEStateEvent  feStateEvent;
        
        @NonNull
        private final FEStateCode feStateCode;

        public FEStateData(long timestamp, @Nullable FEStateCode feStateCode, @Nullable FEStateEvent feStateEvent) {
            super(timestamp);
            this.feStateEvent = feStateEvent;
            // A null code is stored as UNKNOWN, so getFEStateCode never returns null.
            this.feStateCode = feStateCode != null ? feStateCode : FEStateCode.UNKNOWN;
        }

        @NonNull
        @Override
        public FEStateCode getFEStateCode() {
            return feStateCode;
        }

        @Nullable
        @Override
        public FEStateEvent getFEStateEvent() {
            return feStateEvent;
        }
        
        @Override
        public String toString() {
            return "FEStateCodeData [" + feStateCode + " " + feStateEvent + "]";
        }
    }

    private static class MustLock {
        FEStateHelper.FEStateData data;
        /**
         * Starts at UNKNOWN, so the first packet whose simple state is not UNKNOWN produces an
         * event.
         */
        FEState.FEStateCodeSimple feStateCodeSimple = FEState.FEStateCodeSimple.UNKNOWN;
    }

    public FEStateHelper(@NonNull Observer observer) {
        super(observer, CHAR_TYPE);
    }

    // INTERNAL ///////////////////////////////////////////////////////////////////////////////////

    private void process_GCStatePacket(@NonNull GCStatePacket packet) {
        synchronized (ML) {
            long timestamp = packet.getTimeMs();
            FEStateCode feStateCode = packet.getFEState();
            FEStateEvent feStateEvent = null;

            // Example: last simple state STOPPED and the packet maps to ACTIVE, so the states
            // differ, ACTIVE is stored and the event is START; a following ACTIVE packet matches
            // and gives a null event. A change to any simple state other than the three listed is
            // remembered but yields no event.
            FEStateCodeSimple feStateCodeSimple = feStateCode.getFEStateCodeSimple();
            if (ML.feStateCodeSimple != feStateCodeSimple) {
                // Remember the last simple state so an event fires only on a change
                ML.feStateCodeSimple = feStateCodeSimple;
                switch (feStateCodeSimple) {
                    case STOPPED:
                        feStateEvent = FEStateEvent.STOP;
                        break;
                    case ACTIVE:
                        feStateEvent = FEStateEvent.START;
                        break;
                    case PAUSED:
                        feStateEvent = FEStateEvent.PAUSE;
                        break;
                    default:
                        break;
                }
            }

            // Data is replaced, listeners notified and the capability registered on every packet,
            // even when nothing changed.
            ML.data = new FEStateHelper.FEStateData(timestamp, feStateCode, feStateEvent);
            notifyFEStateData(ML.data);
            registerCapability(Capability.CapabilityType.FEState);
        }
    }
}
