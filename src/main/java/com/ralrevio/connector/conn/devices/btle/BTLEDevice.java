/*
 * Wraps one Bluetooth LE peripheral as a device: it builds a GATT state machine from the
 * connection parameters, starts the connection in init, and receives every GATT event through an
 * anonymous Parent callback object. When characteristics are discovered it queues notification
 * subscriptions, reads and an RSSI read, then maps each discovered characteristic type to one or
 * more characteristic helpers, creating a helper only if its class is not yet registered and
 * otherwise re-enabling it. Incoming characteristic data is turned into packets and handed on for
 * processing, while connection-state changes go to every helper and then to the observer. A client
 * can take exclusive mode to narrow notifications to chosen characteristics until it releases
 * them.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorCfg;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.ActivityControl_Helper;
import com.ralrevio.connector.conn.characteristics.ActivityDownload_Helper;
import com.ralrevio.connector.conn.characteristics.BaromHelper;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPS_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPW_Helper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CalibrationStatusHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.Conn_Helper;
import com.ralrevio.connector.conn.characteristics.DT_Helper;
import com.ralrevio.connector.conn.characteristics.DWE_Helper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.characteristics.FCP_HelperManager;
import com.ralrevio.connector.conn.characteristics.FD_Helper;
import com.ralrevio.connector.conn.characteristics.GenericCadenceHelper;
import com.ralrevio.connector.conn.characteristics.GenericGradeHelper;
import com.ralrevio.connector.conn.characteristics.GenericPowerHelper;
import com.ralrevio.connector.conn.characteristics.GenericSpeedHelper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.Headwind_Helper;
import com.ralrevio.connector.conn.characteristics.KickrAdvanced_Helper;
import com.ralrevio.connector.conn.characteristics.KickrCfgHelper;
import com.ralrevio.connector.conn.characteristics.KickrSerialCheckHelper;
import com.ralrevio.connector.conn.characteristics.MAM_Helper;
import com.ralrevio.connector.conn.characteristics.RFLKT_Helper;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.characteristics.RunCalib_Helper;
import com.ralrevio.connector.conn.characteristics.SpinDownAdvancedHelper;
import com.ralrevio.connector.conn.characteristics.TempHelper;
import com.ralrevio.connector.conn.characteristics.WCCP_Helper;
import com.ralrevio.connector.conn.characteristics.XMotion_Helper;
import com.ralrevio.connector.conn.characteristics.bolt.BCfgHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BFileHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BFitHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BNotifHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BSensorHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BShareHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BWifiHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BWorkoutHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEControlHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEMeasurementHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEProgramNameHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FESensorInputHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEStateHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEStateNameHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FETypeHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEUserDataControlPointHelper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Final device class; all GATT traffic goes through the single state machine built in the
 * constructor, and all helpers share one observer adapter.
 */
public final class BTLEDevice extends BaseDevice {

    /**
     * Per-device logger whose tag ends in the connection name, so log lines from several connected
     * devices can be told apart.
     */
    @NonNull
    private final Logger logger;

    /**
     * The GATT state machine that owns the connection, the command queue and the discovered
     * characteristic set; every queue, read and disconnect call here is delegated to it.
     */
    @NonNull
    private final BTLEGattSM mBTLEGattSM;

    /**
     * Kept separately from the base class copy so BLE-specific fields such as the product type can
     * be read without a cast.
     */
    @NonNull
    private final BTLEConnectionParams mBTLEConnectionParams;

    /**
     * Instance field initializers run after the super call and before this body, so
     * mBTLEGattSMParent, the helper observer and the exclusive lock already exist when the state
     * machine is built. The constructor only prepares objects; the connection itself starts in
     * init.
     */
    @SuppressLint("SdCardPath")
    public BTLEDevice(@NonNull Context context, @NonNull BTLEConnectionParams btleConnectionParams, @NonNull Observer observer) {
        super(context, btleConnectionParams, observer);

        final String btleName = btleConnectionParams.getName();

        // Logger is created before anything else in the body so the product-specific setup below
        // can already log.
        logger = new Logger("BTLEDevice-" + btleName);
        mBTLEConnectionParams = btleConnectionParams;

        final BluetoothDevice bluetoothDevice = btleConnectionParams.getBluetoothDevice();

        // A fresh configuration object is built from the context and passed only to the state
        // machine.
        HardwareConnectorCfg cfg = new HardwareConnectorCfg(context);
        // The Parent object passed here is the only path by which the state machine reports events
        // back into this device.
        mBTLEGattSM = new BTLEGattSM(mBTLEGattSMParent, cfg, bluetoothDevice, btleName);

        // Product-specific setup only asks the state machine for a large MTU; the request is made
        // before connect, which init calls later.
        final ProductType productType = btleConnectionParams.getProductType();

        // Do any product specific setup here

        switch (productType) {
            // The first two product types listed always ask for a large MTU; any type not listed
            // in this switch asks for none.
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_BOLT:
                mBTLEGattSM.requestLargeMtu();
                break;
            // The third product type asks for a large MTU by default, but the presence of a marker
            // file on external storage turns the request off.
            case WAHOO_ELEMNT_RIVAL:
                boolean requestLargeMtu = true;
                // Any exception thrown while checking the file is swallowed, so the flag keeps its
                // default of true and the large MTU is still requested.
                try {
                    File cfg_file = new File("/sdcard/cfg_rnnr_no_mtu");
                    if (cfg_file.isFile()) {
                        logger.v("BTLEDevice cfg_rnnr_no_mtu cfg found");
                        requestLargeMtu = false;
                    }
                } catch (Exception e) {
                }
                // For example, with no marker file requestLargeMtu stays true and the request is
                // made; with the file present it becomes false and nothing is requested.
                if (requestLargeMtu) {
                    mBTLEGattSM.requestLargeMtu();
                }
                break;
            default:
                break;
        }
    }

