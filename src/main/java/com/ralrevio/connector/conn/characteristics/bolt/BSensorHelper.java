/*
 * Tracks the sensors a connected device reports over one BLE characteristic, sending
 * sensor-manager commands and turning the replies into cached state and listener callbacks.
 * Outgoing requests (start and stop discovery, pair, forget, status queries) are encoded and
 * queued through executeWriteCommand, and replies come back through processPacket, which
 * dispatches on packet type. A sensor status reply comes in parts tagged with a blob id, and one
 * SensorStatusReceiver per blob id gathers them and updates the sensor map. The sensor map, the
 * per-blob receivers and the last manager status share one monitor, while listeners are kept in a
 * copy-on-write set and called from runnables posted to mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.sensors.BPairSensorPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorManagerStatusPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorStatusImplem;
import com.ralrevio.connector.packets.bolt.sensors.BSensorStatusPacket;
import com.ralrevio.connector.packets.bolt.sensors.BStartDiscoveryPacket;
import com.ralrevio.connector.packets.bolt.sensors.BStopDiscoveryPacket;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The maps use Integer keys, so this silences the lint hint that suggests SparseArray for them.
 */
@SuppressLint("UseSparseArrays")
public class BSensorHelper extends ControlPointHelper implements BoltSensor {

    @NonNull
    private final static Logger L = new Logger("BSensorHelper");

    /**
     * Groups all mutable sensor state so one monitor guards it; every read or write of these
     * fields in this class happens inside synchronized (ML).
     */
    private static class MustLock {

        @NonNull
        final Map<Integer, BSensorStatus> sensors = new HashMap<>();

        @NonNull
        final Map<Integer, SensorStatusReceiver> sensorReceivers = new HashMap<>();

        /**
         * Stays null until the first manager status response arrives, so getSensorManagerStatus
         * returns null before then.
         */
        BSensorManagerStatus status = null;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Copy-on-write lets the posted runnables iterate while add and remove run on other threads,
     * without taking ML.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();


