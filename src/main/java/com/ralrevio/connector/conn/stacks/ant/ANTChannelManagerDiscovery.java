/*
 * Runs one ANT channel in discovery mode and turns its received data messages into
 * device-discovered and RSSI callbacks on a Parent. Each data message is first filtered: it must
 * carry extended data with a channel ID, an RSSI and a device type that maps to a sensor type.
 * Only then is it posted to mThread, where the channel ID is recorded in a shared set so each
 * device is reported as discovered once. The set is guarded by the ML lock and is emptied in
 * onReleaseAccess, after which the same devices are reported again. A CHANNEL_CLOSED event posts
 * releaseAccess to mThread, and instances are built only through the two factories.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.DataMessage;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

import java.util.HashSet;
import java.util.Set;

/**
 * The ANTChannelManagerDiscovery is a simple channel wrapper that opens a basic channel in order to discover ant devices.
 * <p>
 * It calls the parent with:
 * <li>onDeviceDiscovered
 * <li>onRssiUpdate
 */
public class ANTChannelManagerDiscovery extends ANTChannelManager {

    /**
     * Built in the constructor with the network type appended to its name, and returned by both
     * toString and L().
     */
    @NonNull
    private final Logger L;

    /**
     * Holds the state that is only touched inside synchronized (ML) blocks, both in the posted
     * discovery work and in onReleaseAccess.
     */
    private class MustLock {

        /** So we don't discover the same sensors multiple times */
        @NonNull
        Set<ChannelId> searchResults = new HashSet<>();

    }

    @NonNull
    private final ANTChannelManagerDiscovery.MustLock ML = new ANTChannelManagerDiscovery.MustLock();

    /**
     * The parent is updated with onDeviceDiscovered, onRssiUpdate
     */
    interface Parent {

        /**
         * A new device has been discovered
         *
         * @param deviceNumber the ANT device number
         */
        void onDeviceDiscovered(@NonNull ANTSensorType sensorType, int deviceNumber, int transType, boolean m2);

        /**
         * The RSSI of a device has been updated.
         */
        void onRssiUpdate(@NonNull ANTSensorType sensorType, int deviceNumber, int transType, int rssiDbm);
    }

    @NonNull
    private final Parent mParent;

    private ANTChannelManagerDiscovery(@NonNull Context context, @NonNull ANTChannelCfg cfg, @NonNull Parent parent,
                                       @NonNull Handler handler) {
        super(context, cfg, handler);

        mParent = parent;

        L = new Logger("ANTChannelManagerDiscovery-" + cfg.getANTNetworkType());
    }

    @Override
    public String toString() {
        return L.getTag();
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected void onAntReceiveChannelEvent(@NonNull EventCode eventCode) {
        final String logTag = "onAntReceiveChannelEventMessage " + eventCode;

        switch (eventCode) {
            case CHANNEL_CLOSED:
                L.i(">> Thread releaseAccess in onAntReceiveChannelEvent");
                // Release is posted rather than run here, so it runs on mThread, where the
                // discovery callbacks also run.
                mThread.post(new Runnable() {
                    @Override
                    public void run() {
                        L.i("<< Thread releaseAccess in onAntReceiveChannelEvent");
                        releaseAccess(logTag);
                    }
                });
                break;
            // Every other event code is only logged at verbose level.
            default:
                L.v(logTag, "ignored");
                break;
        }
    }

    @Override
    protected void onAntReceiveDataMessage(@NonNull DataMessage data) {
        final String logTag = "onAntReceiveDataMessage " + data.getMessageType();

        // These checks run before anything is posted, and each failed check drops the message with
        // only a log line.
        if (!data.hasExtendedData()) {
            L.v(logTag, "no extended");
            return;
        }

        final ExtendedData extendedData = data.getExtendedData();
        if (extendedData == null) {
            L.v(logTag, "missing extended");
            return;
        }

        final ChannelId channelId = extendedData.getChannelId();
        if (channelId == null) {
            L.w(logTag, "no channelId");
            return;
        }

        // A message without an RSSI is dropped even for a new device, so a device is reported only
        // once a single message carries both a channel ID and an RSSI.
        final Rssi rssi = extractRssiFromDataMessage(data);
        if (rssi == null) {
            L.w(logTag, "no rssi");
            return;
        }

        final int deviceType = channelId.getDeviceType();
        // The lookup uses this channel's network type as well as the code, and a null result drops
        // the message.
        final ANTSensorType sensorType = ANTSensorType.fromDeviceTypeCode(getANTNetworkType(), deviceType);
        if (sensorType == null) {
            L.w(logTag, "unsupported deviceType", deviceType, channelId, rssi);
            return;
        }

        mThread.post(new Runnable() {
            @Override
            public void run() {
                final int deviceNumber = channelId.getDeviceNumber();

                final int transType = channelId.getTransmissionType();

                final String deviceName = sensorType + ":" + deviceNumber;

                synchronized (ML) {
                    // add returns true only the first time a channel ID is seen since the last
                    // clear, e.g. three messages from the same heart rate strap give one
                    // onDeviceDiscovered and three RSSI updates; the last argument is always false
                    // here.
                    if (ML.searchResults.add(channelId)) {
                        L.d(logTag, "device found", deviceName);
                        mParent.onDeviceDiscovered(sensorType, deviceNumber, transType, false);
                    }

                    // The RSSI update follows the discovery call, so for a new device the parent
                    // hears of the device before its RSSI, and only DBM readings are forwarded
                    // while other measurement types are skipped.
                    final Rssi.RssiMeasurementType measurementType = rssi.getMeasurementType();

                    if (Rssi.RssiMeasurementType.DBM == measurementType) {
                        final int rssiDbm = rssi.getRssiValue();
                        L.v(logTag, "rssi found", deviceName, rssiDbm);
                        mParent.onRssiUpdate(sensorType, deviceNumber, transType, rssiDbm);
                    }
                }
            }
        });
    }

    @Override
    protected void onReleaseAccess() {
        // Clearing here means devices seen before the release are reported as discovered again on
        // the next search.
        synchronized (ML) {
            ML.searchResults.clear();
        }
    }

    /**
     * No setup is needed; the dedup set is only cleared, in onReleaseAccess.
     */
    @Override
    protected void onRequestAccess() {
    }

    /**
     * Builds an ANT+ discovery channel, passing proximity through to the channel configuration
     * unchanged.
     */
    @NonNull
    public static ANTChannelManagerDiscovery createAntPlus(
            @NonNull Context context, @NonNull Parent parent, int proximity, @NonNull Handler handler) {
        final ANTChannelCfg cfg = ANTChannelCfg.createAntPlusDiscovery(proximity);
        return new ANTChannelManagerDiscovery(context, cfg, parent, handler);
    }

    /**
     * Same as createAntPlus except for the Shimano discovery configuration.
     */
    @NonNull
    public static ANTChannelManagerDiscovery createShimano(
            @NonNull Context context, @NonNull Parent parent, int proximity, @NonNull Handler handler) {
        final ANTChannelCfg cfg = ANTChannelCfg.createShimDiscovery(proximity);
        return new ANTChannelManagerDiscovery(context, cfg, parent, handler);
    }
}