    //**********************************************************************************************
    // MUST BE ABLE TO EXCLUSIVE OPER
    //**********************************************************************************************

    private class MustLock {

        /**
         * Id of the client holding exclusive mode; null means no client holds it. Read and written
         * only while synchronized on the enclosing lock object.
         */
        String exclusiveModeClientId = null;
    }

    /**
     * Used both as the monitor and as the holder of the owner id, so the check-and-set of the id
     * is atomic across threads.
     */
    @NonNull
    private final MustLock exclusiveLock = new MustLock();

    /**
     * Grants exclusive mode to one client at a time and then narrows notifications to the given
     * characteristic types. Returns true if the caller already owns it or has just taken it, false
     * if another client holds it; once ownership is taken it returns true whatever the
     * per-characteristic queue results were.
     */
    public boolean requestExclusiveMode(String clientId, @NonNull BTLECharacteristic.Type... exclusiveCharTypes) {
        // Only the ownership check and assignment are inside the lock; the notification changes
        // below run after it is released.
        synchronized (exclusiveLock) {
            // A repeat request by the current owner succeeds without re-queuing any notification
            // changes.
            if (exclusiveLock.exclusiveModeClientId != null) {
                if (exclusiveLock.exclusiveModeClientId.equals(clientId)) {
                    logger.w("requestExclusiveMode", clientId, "already exclusive");
                    return true;
                } else {
                    logger.e("requestExclusiveMode cannot enter", clientId, "busy with", exclusiveLock.exclusiveModeClientId);
                    return false;
                }
            }
            logger.i("requestExclusiveMode", clientId);
            // Ownership is recorded before any notification command is queued, so a competing
            // request arriving meanwhile is refused.
            exclusiveLock.exclusiveModeClientId = clientId;
        }

        // Converted to a list only to use contains; an empty varargs list disables every
        // notification and enables none.
        final List<BTLECharacteristic.Type> exclusiveChars = Arrays.asList(exclusiveCharTypes);
        // The set covers all characteristics the state machine knows, not only those that
        // currently have notifications on.
        final Set<BTLECharacteristic.Type> charTypes = mBTLEGattSM.getAll();

        // Disable the char notifs we do not need
        for (BTLECharacteristic.Type charType : charTypes) {
            // All disables are queued before any enable. Example: known {A, B, C} with exclusive
            // {B} queues disable A, disable C, then enable B.
            if (!exclusiveChars.contains(charType)) {
                final boolean ok = queueSetNotif(charType, false).success();
                logger.ve(ok, "requestExclusiveMode queueSetNotif", charType, "DISABLE", ok ? "OK" : "FAILED");
            }
        }
        // Enable the exclusive char notifs
        for (BTLECharacteristic.Type charType : charTypes) {
            // Enabling goes through queueSetNotif, which maps true to NOTIF, so a characteristic
            // subscribed with INDIC at discovery is re-enabled here as NOTIF.
            if (exclusiveChars.contains(charType)) {
                final boolean ok = queueSetNotif(charType, true).success();
                logger.ve(ok, "requestExclusiveMode queueSetNotif", charType, "ENABLE", ok ? "OK" : "FAILED");
            }
        }

        // Queue failures are only logged, so callers cannot learn from the result whether every
        // subscription change was queued.
        return true;
    }

    /**
     * Releases exclusive mode and restores the subscriptions a normal session uses. Fails and
     * reports an analytics error if no one holds the mode or the caller is not the holder.
     */
    public boolean releaseExclusiveMode(@NonNull String clientId) {
        synchronized (exclusiveLock) {
            // Covers both a release with nothing held and a release by the wrong client; in both
            // cases the held id is left unchanged.
            if ((exclusiveLock.exclusiveModeClientId == null) || (!exclusiveLock.exclusiveModeClientId.equals(clientId))) {
                GoogleAnalytics.error(getContext(), "BTLEGatt", "releaseExclusiveMode",
                        "Invalid client: existing", exclusiveLock.exclusiveModeClientId, ", requesting", clientId);
                return false;
            }
            logger.i("releaseExclusiveMode", clientId);
            exclusiveLock.exclusiveModeClientId = null;
        }

        // The product type decides which characteristics need notifications, matching the rule
        // used when notifications were first set up at discovery.
        final ProductType productType = getBtleConnectionParams().getProductType();
        final Set<BTLECharacteristic.Type> charTypes = mBTLEGattSM.getAll();

        // Disable the char notifs we do not need
        for (BTLECharacteristic.Type charType : charTypes) {
            // Disables are again queued before enables, so the queue never briefly holds extra
            // subscriptions beyond what ends up wanted.
            if (!charType.requiresNotification(productType)) {
                final boolean ok = queueSetNotif(charType, false).success();
                logger.ve(ok, "releaseExclusiveMode queueSetNotif", charType, "DISABLE", ok ? "OK" : "FAILED");
            }
        }
        // Enable the char notifs we need
        for (BTLECharacteristic.Type charType : charTypes) {
            // Restored characteristics are enabled with NOTIF via queueSetNotif; the INDIC choice
            // made at discovery for indicate-only types is not repeated here.
            if (charType.requiresNotification(productType)) {
                final boolean ok = queueSetNotif(charType, true).success();
                logger.ve(ok, "releaseExclusiveMode queueSetNotif", charType, "ENABLE", ok ? "OK" : "FAILED");
            }
        }

        return true;
    }