    public BSensorHelper(@NonNull Observer observer) {
        super(observer, BTLECharacteristic.Type.BOLT_SENSOR);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public BSensorManagerStatus getSensorManagerStatus() {
        synchronized (ML) {
            return ML.status;
        }
    }

    @Override
    @Nullable
    public BSensorStatus getSensorStatus(int sensorId) {
        synchronized (ML) {
            return ML.sensors.get(sensorId);
        }
    }

    @Override
    @NonNull
    public Map<Integer, BSensorStatus> getSensors() {
        synchronized (ML) {
            // Returns a copy of the map so callers can iterate without holding the lock; the
            // status objects in it are the same instances as in the cache.
            return new HashMap<>(ML.sensors);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Packet types without a case here are ignored.
        switch (packet.getType()) {

            case BStartDiscoveryPacket:
                BStartDiscoveryPacket.Rsp startRsp = (BStartDiscoveryPacket.Rsp) packet;
                notifyStartDiscoveryRsp(startRsp.getResult());
                break;

            case BStopDiscoveryPacket:
                notifyStopDiscoveryRsp();
                break;

            case BSensorStatusPacket:
                BSensorStatusPacket.RspPart sensorStatusRspPart = (BSensorStatusPacket.RspPart) packet;
                // The blob id ties together the parts of one status reply; a part without one
                // cannot be routed, so it is logged and dropped.
                Integer blobId = sensorStatusRspPart.getBlobId();

                if (blobId != null) {
                    synchronized (ML) {
                        SensorStatusReceiver sensorStatusReceiver = ML.sensorReceivers.get(blobId);

                        // The first part of a new blob creates its receiver, and later parts with
                        // the same id reuse it; doing this under the lock stops two parts with the
                        // same id from creating two receivers. If addPacket reaches onBlob or done
                        // on this thread, their synchronized (ML) blocks re-enter the monitor
                        // already held here, which Java allows.
                        if (sensorStatusReceiver == null) {
                            sensorStatusReceiver = new SensorStatusReceiver(blobId);
                            ML.sensorReceivers.put(blobId, sensorStatusReceiver);
                        }

                        sensorStatusReceiver.addPacket(sensorStatusRspPart);
                    }
                } else {
                    L.e("processPacket", sensorStatusRspPart, "getBlobId returned null");
                }
                break;

            case BPairSensorPacket:
                BPairSensorPacket.Rsp pairSensorRsp = (BPairSensorPacket.Rsp) packet;
                notifyPairForgetRsp(pairSensorRsp.getSensorId(), pairSensorRsp.isPair(), pairSensorRsp.getResult());
                break;

            case BSensorManagerStatusPacket:

                BSensorManagerStatusPacket.Rsp statusRsp = (BSensorManagerStatusPacket.Rsp) packet;

                // Discovery counts as active while either the ANT or the BTLE radio is
                // discovering; unpaired sensors are purged only once both report stopped.
                boolean isDiscovering = statusRsp.isAntDiscovering() || statusRsp.isBtleDiscovering();

                synchronized (ML) {
                    ML.status = statusRsp;

                    if (!isDiscovering) {
                        // Uses an explicit iterator so entries can be removed during the loop;
                        // removing through the map here would throw
                        // ConcurrentModificationException.
                        for (Iterator<Map.Entry<Integer, BSensorStatus>> it = ML.sensors.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<Integer, BSensorStatus> entry = it.next();
                            assert (entry != null);

                            BSensorStatus sensorStatus = entry.getValue();
                            assert (sensorStatus != null);

                            if (!sensorStatus.isPaired()) {
                                L.i("processPacket purging unpaired", sensorStatus);
                                notifySensorStatusRemoved(sensorStatus);
                                it.remove();
                            }
                        }
                    }
                }

                // Called after the cache is updated, so a listener that reads
                // getSensorManagerStatus from its callback sees this status.
                notifySensorManagerStatus(statusRsp);
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendForgetSensor(int sensorId) {
        L.i("sendForgetSensor", sensorId);
        // Pair and forget use the same packet type; false here selects forget, and the pair flag
        // echoed in the reply picks which listener callback runs.
        byte[] req = BPairSensorPacket.encodeReq(sensorId, false);
        // The boolean reports the queue result for this write; the device's answer reaches
        // listeners later through processPacket as a BPairSensorPacket reply.
        BTLEQueueResult res = executeWriteCommand(req, Packet.Type.BPairSensorPacket);
        return res.success();
    }

    @Override
    public boolean sendGetAllSensorStatus() {
        L.i("sendGetAllSensorStatus");
        // The replies come back as BSensorStatusPacket parts, which processPacket hands to the
        // SensorStatusReceiver for their blob id.
        byte[] req = BSensorStatusPacket.encodeReq();
        BTLEQueueResult res = executeWriteCommand(req, Packet.Type.BSensorStatusPacket);
        return res.success();
    }

    @Override
    public boolean sendGetSensorManagerStatus() {
        L.i("sendGetSensorManagerStatus");
        // This encoder returns a single byte rather than an array, so the call uses the
        // executeWriteCommand form that takes a byte.
        byte req = BSensorManagerStatusPacket.encodeReq();
        BTLEQueueResult res = executeWriteCommand(req, Packet.Type.BSensorManagerStatusPacket);
        return res.success();
    }

    @Override
    public boolean sendPairSensor(int sensorId) {
        L.i("sendPairSensor", sensorId);
        byte[] req = BPairSensorPacket.encodeReq(sensorId, true);
        BTLEQueueResult res = executeWriteCommand(req, Packet.Type.BPairSensorPacket);
        return res.success();
    }

    @Override
    public boolean sendStartDiscovery() {
        L.i("sendStartDiscovery");
        // The discovery outcome is delivered separately, through onStartDiscoveryRsp.
        byte req = BStartDiscoveryPacket.encodeReq();
        BTLEQueueResult res = executeWriteCommand(req, Packet.Type.BStartDiscoveryPacket);
        return res.success();
    }

    @Override
    public boolean sendStopDiscovery() {
        L.i("sendStopDiscovery");
        byte req = BStopDiscoveryPacket.encodeReq();
        BTLEQueueResult res = executeWriteCommand(req, Packet.Type.BStopDiscoveryPacket);
        return res.success();
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        L.i("onDeviceConnected");
        super.onDeviceConnected();

        // 16: the DEVICE_ELEMNT feature
        if (Features.isEnabled(16)) {
            // The capability is registered and the sensor list requested only when the feature is
            // on; otherwise the helper advertises nothing and its sensor map stays empty.
            registerCapability(Capability.CapabilityType.BoltSensor);

            // The queue result is ignored here; if the request fails, the map stays empty until
            // another status request is sent.
            sendGetAllSensorStatus();
        } else {
            L.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    protected void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        super.onDeviceNotConnected();

        // Each cached sensor gets a removed callback before the map is cleared; only the sensor
        // map is reset here.
        synchronized (ML) {
            for (BSensorStatus sensorStatus : ML.sensors.values()) {
                notifySensorStatusRemoved(sensorStatus);
            }

            ML.sensors.clear();
        }
    }

    /**
     * Each notify method follows the same pattern: log, skip the post when no listener is
     * registered, then post a runnable that calls every listener in the set at run time. The
     * parameters are final so the anonymous runnable can capture them.
     */
    private void notifyPairForgetRsp(final int sensorId, final boolean pair,
                                     @NonNull final BPairResult result) {

        L.v("notifyPairForgetRsp", sensorId, pair);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    // The pair flag from the reply decides the callback, so a forget reply goes to
                    // onForgetSensorRsp with the same result type.
                    if (pair) {
                        listener.onPairSensorRsp(sensorId, result);
                    } else {
                        listener.onForgetSensorRsp(sensorId, result);
                    }
                }
            }
        });
    }

    /**
     * Receives the same response object that was just stored in ML.status.
     */
    private void notifySensorManagerStatus(@NonNull final BSensorManagerStatus status) {
        L.v("notifySensorManagerStatus", status);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSensorManagerStatus(status);
                }
            }
        });
    }

    /**
     * Used for both newly seen and updated sensors; listeners are not told which one it is.
     */
    private void notifySensorStatus(@NonNull final BSensorStatus sensorStatus) {
        L.v("notifySensorStatus", sensorStatus);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSensorStatus(sensorStatus);
                }
            }
        });
    }

    /**
     * Called while ML is held, but the listeners themselves run later from the posted runnable,
     * not under the lock.
     */
    private void notifySensorStatusRemoved(@NonNull final BSensorStatus sensorStatus) {
        L.v("notifySensorStatusRemoved", sensorStatus);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSensorStatusRemoved(sensorStatus);
                }
            }
        });
    }

    /**
     * Forwards the result decoded from the start-discovery reply.
     */
    private void notifyStartDiscoveryRsp(@NonNull final DiscoveryResult result) {
        L.v("notifyStartDiscoveryRsp", result);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onStartDiscoveryRsp(result);
                }
            }
        });
    }

    /**
     * The stop reply carries no result, so listeners get a callback with no arguments.
     */
    private void notifyStopDiscoveryRsp() {
        L.v("notifyStopDiscoveryRsp");
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onStopDiscoveryRsp();
                }
            }
        });
    }

    /**
     * An inner class so it can lock the helper's ML and use its notify methods. Each of its
     * outcome callbacks ends with done(), so the receiver leaves sensorReceivers whether or not
     * the blob decoded, and a later part with the same blob id starts a new receiver.
     */
    private class SensorStatusReceiver extends BlobReceiver {

        /**
         * Shadows the outer static logger so this receiver's messages carry their own tag; L()
         * hands it to the base class.
         */
        private final Logger L = new Logger("BSensorHelper-SensorStatusReceiver");

        private final int blobId;

        public SensorStatusReceiver(int blobId) {
            this.blobId = blobId;
        }

        @Override
        @NonNull
        protected Logger L() {
            return L;
        }

        @Override
        protected void onBlob(@NonNull IBlob blob) {
            BSensorStatusImplem sensorStatusImplem = BSensorStatusPacket.decodeRsp(blob);
            if (sensorStatusImplem != null) {
                int sensorId = sensorStatusImplem.getSensorId();

                synchronized (ML) {
                    // A sensor that is neither paired nor available is dropped. For example,
                    // paired=false and available=false removes it, while paired=false and
                    // available=true stores it until the manager status shows discovery has ended.
                    // The removed callback is posted even if the id was not cached.
                    if (!sensorStatusImplem.isPaired() && !sensorStatusImplem.isAvailable()) {
                        ML.sensors.remove(sensorId);
                        notifySensorStatusRemoved(sensorStatusImplem);
                    } else {
                        ML.sensors.put(sensorId, sensorStatusImplem);
                        notifySensorStatus(sensorStatusImplem);
                    }
                }
            } else {
                // A decode failure still reaches done() below, so the receiver is not left in the
                // map.
                L.e("onBlob decodeRsp FAILED");
            }

            done();
        }

        @Override
        protected void onBlobDecodeFailed() {
            L.e("onBlobDecodeFailed");
            done();
        }

        @Override
        protected void onOutOfSequence(IBlobPacket blobPacket, int expectedSeq) {
            L.e("onOutOfSequence");
            done();
        }

        /**
         * Removes this receiver by its blob id under the same lock processPacket uses to look
         * receivers up.
         */
        void done() {
            synchronized (ML) {
                ML.sensorReceivers.remove(blobId);
            }
        }
    }

}
