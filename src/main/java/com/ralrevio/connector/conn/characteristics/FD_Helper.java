/*
 * Relays firmware debug output from the device to registered listeners. Enabling or disabling
 * debug writes a one-byte request to the firmware control point characteristic, then switches
 * notifications on the debug characteristic. Each incoming FD packet is wrapped with its timestamp
 * and stored under ML as the latest snapshot. The snapshot is then posted to listeners on the
 * callback handler. The FirmwareDebug capability is registered when the device connects.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.FirmwareDebug;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fd.FD_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_DisableDebugPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EnableDebugPacket;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

public class FD_Helper extends ControlPointHelper implements FirmwareDebug {


    private static final @NonNull Logger logger = new Logger("FD_Helper");

    /**
     * The following members must be synchronized on ML.
     */
    private static class MustLock {
        /**
         * Latest debug payload; null until the first FD packet is processed.
         */
        FirmwareDebug.Data data;
    }

    @NonNull
    private final FD_Helper.MustLock ML = new FD_Helper.MustLock();

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Control point characteristic that receives the enable and disable request bytes.
     */
    @NonNull
    private final BTLECharacteristic.Type mFirmwareCpCh;

    /**
     * Characteristic whose notifications carry the debug stream; they are switched on after
     * enabling and off after disabling.
     */
    @NonNull
    private final BTLECharacteristic.Type mFirmwareDebugCh;

    public FD_Helper(@NonNull Observer observer,
                     @NonNull BTLECharacteristic.Type firmwareCpCh, @NonNull BTLECharacteristic.Type firmwareDebugCh) {
        super(observer, null);
        mFirmwareCpCh = firmwareCpCh;
        mFirmwareDebugCh = firmwareDebugCh;
    }

    //
    // FirmwareDebug - ALL
    //

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean sendDisableDebug() {
        logger.i("sendDisableDebug");
        byte data = FCPR_DisableDebugPacket.encodeRequest();
        // Notifications are queued off whatever the write result, so the stream is stopped even
        // when false is returned.
        boolean ok = executeWriteCommand(mFirmwareCpCh, data, Packet.Type.FCPR_DisableDebugPacket).success();
        queueSetNotif(mFirmwareDebugCh, false);
        return ok;
    }

    @Override
    public boolean sendEnableDebug() {
        logger.i("sendEnableDebug");
        byte data = FCPR_EnableDebugPacket.encodeRequest();
        boolean ok = executeWriteCommand(mFirmwareCpCh, data, Packet.Type.FCPR_EnableDebugPacket).success();
        // Notifications are switched on only after a successful write; on failure the debug
        // characteristic is left untouched and false is returned.
        if (ok) {
            queueSetNotif(mFirmwareDebugCh, true);
        }
        return ok;
    }

    @Override
    public FirmwareDebug.Data getFirmwareDebugData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.FirmwareDebug);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.FD_Packet)) {
            FD_Packet fdPacket = (FD_Packet) packet;
            synchronized (ML) {
                // Each packet replaces the stored snapshot. The notify call only posts to the
                // callback handler, so listeners run later on that handler and not while ML is
                // held.
                ML.data = new FirmwareDebugData(fdPacket.getTimeMs(), fdPacket.getData());
                notifyFirmwareDebugData(ML.data);
            }
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    // PRIVATE

    private void notifyFirmwareDebugData(final @NonNull FirmwareDebug.Data data) {
        // With no listeners nothing is posted, and a listener added after this check misses this
        // payload.
        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                // The set is read when the runnable runs, so a listener removed in the meantime is
                // skipped.
                for (Listener listener : mListeners) {
                    listener.onFirmwareDebugData(data);
                }
            }
        });
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    //
    // FirmwareDebugData
    //

    private static class FirmwareDebugData extends CapabilityData implements FirmwareDebug.Data {

        @NonNull
        private final byte[] data;

        public FirmwareDebugData(long timeMs, @NonNull byte[] data) {
            super(timeMs);
            // The array is kept as passed, and getData returns the same reference.
            this.data = data;

        }

        @Override
        @NonNull
        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            return "FirmwareDebugData [data=" + Arrays.toString(data) + "]";
        }

    }
}