    /**
     * Drops queued commands of the given packet type from the state machine queue and returns the
     * count the state machine reports.
     */
    public int clearCmdsWithPacketType(@NonNull Packet.Type closedCmdsType) {
        logger.i("clearCmdsWithPacketType", closedCmdsType);
        return mBTLEGattSM.clearCmdsWithPacketType(closedCmdsType);
    }

    //**********************************************************************************************
    // CHARACTERISTIC HELPER OBSERVER
    //**********************************************************************************************

    @NonNull
    private final CharacteristicHelperObserver mCharacteristicHelperObserver = new CharacteristicHelperObserver();

    /**
     * Single adapter handed to every helper, exposing a narrow view of this device: product type,
     * connection state, packet size, capabilities, RSSI requests and upward events.
     */
    private class CharacteristicHelperObserver implements CharacteristicHelper.Observer, FCP_HelperManager.Observer, Conn_Helper.Observer {

        @NonNull
        @Override
        public BTLEDevice getBtleDevice() {
            return BTLEDevice.this;
        }

        @Override
        public int getMaxPacketSize() {
            // Helpers use this to size outgoing writes; the value comes from the state machine and
            // reflects any MTU negotiation.
            return BTLEDevice.this.getMaxPacketSize();
        }

        @Override
        public Capability getCurrentCapability(@NonNull Capability.CapabilityType capabilityType) {
            return BTLEDevice.this.getCurrentCapability(capabilityType);
        }

        @NonNull
        @Override
        public ProductType getProductType() {
            return BTLEDevice.this.getProductType();
        }

        @Override
        public boolean isConnected() {
            return BTLEDevice.this.isConnected();
        }

        @Override
        public void onFirmwareUpgradeRequired(@NonNull String currentVersion, @NonNull String recommendedVersion) {
            // Forwarded straight to the device observer with this device attached, so the app
            // learns which device needs the upgrade.
            getObserver().onFirmwareUpdateRequired(BTLEDevice.this, currentVersion, recommendedVersion);
        }

        @Override
        public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
            getObserver().onNewCapabilityDetected(BTLEDevice.this, capabilityType);
        }

