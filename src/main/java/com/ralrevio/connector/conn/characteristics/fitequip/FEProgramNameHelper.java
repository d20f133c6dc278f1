/*
 * Turns program-name packets from a fitness-equipment characteristic into a cached value and
 * listener callbacks. processPacket lets only GCProgramNamePacket through, and
 * process_GCProgramNamePacket wraps the packet's time and name in a data object held in a final
 * field. It stores that object under the ML lock, posts it to listeners and registers the
 * capability. sendReadFEProgramName only starts a read, and its reply comes back through the same
 * packet path. ML guards the cached value shared by the packet path and the getter, while
 * listeners sit in a copy-on-write set.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEProgramName;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCProgramNamePacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reads the program name characteristic and caches the last value received.
 */
public class FEProgramNameHelper extends ControlPointHelper implements FEProgramName {

    /**
     * Groups state that is read or written only while synchronized on the ML instance; at present
     * that is just the cached program name data.
     */
    private static class MustLock {
        FEProgramName.Data dataFEProgramName;
    }

    @NonNull
    private static final Logger L = new Logger("FEProgramNameHelper");

    @NonNull
    private static final BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.GYMCONN_FE_PROGRAM_NAME;

    /**
     * The same CHAR_TYPE given to the superclass here is the one read again by
     * sendReadFEProgramName.
     */
    public FEProgramNameHelper(@NonNull Observer observer) {
        super(observer, CHAR_TYPE);
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @Override
    public void processPacket(@NonNull Packet p) {
        // Packets of any other type fall through with no effect, so neither the cache nor the
        // listeners change.
        if (p.isType(Packet.Type.GCProgramNamePacket)) {
            process_GCProgramNamePacket((GCProgramNamePacket) p);
        }
    }

    // ---------------------------------------------------------------------------------------
    // ControlPointHelper
    // ---------------------------------------------------------------------------------------

    @Override
    protected void clearListeners() {
        // The notify runnable reads the set when it runs, so a notification posted before this
        // call but run after it reaches no one.
        listeners.clear();
    }

    // ---------------------------------------------------------------------------------------
    // FEProgramName
    // ---------------------------------------------------------------------------------------

    @NonNull
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Set semantics mean adding one listener twice registers it once, and a single remove drops
     * it.
     */
    @Override
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    /**
     * Returns null until the first program name packet arrives.
     */
    @Override
    public FEProgramName.Data getFEProgramNameData() {
        synchronized (ML) {
            return ML.dataFEProgramName;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean sendReadFEProgramName() {
        L.i("sendReadFEProgramName");
        // Only issues the read; the value arrives later through processPacket.
        return executeReadCommand(CHAR_TYPE).success();
    }

    /**
     * Listeners run on the callback handler, not under ML. Nothing is posted when no listener is
     * registered.
     */
    private void notifyFEProgramNameData(final FEProgramName.Data data) {
        L.v("notifyFEProgramNameData", data);
        if (listeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // The copy-on-write iterator takes its snapshot when the runnable runs, not when
                // it is posted, so a listener added in between still receives this value.
                for (Listener listener : listeners) {
                    listener.onFEProgramNameData(data);
                }
            }
        });
    }

    private void process_GCProgramNamePacket(@NonNull GCProgramNamePacket packet) {
        synchronized (ML) {
            // Each packet replaces the cached object instead of changing it, so an object returned
            // earlier by getFEProgramNameData keeps its older time and name.
            ML.dataFEProgramName = new FEProgramNameData(packet.getTimeMs(), packet.getFEProgramName());
            notifyFEProgramNameData(ML.dataFEProgramName);
            // The capability is registered on the first program name packet, so it follows a name
            // actually read from the device.
            registerCapability(Capability.CapabilityType.FEProgramName);
        }
    }

    private static class FEProgramNameData extends CapabilityData implements FEProgramName.Data {

        @NonNull
        private final String feProgramName;

        /**
         * A null name is stored as an empty string, so getFEProgramName never returns null.
         */
        public FEProgramNameData(long timeMs, @Nullable String feProgramName) {
            super(timeMs);
            this.feProgramName = feProgramName != null ? feProgramName : "";
        }

        @NonNull
        @Override
        public String getFEProgramName() {
            return feProgramName;
        }

        @Override
        public String toString() {
            // A name of "Hill" prints as "FEProgramNameData [Hill]", and a null name prints as
            // "FEProgramNameData []".
            return "FEProgramNameData [" + feProgramName + "]";
        }
    }
}
