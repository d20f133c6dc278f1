/*
 * Tracks a connected device's Wi-Fi state over a BLE characteristic. Public send methods encode
 * requests and queue them as write commands, and processPacket turns each response into cached
 * state plus listener callbacks. A scanned network is put together from a data packet and a name
 * packet that share an id, and it is reported or returned only once both have arrived. All shared
 * state lives in ML and is touched only inside synchronized (ML). On device connect a status
 * request is sent; on disconnect the status is cleared, so getWifiStatus returns null until a new
 * status packet arrives.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.intents.WifiIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;
import com.ralrevio.connector.packets.bolt.wifi.BAllowWifiPacket;
import com.ralrevio.connector.packets.bolt.wifi.BConnectHiddenWifiCodec;
import com.ralrevio.connector.packets.bolt.wifi.BConnectWifiCodec;
import com.ralrevio.connector.packets.bolt.wifi.BForgetWifiPacket;
import com.ralrevio.connector.packets.bolt.wifi.BStartWifiScanPacket;
import com.ralrevio.connector.packets.bolt.wifi.BStopWifiScanPacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiNetworkDataPacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiNetworkNamePacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiStatusPacket;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The lint check is suppressed so the Integer-keyed maps below can stay plain HashMaps instead of
 * SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class BWifiHelper extends ControlPointHelper implements BoltWifi {
    
    @NonNull
    private static final Logger logger = new Logger("BWifiHelper");

    /**
     * Groups the state that processPacket and the public getters and send methods share; every
     * read and write of these fields in this class happens while holding the ML monitor.
     */
    private static class MustLock {
        /**
         * Keyed by the network id carried in data and name packets. An entry may hold only one of
         * its two packets. The map is emptied by a stop-scan response and by any status packet
         * that reports no scan in progress.
         */
        @NonNull
        final Map<Integer, WifiNetworkImplem> wifiNetworks  = // GuardedBy("ML")
                new HashMap<Integer, WifiNetworkImplem>();
        
        /**
         * One instance is kept for the whole helper. getWifiStatus returns this same object and
         * listeners receive it too, so its fields change as later packets arrive.
         */
        @NonNull
        final WifiStatusImplem wifiStatus                   = // GuardedBy("ML")
                new WifiStatusImplem();
        
        /**
         * Maps requestId to ssid. An entry is written only after every request part was queued,
         * and is read when a complete hidden-connect response arrives so the callback can report
         * the ssid.
         */
        @NonNull
        final SparseArray<String> connectHiddenWifiReqs     = // GuardedBy("ML")
                new SparseArray<String>();                    // requestId, ssid
        
        /**
         * Maps wifiId to the network passed to sendConnectWifi. It is the fallback for a connect
         * response whose id has already left wifiNetworks.
         */
        @NonNull
        final Map<Integer, BWifiNetwork> connectWifiReqs    = // GuardedBy("ML")
                new HashMap<Integer, BWifiNetwork>();         // wifiId, network
    }
    
    //------------------------------------------------------------------------------------------
    // Implementation classes
    //------------------------------------------------------------------------------------------

    /**
     * BWifiNetworkDataPacket and BWifiNetworkNamePacket can arrive in either order
     */
    private static class WifiNetworkImplem implements BWifiNetwork {
        /**
         * Set once at creation and equal to the key this object is stored under in wifiNetworks.
         */
        final int id;

        /**
         * Stays null until the data packet for this id arrives. Until then the getters return
         * defaults: a zeroed 6-byte bssid, level 0, OPEN, and false for every flag.
         */
        @Nullable
        BWifiNetworkDataPacket.Rsp dataPacket;

        /**
         * Stays null until the name packet for this id arrives, so getSsid returns an empty string
         * before that.
         */
        @Nullable
        BWifiNetworkNamePacket.Rsp namePacket;
        
        public WifiNetworkImplem(int id) {
            this.id = id;
        }
        
        @Override
        public byte[] getBssid() {
            // Without a data packet, each call allocates a new zero-filled 6-byte array.
            return dataPacket != null ? dataPacket.getBssid() : new byte[6];
        }
        
        @Override
        public int getId() {
            return id;
        }
        
        @Override
        public int getSignalLevel() {
            return dataPacket != null ? dataPacket.getLevel() : 0;
        }
        
        @NonNull
        @Override
        public BSecurityType getSecurityType() {
            return dataPacket != null ? dataPacket.getSecurityType() : BSecurityType.OPEN;
        }
        
        @NonNull
        @Override
        public String getSsid() {
            return namePacket != null ? namePacket.getSsid() : "";
        }
        
        @Override
        public boolean isAvailable() {
            return dataPacket != null ? dataPacket.isAvailable() : false;
        }
        
        @Override
        public boolean isConnected() {
            return dataPacket != null ? dataPacket.isConnected() : false;
        }
        
        @Override
        public boolean isSaved() {
            return dataPacket != null ? dataPacket.isSaved() : false;
        }
        
        @Override
        public String toString() {
            return "WifiNetworkImplem [id=" + id + ", dataPacket=" + dataPacket + ", namePacket=" + namePacket + "]";
        }

        @Override
        public boolean hasAuthError() {
            return dataPacket != null ? dataPacket.hasAuthError() : false;
        }
    }
    
    /**
     * Combines the last status packet with the ssid from the name packet whose id is 0xff. The two
     * arrive separately, and either may still be null.
     */
    private static class WifiStatusImplem implements BWifiStatus {

        @Nullable
        String ssid;                    // reported from BWifiNetworkNamePacket 255
        
        @Nullable
        BWifiStatusPacket.Rsp status;   // reported from BWifiStatusPacket

        @NonNull
        @Override
        public WifiIntentListener.WifiConnectionState getConnectionState() {
            return status != null ? status.getConnectionState() : WifiIntentListener.WifiConnectionState.DISCONNECTED;
        }
        
        @Nullable
        @Override
        public String getSsid() {
            return ssid;
        }

        @NonNull
        @Override
        public WifiIntentListener.WifiState getState() {
            return status != null ? status.getState() :  WifiIntentListener.WifiState.DISABLED;
        }

        @Override
        public boolean isScanning() {
            return status != null ? status.isScanning() : false;
        }

        @Override
        public int getSignalLevel() {
            return status != null ? status.signalLevel() : 0;
        }

        boolean isReady() {
            // Until a BWifiStatusPacket arrives our connection and Ssid state are unknown
            return status != null;
        }
        
        @Override
        public String toString() {
            return "WifiStatusImplem [ssid=" + ssid + ", status=" + status + "]";
        }

        @Override
        public boolean isAllowed() {
            return status != null ? status.isAllowed() : false;
        }
    }

    /**
     * Serves as both the container of shared state and the monitor that guards it.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Posted runnables iterate this set on the callback handler while add and remove may run on
     * other threads. Copy-on-write iteration tolerates that, and adding the same listener twice
     * keeps one copy.
     */
    @NonNull    
    private final CopyOnWriteArraySet<BoltWifi.Listener> mListeners = new CopyOnWriteArraySet<Listener>();
    
    public BWifiHelper(@NonNull Observer observer) {
        super(observer, BTLECharacteristic.Type.BOLT_WIFI);
    }
    
    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }
    
    @NonNull
    @Override
    public Map<Integer, BWifiNetwork> getWifiNetworks() {
        // Builds a new map holding only complete networks. For example, id 3 with a data packet
        // but no name packet is left out until its name arrives.
        synchronized (ML) {
            Map<Integer, BWifiNetwork> nws = new HashMap<Integer, BWifiNetwork>();
            for (WifiNetworkImplem nw : ML.wifiNetworks.values()) {
                if (nw.dataPacket != null && nw.namePacket != null) {
                    nws.put(nw.id, nw);
                }
            }
            return nws;
        }
    }

    @Nullable
    @Override
    public BWifiStatus getWifiStatus() {
        synchronized (ML) {
            // Returns null before the first status packet and after onDeviceNotConnected resets
            // it.
            if (ML.wifiStatus.isReady()) {
                return ML.wifiStatus;
            }
            
            return null;
        }
    }
    
    @Override
    protected void onDeviceConnected() {
        logger.i("onDeviceConnected");
        super.onDeviceConnected();
        // The argument 16 is passed through as is. Only registerCapability depends on this check;
        // the status request below is sent either way.
        if (Features.isEnabled(16)) {
            registerCapability(Capability.CapabilityType.BoltWifi);
        } else {
            logger.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
        sendGetWifiStatus();
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Each case casts the packet to the response class that matches its type; types not listed
        // are ignored.
        Packet.Type type = packet.getType();
        
        switch (type) {
        case BStartWifiScanPacket:
        {
            BStartWifiScanPacket.Rsp p = (BStartWifiScanPacket.Rsp) packet;
            notifyStartWifiScanRsp(p.getResult());
        }
        break;
        case BStopWifiScanPacket:
        {
            BStopWifiScanPacket.Rsp p = (BStopWifiScanPacket.Rsp) packet;
            synchronized (ML) {
                // The list is emptied before the stop response is posted to listeners, so a
                // listener that calls getWifiNetworks sees an empty map.
                ML.wifiNetworks.clear();
            }
            notifyStopWifiScanRsp(p.getResult());
        }
        break;
        case BWifiNetworkDataPacket:
        {
            BWifiNetworkDataPacket.Rsp p = (BWifiNetworkDataPacket.Rsp) packet;
            synchronized (ML) {
                int id = p.getId();
                // Get-or-create lets the data and name packets arrive in either order. A
                // notification fires only when the other half is already present, so a complete
                // network is reported again on every later data packet.
                WifiNetworkImplem nw = ML.wifiNetworks.get(id);

                if (nw == null) {
                    nw = new WifiNetworkImplem(id);
                    ML.wifiNetworks.put(id, nw);
                }
                
                nw.dataPacket = p;
                
                if (nw.namePacket != null) {
                    notifyUpdateWifiNetwork(nw);
                }
            }
        }
        break;
        case BWifiNetworkNamePacket:
        {
            BWifiNetworkNamePacket.Rsp p = (BWifiNetworkNamePacket.Rsp) packet;
            synchronized (ML) {
                int id = p.getId();
                // Id 0xff does not name a scanned network. It carries the name of the current
                // network, which goes into the status instead of the list. Listeners hear about it
                // only once a status packet has made the status ready.
                if (id == 0xff) {
                    ML.wifiStatus.ssid = p.getSsid();
                    if (ML.wifiStatus.isReady()) {
                        notifyWifiStatus(ML.wifiStatus);
                    }
                } else {
                    WifiNetworkImplem nw = ML.wifiNetworks.get(id);
    
                    if (nw == null) {
                        nw = new WifiNetworkImplem(id);
                        ML.wifiNetworks.put(id, nw);
                    }
                    
                    nw.namePacket = p;
                    
                    if (nw.dataPacket != null) {
                        notifyUpdateWifiNetwork(nw);
                    }
                }
            }
        }
        break;
        case BWifiStatusPacket:
        {
            BWifiStatusPacket.Rsp p = (BWifiStatusPacket.Rsp) packet;
            synchronized (ML) {
                // The status is stored first, so wifiStatus becomes ready here.
                ML.wifiStatus.status = p;
                // Drops a name left over from an earlier connection whenever the device reports
                // that it is not connected.
                if (!p.getConnectionState().connected()) {
                    ML.wifiStatus.ssid = null;
                }
                // Scan results are discarded whenever a status packet reports that no scan is
                // running.
                if (!p.isScanning()) {
                    ML.wifiNetworks.clear();
                }
                notifyWifiStatus(ML.wifiStatus);
            }
        }
        break;
        case BConnectWifiPacket:
        {
            BConnectWifiCodec.Rsp p = (BConnectWifiCodec.Rsp) packet;
            int wifiId = p.getWifiNetworkId();
            
            synchronized (ML) {
                // A connect response for an id no longer in the map, for example after the list
                // was emptied when scanning stopped, falls back to the network the request was
                // sent for. Only an id known to neither is logged.
                BWifiNetwork nw = ML.wifiNetworks.get(wifiId);
                if (nw == null) {
                    nw = ML.connectWifiReqs.get(wifiId);
                }

                if (nw != null) {
                    notifyConnectRsp(nw, p.getResult());
                } else {
                    logger.e("processPacket BConnectWifiPacket nw not found", wifiId);
                }
            }
        }
        break;
        case BForgetWifiPacket:
        {
            BForgetWifiPacket.Rsp p = (BForgetWifiPacket.Rsp) packet;
            int wifiId = p.getWifiNetworkId();
            
            synchronized (ML) {
                // Unlike a connect response, there is no fallback here. A forget response that
                // arrives after the list was emptied is logged and produces no callback.
                WifiNetworkImplem nw = ML.wifiNetworks.get(wifiId);
                if (nw != null) {
                    notifyForgetRsp(nw, p.getResult());
                } else {
                    logger.e("processPacket BForgetWifiPacket nw not found", wifiId);
                }
            }
        }
        break;
        case BAllowWifiPacket:
        {
            // The same packet class encodes both request and response (see encodeReqRsp), so it is
            // cast directly rather than to a Rsp type.
            BAllowWifiPacket p = (BAllowWifiPacket) packet;
            notifyAllowedRsp(p.isAllowed());
        }
        break;
        case BConnectHiddenWifiRsp:
        {
            BConnectHiddenWifiCodec.Rsp p = (BConnectHiddenWifiCodec.Rsp) packet;
            StdBlobRsp stdBlobRsp = p.getStdBlobRsp();
            StdBlobResultCode stdBlobResultCode = stdBlobRsp.getStdBlobResultCode();
            // Responses whose result code is not complete produce neither a callback nor a log
            // entry here.
            if (stdBlobResultCode.complete()) {
                synchronized (ML) {
                    int requestId = stdBlobRsp.getRequestId();
                    String ssid = ML.connectHiddenWifiReqs.get(requestId);
                    BConnectResult connectResult = p.getConnectResult();
                    // ssid is null when this requestId was never recorded, for example because a
                    // part failed to queue in sendConnectHiddenWifi. Both missing cases are logged
                    // instead of notified.
                    if (ssid != null && connectResult != null) {
                        notifyConnectHiddenWifiRsp(requestId, ssid, connectResult);
                    } else {
                        logger.e("processPacket", type, "bad ssid/connectResult", ssid, connectResult);
                    }
                }
            }
        }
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
    public boolean sendConnectWifi(@NonNull BWifiNetwork wifiNetwork, @NonNull String password) {
        logger.i("sendConnectWifi", wifiNetwork);
        
        int wifiId = wifiNetwork.getId();
        
        synchronized (ML) {
            // The network is recorded before anything is written, so the fallback lookup in
            // processPacket works even if the reply arrives at once. The entry is kept even when
            // the writes fail.
            ML.connectWifiReqs.put(wifiId, wifiNetwork);
        }
        
        // The password is split into as many parts as the current maximum packet size requires.
        Array<byte[]> parts = BConnectWifiCodec.encodeReqParts(wifiId, password, getMaxPacketSize());
        
        boolean ok = true;
        
        int size = parts.size();
        
        for (int i = 0; i < size; i++) {
            byte[] part = parts.get(i);
            // Gives each part its own command id. For example, wifiId 7, part 2 gives 702. Ids
            // from different networks stay distinct only while there are at most 100 parts.
            int id = wifiId*100 + i;
            assert (part != null);
            BTLEQueueResult r = executeWriteCommand(part, Packet.Type.BConnectWifiPacket, id);
            // Keeps queuing the remaining parts after a failure. The method returns false if any
            // single part failed to queue.
            ok &= r.success();
        }
        
        return ok;
    }
    
    @Override
    public boolean sendConnectHiddenWifi(int requestId, @NonNull String ssid, @NonNull String password) {
        logger.i("sendConnectHiddenWifi", ssid);
        
        int maxPacketSize = getMaxPacketSize();

        // Both ssid and password go into the encoded parts, since a hidden network has no scanned
        // id.
        Array<byte[]> parts = BConnectHiddenWifiCodec.encodeReqParts(requestId, ssid, password, maxPacketSize);
        
        boolean ok = true;

        final int size = parts.size();

        for (int i = 0; i < size; i++) {
            byte[] part = parts.get(i);
            assert (part != null);
            // Uses the same id scheme as sendConnectWifi, based on requestId. For example,
            // requestId 4, part 0 gives 400.
            int id = requestId*100 + i;
            BTLEQueueResult r = executeWriteCommand(part, Packet.Type.BConnectHiddenWifiReqPart, id);
            ok &= r.success();
        }
        
        // The ssid is stored only when every part was queued. After a partial failure, any
        // response for this requestId is logged as a bad ssid.
        if (ok) {
            synchronized (ML) {
                ML.connectHiddenWifiReqs.put(requestId, ssid);
            }
        }
        
        return ok;
    }
        
    @Override
    public boolean sendForgetWifi(@NonNull BWifiNetwork wifiNetwork) {
        logger.i("sendForgetWifi", wifiNetwork);

        // The request carries only the network's id; the response is matched back through
        // wifiNetworks.
        byte[] req = BForgetWifiPacket.encodeReq(wifiNetwork.getId());
        BTLEQueueResult result = executeWriteCommand(req, Packet.Type.BForgetWifiPacket);
        return result.success();
    }
    
    @Override
    public boolean sendAllowWifi(boolean allow) {
        logger.i("sendAllowWifi", allow);
        BTLEQueueResult result = executeWriteCommand(BAllowWifiPacket.encodeReqRsp(allow), Packet.Type.BAllowWifiPacket);
        return result.success();
    }

    @Override
    public boolean sendGetWifiStatus() {
        logger.i("sendGetWifiStatus");
        // The reply comes back as a BWifiStatusPacket response. processPacket then stores it and
        // makes getWifiStatus non-null.
        BTLEQueueResult result = executeWriteCommand(BWifiStatusPacket.encodeReq(), Packet.Type.BWifiStatusPacket);
        return result.success();
    }

    @Override
    public boolean sendStartWifiScan() {
        logger.i("sendStartWifiScan");
        // This only queues the request. Scan results arrive later as data and name packets that
        // fill wifiNetworks.
        BTLEQueueResult result = executeWriteCommand(BStartWifiScanPacket.encodeReq(), Packet.Type.BStartWifiScanPacket);
        return result.success();
    }
    
    @Override
    public boolean sendStopWifiScan() {
        logger.i("sendStopWifiScan");
        // The stop response, handled in processPacket, empties the network list.
        BTLEQueueResult result = executeWriteCommand(BStopWifiScanPacket.encodeReq(), Packet.Type.BStopWifiScanPacket);
        return result.success();
    }
    
    //------------------------------------------------------------------------------------------
    // ControlPointHelper Overrides
    //------------------------------------------------------------------------------------------

    @Override
    protected void clearListeners() {
        // Removes every listener at once, so callbacks already posted to the handler find an empty
        // set when they run.
        mListeners.clear();
    }

    @Override
    protected void onDeviceNotConnected() {
        // Only the status is reset here. wifiNetworks and both pending-request maps keep their
        // contents across a disconnect.
        super.onDeviceNotConnected();
        synchronized (ML) {
            ML.wifiStatus.status = null;
            ML.wifiStatus.ssid = null;
        }
    }
    
    //------------------------------------------------------------------------------------------
    // Helpers
    //------------------------------------------------------------------------------------------
    
    private void notifyConnectRsp(@NonNull final BWifiNetwork nw,
            @NonNull final BConnectResult result) {
        logger.v("notifyConnectRsp", result);
        // Nothing is posted when no listener is registered. The set is read again when the
        // runnable runs, so a listener added in between is still called.
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners)
                    listener.onConnectWifiRsp(nw, result);
            }
        });
    }
    
    private void notifyConnectHiddenWifiRsp(final int requestId, @NonNull final String ssid,
            @NonNull final BConnectResult connectResult) {
        // The ssid is not logged here, only the request id and result.
        logger.v("notifyConnectHiddenWifiRsp", requestId, connectResult);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners)
                    listener.onConnectHiddenWifiRsp(requestId, ssid, connectResult);
            }
        });
    }

    /**
     * Reports the device's answer from the allow response packet, not the value that was sent.
     */
    private void notifyAllowedRsp(final boolean allowed) {
        logger.v("notifyAllowedRsp", allowed);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners)
                    listener.onAllowWifiRsp(allowed);
            }
        });
    }

    private void notifyForgetRsp(@NonNull final BWifiNetwork nw,
            @NonNull final BForgetResult result) {
        // nw is the entry that was in wifiNetworks when the response arrived.
        logger.v("notifyForgetRsp", result);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners)
                    listener.onForgetWifiRsp(nw, result);
            }
        });
    }

    /**
     * The result comes straight from the start-scan response. Networks found by the scan are
     * reported separately, through notifyUpdateWifiNetwork.
     */
    private void notifyStartWifiScanRsp(@NonNull final BStartScanResult result) {
        logger.v("notifyStartWifiScanRsp", result);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners)
                	listener.onStartWifiScanRsp(result);
            }
        });
    }

    /**
     * By the time listeners run, wifiNetworks has already been emptied.
     */
    private void notifyStopWifiScanRsp(@NonNull final BStopScanResult result) {
        logger.v("notifyStopWifiScanRsp", result);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners)
                	listener.onStopWifiScanRsp(result);
            }
        });
    }
    
    private void notifyUpdateWifiNetwork(@NonNull final BWifiNetwork wifiNetwork) {
        // Called only while ML is held and only for networks that have both their data and name
        // packets.
        logger.v("notifyUpdateWifiNetwork", wifiNetwork);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners)
                	listener.onWifiScanResult(wifiNetwork);
            }
        });
    }
    
    private void notifyWifiStatus(@NonNull final BWifiStatus status) {
        // status is the shared live instance, so a listener reads whatever fields it holds when
        // the runnable runs, which may reflect a later packet.
        logger.v("notifyWifiStatus", status);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners)
                    listener.onWifiStatus(status);
            }
        });
    }

}