        @Override
        public boolean sendGetRssi() {
            // Routes to the private sendGetRssi, letting helpers queue an RSSI read without access
            // to the state machine.
            return getBtleDevice().sendGetRssi();
        }
    }

    /**
     * Lets callers avoid queuing a second command of a packet type that is already waiting.
     */
    public boolean isPacketTypeQueued(@NonNull Packet.Type packetType) {
        return mBTLEGattSM.isPacketTypeQueued(packetType);
    }

    /**
     * Queues an RSSI read; the value arrives later through onReadRemoteRssi.
     */
    private boolean sendGetRssi() {
        return mBTLEGattSM.queueReadRssi();
    }

    //**********************************************************************************************
    // LIFE CYCLE
    //**********************************************************************************************

    @Override
    public void init() {
        // Starts the connection and registers the connection helper; must be called once after
        // construction, because the constructor does not connect.
        logger.i("init");

        // Connect is requested before the helper exists; events that arrive first still reach
        // helpers only through those registered at that moment.
        mBTLEGattSM.connect();

        // Always have a Conn Helper
        {
            // The connection helper is registered here and never disabled by discovery, so it
            // outlives every rediscovery pass.
            final Conn_Helper helper = new Conn_Helper(mCharacteristicHelperObserver);
            registerHelper(helper);

            // Register the connection capability once, when the helper is created
            helper.registerCapability();
        }
    }

    //**********************************************************************************************
    // BTLE DEVICE
    //**********************************************************************************************

    @Override
    public void disconnect() {
        // Set by either pending action below; when true the real disconnect is postponed so the
        // device can act on the last command.
        boolean delayDisconnect = false;

        // An in-progress firmware upgrade is cancelled first, so the transfer is not cut off
        // mid-stream by the link drop.
        final FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
        if (fcpHelper != null) {
            if (fcpHelper.isFirmwareUpgradeInProgress()) {
                logger.w("disconnect firware upgrade in progress, cancel and delay disconnect");
                fcpHelper.cancelFirmwareUpgrade();
                delayDisconnect = true;
            }
        }

        // Pending display updates are cleared so nothing more is sent to the display while the
        // link is closing.
        final RFLKT_Helper rflktHelper = (RFLKT_Helper) getCharacteristicHelper(RFLKT_Helper.class);
        if (rflktHelper != null) {
            rflktHelper.clearUpdateQueue();
        }

        // Timex watch: send a shutdown and delay the disconnect
        if (getProductType() == ProductType.TIMEX_M054) {
            // Only for this one product type, and only when its connection control point helper
            // exists, a shutdown command is queued before disconnecting.
            final WCCP_Helper wccpHelper = (WCCP_Helper) getCharacteristicHelper(WCCP_Helper.class);

            if (wccpHelper != null) {
                logger.w("disconnect device is timex, send shutdown and delay disconnect");
                wccpHelper.sendShutdown();
                delayDisconnect = true;
            }
        }

        logger.i("disconnect delayDisconnect=", delayDisconnect);
        
        // Either condition delays the disconnect; both together still give only one delay, as the
        // flag is simply true.
        if (delayDisconnect) {
            logger.i("disconnect delaying disconnect");
            // The delay runs on the main handler; the disconnect call happens there even if the
            // device is used from another thread.
            final Handler handler = Handler.main("BTLEDevice-delayDisconnect");
            // Delay is 10 * 1000 ms, i.e. 10 seconds, after which the state machine is told to
            // disconnect whatever its state then is.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.i("disconnect delay complete");
                    mBTLEGattSM.disconnect();
                }
            }, 10 * 1000);
        } else {
            logger.i("disconnect");
            // With nothing pending the state machine disconnects at once.
            mBTLEGattSM.disconnect();
        }
    }

    @Override
    @NonNull
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Same value as getSensorConnectionState; both read the state machine directly.
        return mBTLEGattSM.getSensorConnectionState();
    }

    /**
     * Returns the checker held by the firmware manager, or null when no firmware manager is
     * registered.
     */
    @Nullable
    public FirmwareChecker2 getFirmwareChecker() {
        FCP_HelperManager helper = getFirmwareControlPointHelper();
        if (helper != null) {
            return helper.getFirmwareChecker();
        }
        return null;
    }

    /**
     * @return null if this device has no {@link FCP_HelperManager}
     */
    @Nullable
    public FCP_HelperManager getFirmwareControlPointHelper() {
        // Looked up by class in the helper registry, so it exists only after discovery (or a DFU
        // pass) has registered it.
        return (FCP_HelperManager) getCharacteristicHelper(FCP_HelperManager.class);
    }

    /**
     * @return the max size of an outgoing packet
     */
    public int getMaxPacketSize() {
        // Delegated to the state machine, whose value can change once a larger MTU is negotiated.
        return mBTLEGattSM.getMaxPacketSize();
    }

    public HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
        return mBTLEGattSM.getSensorConnectionState();
    }

    /**
     * Passes the reason to the state machine and logs it; how the interruption is handled is up to
     * the state machine.
     */
    public void interrupt(@NonNull String reason) {
        logger.i("interrupt", reason);
        mBTLEGattSM.interrupt(reason);
    }

    /**
     * Warns the state machine that the device's characteristics are about to change, with the
     * reason logged here first.
     */
    public void setCharChangeImminent(@NonNull String reason) {
        logger.i("setCharChangeImminent", reason);
        mBTLEGattSM.setCharChangeImminent(reason);
    }

    /**
     * Reads the connected flag from the state machine; helpers see the same value through the
     * observer adapter.
     */
    public boolean isConnected() {
        return mBTLEGattSM.isConnected();
    }

    /**
     * Queues a read; the data comes back through onCharacteristicRead and is parsed like a
     * notification.
     */
    @NonNull
    public BTLEQueueResult queueRead(@NonNull BTLECharacteristic.Type charType) {
        return mBTLEGattSM.queueRead(charType);
    }

    /**
     * Only NOTIF or DISABLE can be requested here; indications are set up only during discovery.
     */
    @NonNull
    public BTLEQueueResult queueSetNotif(@NonNull BTLECharacteristic.Type charType, boolean enable) {
        return mBTLEGattSM.queueSetNotif(charType, enable ? BTLECommandSetNotifType.NOTIF : BTLECommandSetNotifType.DISABLE);
    }

    /**
     * Queues a write tagged with a packet type and id, which is what clearCmdsWithPacketType and
     * isPacketTypeQueued match on.
     */
    @NonNull
    public BTLEQueueResult queueWrite(@NonNull BTLECharacteristic.Type charType, @NonNull byte[] bytes, @NonNull Packet.Type packetType, int id) {
        return mBTLEGattSM.queueWrite(charType, bytes, packetType, id);
    }

    //**********************************************************************************************
    // BTLE PACKET PROCESSING
    //**********************************************************************************************

    private boolean isLegacyCpmmDevice() {
        // False when no firmware manager is registered, so power data parses as non-legacy until
        // that manager exists and says otherwise.
        final FCP_HelperManager fcph = (FCP_HelperManager) getCharacteristicHelper(FCP_HelperManager.class);
        return (fcph != null) && fcph.isLegacyCpmmDevice();
    }

    /**
     * Supplies the base class with this device's logger so shared code logs under the same tag.
     */
    @Override
    protected @NonNull
    Logger L() {
        return logger;
    }

    //**********************************************************************************************
    // BTLEGattSM
    //**********************************************************************************************

    @NonNull
    private final BTLEGattSM.Parent mBTLEGattSMParent = new BTLEGattSM.Parent() {

        // The state machine gets its context from the device rather than holding its own.
        @NonNull
        @Override
        public Context getContext() {
            return BTLEDevice.this.getContext();
        }

        // Lets the state machine ask whether BLE discovery is running, as seen by the observer.
        @Override
        public boolean isDiscovering() {
            return getObserver().isDiscovering(HardwareConnectorTypes.NetworkType.BTLE);
        }

        // Notifications and indications go through the same parsing path as successful reads.
        @Override
        public void onCharacteristicChanged(@NonNull BTLECharacteristic.Type charType, @NonNull byte[] data) {
            processCharacteristic(charType, data);
        }

        // Only a successful read with data is parsed. A failed read is logged at verbose level
        // only, while a successful read with null data is logged as an error; neither reaches the
        // helpers.
        @Override
        public void onCharacteristicRead(@NonNull BTLECharacteristic.Type charType, boolean ok, @Nullable byte[] data) {
            if (!ok) {
                logger.v("onCharacteristicRead", charType, "FAILED");
            } else if (data == null) {
                logger.e("onCharacteristicRead", charType, "no data");
            } else {
                processCharacteristic(charType, data);
            }
        }

        // Write results, connection polls and notification-set results are accepted but ignored by
        // this device.
        @Override
        public void onCharacteristicWrite(@NonNull BTLECharacteristic.Type charType, boolean ok) {
        }

        @Override
        public void onConnectedPoll(long connectedTimeSec) {
        }

        @Override
        public void onSetNotifResult(@NonNull BTLECharacteristic.Type charType, boolean ok) {
        }

        // Every state change is fanned out to helpers before the observer is told.
        @Override
        public void onDeviceConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {
            logger.d("<< onDeviceConnectionStateChanged", sensorConnectionState);

            // Disabled helpers are included too, since the loop covers every registered helper.
            for (CharacteristicHelper helper : mHelpers.values()) {
                helper.onDeviceConnectionStateChanged(sensorConnectionState);
            }
            // The observer hears after the helpers, so by the time the app reacts the helpers have
            // already updated for the new state.
            getObserver().onDeviceConnectionStateChanged(BTLEDevice.this, sensorConnectionState); // bubble up

            // Each change into any connected state records a connection event in analytics with
            // the product type.
            if (sensorConnectionState.isConnected()) {
                GoogleAnalytics.btConnected(getContext(), getProductType());
            }
        }

        // Errors reach only the observer, so helpers never see them and must learn of trouble
        // through connection-state changes.
        @Override
        public void onDeviceError(@NonNull HardwareConnectorEnums.SensorConnectionError sensorConnectionError) {
            logger.w("<< onDeviceError", sensorConnectionError);

            // NOTE We do not pass this to CharacteristicHelpers, only out to the app

            getObserver().onDeviceError(BTLEDevice.this, sensorConnectionError); // bubble up
        }

        // Called from processCharacteristic once data has become a packet; the base processing
        // takes over from here.
        public void onPacketReceived(@NonNull Packet packet) {
            processPacket(packet);
        }

        // The newest RSSI is saved on the connection parameters before the connection helper is
        // notified, so anything reading the params during that call sees the new value.
        @Override
        public void onReadRemoteRssi(int rssi) {
            logger.d("<< onReadRemoteRssi", rssi);
            getConnectionParams().setRssi(rssi);

            // Normally always present, since init registers it, but the null check covers an RSSI
            // reply arriving before init has done so.
            Conn_Helper connHelper = (Conn_Helper) getCharacteristicHelper(Conn_Helper.class);
            if (connHelper != null) {
                connHelper.onRssi(rssi);
            }
        }

        // Discovery requests from the state machine are forwarded to the observer and limited to
        // the BLE network type.
        @NonNull
        @Override
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener) {
            return getObserver().startDiscovery(discoveryListener, HardwareConnectorTypes.NetworkType.BTLE);
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
            getObserver().stopDiscovery(discoveryListener);
        }

        // Runs after service discovery. It queues subscriptions, reads and an RSSI read, then
        // disables all helpers except the connection helper and re-enables or creates those whose
        // characteristics were found. The set passed in is modified here; BOLT_FIT is removed when
        // BOLT_FILE is present.
        @Override
        public void onCharacteristicsDiscovered(@NonNull Set<BTLECharacteristic.Type> charTypes) {
            // The removal below is attempted only when BOLT_FILE is present, and logged only if
            // BOLT_FIT was in the set, so the BOLT_FIT subscription and helper are skipped in that
            // case.
            logger.d("<< onCharacteristicsDiscovered", charTypes.size());

            // When BOLT_FILE is present, BOLT_FIT is ignored in its favour
            if (charTypes.contains(BTLECharacteristic.Type.BOLT_FILE) && charTypes.remove(BTLECharacteristic.Type.BOLT_FIT)) {
                logger.i("onCharacteristicsDiscovered BOLT_FILE found, ignoring BOLT_FIT ");
            }

            // Deal with notifications first
            for (BTLECharacteristic.Type charType : charTypes) {
                // Indication takes priority; a type that needs neither indication nor notification
                // (for this product type) gets no subscription.
                if (charType.requiresIndicate()) {
                    mBTLEGattSM.queueSetNotif(charType, BTLECommandSetNotifType.INDIC);
                } else if (charType.requiresNotification(getProductType())) {
                    mBTLEGattSM.queueSetNotif(charType, BTLECommandSetNotifType.NOTIF);
                }
            }

            // Then read any readable chars
            for (BTLECharacteristic.Type charType : mBTLEGattSM.getReadableCharTypes()) {
                // Reads use the state machine's own readable list rather than the filtered set
                // passed in, so the BOLT_FIT removal above does not affect which reads are queued.
                mBTLEGattSM.queueRead(charType);
            }

            // Then request RSSI
            mBTLEGattSM.queueReadRssi();

            // BTLEDevice common characteristic handling

            final Context context = getContext();
            // The device's own helper map, not a copy: a helper registered for one characteristic
            // in this pass is found, not registered twice, by another that drives it too.
            final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> helpers = mHelpers;

            // Disable all the helpers; those with discovered characteristics are enabled again below
            for (CharacteristicHelper helper : helpers.values()) {
                // The connection helper is the one helper never disabled, as it must keep tracking
                // the link whatever is discovered.
                if (helper instanceof Conn_Helper) continue; // always enabled
                // Helpers whose characteristics are absent this time stay registered but disabled,
                // which keeps their state for a later discovery that finds them again.
                helper.disable();
            }

            // Make sure we have a RFLKT_Helper if we have both the required characteristics
            {
                // The display helper needs both control points; with only one, nothing is created
                // and just a warning is logged.
                final boolean dcpCh = charTypes.contains(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);
                final boolean dtcpCh = charTypes.contains(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT);

                // Both present: an existing display helper is enabled again, otherwise a new one
                // is built for the two characteristic types and registered.
                if (dcpCh && dtcpCh) {
                    CharacteristicHelper helper = helpers.get(RFLKT_Helper.class);

                    if (helper != null) {
                        logger.i("onCharacteristicsDiscovered special RFLKT helper already exists");
                        helper.enable();
                    } else {
                        logger.i("onCharacteristicsDiscovered special RFLKT helper created");
                        helper = new RFLKT_Helper(mCharacteristicHelperObserver, BTLECharacteristic.Type.DISPLAY_CONTROL_POINT,
                                BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, context);
                        registerHelper(helper);
                    }
                } else if (dcpCh || dtcpCh) {
                    // Logs which of the two was found, e.g. true, false means only the display
                    // control point was seen.
                    logger.w("onCharacteristicsDiscovered insufficient characteristics for RFLKT", dcpCh, dtcpCh);
                }
            }

            // Make sure we have a Batt_Helper if we have one or more of the required characteristics
            {
                // Any one of the three battery characteristics is enough for the battery helper,
                // which also receives the state machine directly.
                final boolean battLev = charTypes.contains(BTLECharacteristic.Type.BATTERY_LEVEL);
                final boolean battLevState = charTypes.contains(BTLECharacteristic.Type.BATTERY_LEVEL_STATE);
                final boolean battPowState = charTypes.contains(BTLECharacteristic.Type.BATTERY_POWER_STATE);

                // For example, a device with only the battery level characteristic still gets a
                // battery helper.
                if (battLev || battLevState || battPowState) {
                    CharacteristicHelper helper = helpers.get(Batt_Helper.class);

                    if (helper != null) {
                        logger.i("onCharacteristicsDiscovered special battery helper already exists");
                        helper.enable();
                    } else {
                        logger.i("onCharacteristicsDiscovered special battery helper created");
                        helper = new Batt_Helper(mCharacteristicHelperObserver, mBTLEGattSM);
                        registerHelper(helper);
                    }
                }
            }

            // Make sure we always have a DeviceInfo_Helper
            {
                // Created or re-enabled on every discovery pass, whatever characteristics were
                // found.
                CharacteristicHelper helper = helpers.get(DeviceInfo_Helper.class);

                if (helper != null) {
                    logger.i("onCharacteristicsDiscovered special device info helper already exists");
                    helper.enable();
                } else {
                    logger.i("onCharacteristicsDiscovered special device info helper created");
                    // The connection parameter id is passed to the device info helper along with
                    // the context, the observer adapter and this device.
                    final String cpId = getConnectionParams().getId();
                    helper = new DeviceInfo_Helper(getContext(), cpId, mCharacteristicHelperObserver, BTLEDevice.this);
                    registerHelper(helper);
                }
            }

            // Nordic DFU (Gen3)
            {
                // This DFU generation needs both its control point and packet characteristics;
                // having only one is logged as an error and nothing else happens.
                final boolean dfuControlPointCh = charTypes.contains(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT);
                final boolean dfuPacketCh = charTypes.contains(BTLECharacteristic.Type.NORDIC_DFU_PACKET);


                if (dfuControlPointCh && dfuPacketCh) {
                    // Looked up before the per-characteristic loop, so only a firmware manager
                    // already registered at this point is found.
                    final FCP_HelperManager fcpHelper = BTLEDevice.this.getFirmwareControlPointHelper();

                    // An existing manager is told these DFU characteristics are available; no new
                    // helper is created for this generation.
                    if (fcpHelper != null) {
                        fcpHelper.setDfuCharacteristicsRcvdGen3();
                    } else {
                        logger.e("onCharacteristicsDiscovered nordic dfu characteristics received, but no firmware helper found");
                        // Without a firmware manager the app is told via an unexpected-DFU-device
                        // error, and discovery then continues.
                        getObserver().onDeviceError(BTLEDevice.this, HardwareConnectorEnums.SensorConnectionError.BTLE_UNEXPECTED_DFU_DEVICE);
                    }
                } else if (dfuControlPointCh || dfuPacketCh) {
                    logger.e("onCharacteristicsDiscovered only one nordic dfu characteristic received", dfuControlPointCh, dfuPacketCh);
                }
            }

            // Wahoo DFU (Gen4)
            {
                // The second DFU generation also needs both characteristics; one alone is only
                // logged.
                final boolean dfuControlPointCh = charTypes.contains(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT);
                final boolean dfuPacketCh = charTypes.contains(BTLECharacteristic.Type.WAHOO_DFU_PACKET);


                // Unlike the previous generation, a missing firmware manager is created here (with
                // true as its second argument) instead of reporting an error.
                if (dfuPacketCh && dfuControlPointCh) {
                    final FCP_HelperManager fcpHelper = BTLEDevice.this.getFirmwareControlPointHelper();

                    if (fcpHelper != null) {
                        fcpHelper.setDfuCharacteristicsRcvdGen4();
                    } else {
                        // The later FIRMWARE_CONTROL_POINT case will find this manager and just
                        // enable it instead of making a second one.
                        FCP_HelperManager helper = new FCP_HelperManager(getContext(), true, mCharacteristicHelperObserver);
                        registerHelper(helper);
                    }
                } else if (dfuControlPointCh || dfuPacketCh) {
                    logger.e("onCharacteristicsDiscovered only one wahoo dfu characteristic received", dfuControlPointCh, dfuPacketCh);
                }
            }

            // Firmware control point and firmware debug
            {
                // The firmware debug helper needs both the firmware control point and the debug
                // characteristic.
                final boolean firmwareCpCh = charTypes.contains(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
                final boolean firmwareDebugCh = charTypes.contains(BTLECharacteristic.Type.FIRMWARE_DEBUG);

                // This is separate from the firmware manager, which the per-characteristic loop
                // creates from the control point alone.
                if (firmwareCpCh && firmwareDebugCh) {
                    CharacteristicHelper helper = helpers.get(FD_Helper.class);

                    if (helper != null) {
                        logger.i("onCharacteristicsDiscovered special FD_Helper already exists");
                        helper.enable();
                    } else {
                        logger.i("onCharacteristicsDiscovered special FD_Helper created");
                        helper = new FD_Helper(mCharacteristicHelperObserver, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT,
                                BTLECharacteristic.Type.FIRMWARE_DEBUG);
                        registerHelper(helper);
                    }
                }
            }

            // Characteristic specific handling

            for (BTLECharacteristic.Type charType : charTypes) {
                // Each case uses the same get-or-create pattern: look up by helper class, enable
                // if found, otherwise construct and register.
                CharacteristicHelper helper;

                // One characteristic may drive several helpers and one helper may be reached from
                // several characteristics; the shared registry keeps each helper class to one
                // instance.
                switch (charType) {
                    case CYC_POWER_METER_CONTROL_POINT:
                        // The power meter control point helper is given its characteristic type;
                        // the measurement helper below is not.
                        helper = helpers.get(CPMCPS_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new CPMCPS_Helper(mCharacteristicHelperObserver, BTLECharacteristic.Type.CYC_POWER_METER_CONTROL_POINT);
                            registerHelper(helper);
                        }
                        break;

                    case CYC_POWER_METER_MEASUREMENT:
                        helper = helpers.get(CPMM_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new CPMM_Helper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;

                    case CYC_SPEED_CADENCE_MEASUREMENT:
                        helper = helpers.get(CSCM_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new CSCM_Helper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;

                    // The firmware manager here is built with false as its second argument, unlike
                    // the one made in the DFU block above.
                    case FIRMWARE_CONTROL_POINT:
                        helper = helpers.get(FCP_HelperManager.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FCP_HelperManager(context, false, mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;

                    case RUN_SPEED_CADENCE_MEASUREMENT:
                        helper = helpers.get(RSCM_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new RSCM_Helper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;

                    // Both motion characteristics map to the same three helpers; if both are
                    // present, the second pass finds them and only enables them again.
                    case MOTION_ANALYSIS_MEASUREMENT:
                    case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
                        helper = helpers.get(MAM_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new MAM_Helper(context, mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        // The same characteristic also needs this helper; it is created beside the
                        // motion helper rather than being chosen instead of it.
                        helper = helpers.get(DT_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new DT_Helper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        helper = helpers.get(XMotion_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new XMotion_Helper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;

                    // One control point feeds three helpers; two of them are told the
                    // characteristic type and the activity control helper is not.
                    case TICKRX_CONTROL_POINT:
                        // Activity Download, Run Calibration & Activity Control Helpers
                        helper = helpers.get(ActivityDownload_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new ActivityDownload_Helper(mCharacteristicHelperObserver, BTLECharacteristic.Type.TICKRX_CONTROL_POINT);
                            registerHelper(helper);
                        }
                        // The run calibration helper also needs the context, unlike the activity
                        // download helper sharing this control point.
                        helper = helpers.get(RunCalib_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new RunCalib_Helper(context, mCharacteristicHelperObserver, BTLECharacteristic.Type.TICKRX_CONTROL_POINT);
                            registerHelper(helper);
                        }
                        helper = helpers.get(ActivityControl_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new ActivityControl_Helper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;

                    // One environmental characteristic drives three helpers; only the first of
                    // them takes the context.
                    case DISPLAY_WAHOO_ENVIRONMENTAL:
                        helper = helpers.get(DWE_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new DWE_Helper(context, mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        helper = helpers.get(BaromHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BaromHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        helper = helpers.get(TempHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new TempHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;

                    // This heart rate helper may already exist from GYMCONN_FE_MEASUREMENT, found
                    // earlier in the same set, in which case it is only enabled.
                    case HEARTRATE_MEASUREMENT:
                        // Standard BTLE Heart Rate Measurement
                        helper = helpers.get(HRM_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new HRM_Helper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;

                    case WAHOO_HEADWIND_CONTROL_POINT:
                        helper = helpers.get(Headwind_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new Headwind_Helper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;

                    case WAHOO_ADVANCED_TRAINER_CONTROL_POINT:
                        helper = helpers.get(KickrAdvanced_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new KickrAdvanced_Helper(mCharacteristicHelperObserver, BTLECharacteristic.Type.WAHOO_ADVANCED_TRAINER_CONTROL_POINT);
                            registerHelper(helper);
                        }
                        break;

                    case WAHOO_CONNECTION_CONTROL_POINT:
                        helper = helpers.get(WCCP_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new WCCP_Helper(mCharacteristicHelperObserver, BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT);
                            registerHelper(helper);
                        }
                        break;

                    // The trainer control point drives five helpers; all but the first are given
                    // the characteristic type, and only the first takes the context.
                    case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                        helper = helpers.get(CPMCPW_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new CPMCPW_Helper(mCharacteristicHelperObserver, getContext());
                            registerHelper(helper);
                        }
                        // Each helper on this control point is looked up on its own, so an
                        // existing one is enabled even if others are missing.
                        helper = helpers.get(SpinDownAdvancedHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new SpinDownAdvancedHelper(mCharacteristicHelperObserver, BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
                            registerHelper(helper);
                        }
                        helper = helpers.get(CalibrationStatusHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new CalibrationStatusHelper(mCharacteristicHelperObserver, BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
                            registerHelper(helper);
                        }
                        helper = helpers.get(KickrCfgHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new KickrCfgHelper(mCharacteristicHelperObserver, BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
                            registerHelper(helper);
                        }
                        helper = helpers.get(KickrSerialCheckHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new KickrSerialCheckHelper(mCharacteristicHelperObserver, BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
                            registerHelper(helper);
                        }
                        break;

                    case BOLT_WIFI:
                        helper = helpers.get(BWifiHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BWifiHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    case BOLT_SENSOR:
                        helper = helpers.get(BSensorHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BSensorHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    case BOLT_CFG:
                        helper = helpers.get(BCfgHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BCfgHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    case BOLT_SHARE:
                        helper = helpers.get(BShareHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BShareHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    case BOLT_WORKOUT:
                        helper = helpers.get(BWorkoutHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BWorkoutHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    // Reached only when BOLT_FILE was not discovered, since BOLT_FIT was removed
                    // from the set earlier in that case.
                    case BOLT_FIT:
                        helper = helpers.get(BFitHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BFitHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    // When BOLT_FILE is present this helper replaces the BOLT_FIT one; an existing
                    // BOLT_FIT helper stays disabled from the disable pass.
                    case BOLT_FILE:
                        helper = helpers.get(BFileHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BFileHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    case BOLT_NOTIF:
                        helper = helpers.get(BNotifHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BNotifHelper(mCharacteristicHelperObserver, BTLECharacteristic.Type.BOLT_NOTIF);
                            registerHelper(helper);
                        }
                        break;

                    // One fitness equipment measurement characteristic drives six helpers,
                    // covering the measurement itself plus heart rate, speed, power, cadence and
                    // grade.
                    case GYMCONN_FE_MEASUREMENT:
                        helper = helpers.get(FEMeasurementHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FEMeasurementHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        // Shares the heart rate helper class with HEARTRATE_MEASUREMENT, so a
                        // device offering both ends up with one instance.
                        helper = helpers.get(HRM_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new HRM_Helper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        helper = helpers.get(GenericSpeedHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new GenericSpeedHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        helper = helpers.get(GenericPowerHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new GenericPowerHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        helper = helpers.get(GenericCadenceHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new GenericCadenceHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        helper = helpers.get(GenericGradeHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new GenericGradeHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    case GYMCONN_FE_STATE:
                        helper = helpers.get(FEStateHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FEStateHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    case GYMCONN_FE_STATE_NAME:
                        helper = helpers.get(FEStateNameHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FEStateNameHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    case GYMCONN_FE_TYPE:
                        helper = helpers.get(FETypeHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FETypeHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    case GYMCONN_FE_PROGRAM_NAME:
                        helper = helpers.get(FEProgramNameHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FEProgramNameHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT:
                        helper = helpers.get(FESensorInputHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FESensorInputHelper(mCharacteristicHelperObserver, BTLECharacteristic.Type.GYMCONN_FE_SENSOR_MEASUREMENT_INPUT);
                            registerHelper(helper);
                        }
                        break;
                    case GYMCONN_FE_USER_DATA_CONTROL_POINT:
                        helper = helpers.get(FEUserDataControlPointHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FEUserDataControlPointHelper(mCharacteristicHelperObserver, BTLECharacteristic.Type.GYMCONN_FE_USER_DATA_CONTROL_POINT);
                            registerHelper(helper);
                        }
                        break;
                    case GYMCONN_FE_CONTROL_CONTROL_POINT:
                        helper = helpers.get(FEControlHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FEControlHelper(mCharacteristicHelperObserver, BTLECharacteristic.Type.GYMCONN_FE_CONTROL_CONTROL_POINT);
                            registerHelper(helper);
                        }
                        break;

                    // Characteristic types without a case here still get subscriptions and reads,
                    // but no helper of their own.
                    default:
                        break;
                }
            }
        }

        // Turns raw characteristic bytes into a packet and passes it on; both notifications and
        // successful reads end up here.
        private void processCharacteristic(@NonNull BTLECharacteristic.Type charType, @NonNull byte[] data) {
            // Empty payloads are dropped with a warning and never reach packet creation.
            if (data.length == 0) {
                logger.w("processCharacteristic 0 length packet", charType);
                return;
            }

            Packet packet;

            // Power measurement packets are the one case parsed with extra context: whether the
            // firmware manager reports a legacy device.
            if (charType == BTLECharacteristic.Type.CYC_POWER_METER_MEASUREMENT) {
                // Evaluated per packet, so the result follows the firmware manager once it is
                // registered or updated.
                final boolean legacy = isLegacyCpmmDevice();
                packet = Packet.create_CPMM_Packet(data, legacy);
            } else {
                // All other types use the generic factory keyed on the characteristic type.
                packet = Packet.create(charType, data);
            }

            // A null packet means the factory could not parse the bytes; these are logged and
            // dropped.
            if (packet != null) {
                logger.v("Packet.create", charType, packet, Arrays.toString(data));
                onPacketReceived(packet);
            } else {
                logger.e("Packet.create FAILED", charType, Arrays.toString(data));
            }
        }

    };

    /**
     * Shows the device name and the connection parameter id.
     */
    @Override
    public String toString() {
        return "BTLEDevice [name=" + getName() + ", addr=" + getConnectionParams().getId() + "]";
    }

    /**
     * Package-private access to the BLE-specific connection parameters, used by
     * releaseExclusiveMode for the product type.
     */
    @NonNull
    BTLEConnectionParams getBtleConnectionParams() {
        return mBTLEConnectionParams;
    }
}
