/*
 * Base class for ANT+ sensors that turns plugin access results and device-state reports into the
 * sensor's connection states, and passes each change to the registered characteristic helpers and
 * then to the device observer. The flow is: connect() calls the subclass's requestAccess, which
 * reports back through onConnectionResultReceived. On success, the plugin handle is stored, and
 * RSSI, device-info and battery events are subscribed. Their callbacks build packets that are sent
 * on through processPacket. The state holder is both the lock and the shared flag set. Every
 * transition is posted to the handler, so it takes effect after the call that asked for it. A
 * disconnect request stops retries and releases handles, including any that arrive later.
 */
package com.ralrevio.connector.conn.devices.antplus.sensor;

import static com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState.CONNECTED;
import static com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState.CONNECTING;
import static com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
import static com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState.DISCONNECTING;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IDeviceStateChangeReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IBatteryStatusReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IManufacturerIdentificationReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IProductInformationReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IRssiReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc.IVersionAndModelReceiver;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams.AntSensorType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.conn.devices.antplus.AntPlusDevice;
import com.ralrevio.connector.conn.devices.antplus.AntPlusManufacturer;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract superclass of all ANT+ device classes.
 */
public abstract class AntPlusSensor extends AntPlusDevice {

    /**
     * Created in the constructor with a tag that includes the connection parameters' name.
     */
    protected final Logger L;
    
    /**
     * Connection state allowing synchronization.
     */
    private class ConnectionStateHolder {
        /**
         * Set by disconnect() and cleared by connect(). While true, a DEAD state maps to
         * DISCONNECTED instead of a retry, a search timeout is not retried, and a late successful
         * access result is released at once.
         */
        boolean disconnectRequested = false;
        /**
         * After construction, only the posted runnable in updateConnectionState writes this field.
         * Readers use getConnectionState under the same lock.
         */
        SensorConnectionState connectionState = DISCONNECTED;
    }

    /*
     * State variables
     */

    private final ConnectionStateHolder state = new ConnectionStateHolder();
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the sensor. Every state transition and every delayed access retry runs there, in posting
     * order.
     */
    private final Handler handler = new Handler();
    /**
     * Plugin handles from successful access requests. disconnect releases each one and empties the
     * set.
     */
    private final Set<AntPluginPcc> apis = new HashSet<>(1);

    /*
     * Capability helpers
     */

    private final CharacteristicHelper.Observer helperObserver = new CharacteristicHelper.Observer() {

        @Override
        public Capability getCurrentCapability(CapabilityType capabilityType) {
            return AntPlusSensor.this.getCurrentCapability(capabilityType);
        }

        // Reads the state under the lock, so helpers see CONNECTED only once the posted transition
        // has run.
        @Override
        public boolean isConnected() {
            return getConnectionState() == SensorConnectionState.CONNECTED;
        }

        @Override
        public ProductType getProductType() {
            return AntPlusSensor.this.getProductType();
        }

        @Override
        public void onNewCapabilityDetected(CapabilityType capabilityType) {
            getObserver().onNewCapabilityDetected(AntPlusSensor.this, capabilityType);
        }
    };

    /**
     * Returns the same observer the constructor gives to both of its helpers.
     */
    protected CharacteristicHelper.Observer getHelperObserver() {
        return helperObserver;
    }

    /**
     * Maps plugin device states onto sensor connection states. It also receives states chosen by
     * the access-result handlers below, such as DEAD for a failure or CLOSED for a cancel.
     */
    private final IDeviceStateChangeReceiver deviceStateReceiver = new IDeviceStateChangeReceiver() {

        // Retries access 2000 ms later, but only if the sensor is still CONNECTING at that point.
        // This retry is posted after the CONNECTING transition on the same handler, so that
        // transition has already run when the check happens, unless a later one replaced it.
        private void scheduleRequestAccess() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (state) {
                        if (CONNECTING == getConnectionState()) {
                            // Still in connecting state
                            requestAccess(getContext());
                        }
                        // else - state changed again so just ignore
                    }
                }
            }, 2000);
        }

        @Override
        public void onDeviceStateChange(DeviceState newDeviceState) {
            synchronized (state) {
                L.d("IDeviceStateChangeReceiver.onDeviceStateChange=" + newDeviceState);

                // Starts from the current value so that UNRECOGNIZED leaves it unchanged.
                // updateConnectionState then drops it as no change.
                SensorConnectionState connectionState = state.connectionState;

                switch (newDeviceState) {
                    case CLOSED:
                        connectionState = DISCONNECTED;
                        break;

                    case DEAD:
                        // DEAD counts as a lost link to reconnect unless a disconnect was asked
                        // for. For example, DEAD while connected with no request gives CONNECTING,
                        // and a new requestAccess follows 2000 ms later.
                        if (state.disconnectRequested) {
                            connectionState = DISCONNECTED;
                        } else {
                            connectionState = CONNECTING;
                            scheduleRequestAccess();
                        }
                        break;

                    case SEARCHING:
                        connectionState = CONNECTING;
                        break;

                    case TRACKING:
                        connectionState = CONNECTED;
                        break;

                    case UNRECOGNIZED:
                        L.w("Unrecognized device state reported, ignoring");
                        break;
                }

                // Posted rather than applied here, so the new state takes effect after this
                // callback returns.
                updateConnectionState(connectionState);
            }
        }
    };

    /*
     * RSSI
     */

    private void subscribeRssi(AntPluginPcc api) {
        // Only the common and legacy-common plugin types are given the RSSI receiver. For any
        // other handle type, nothing is subscribed.
        if (api instanceof AntPlusCommonPcc) {
            AntPlusCommonPcc api1 = (AntPlusCommonPcc) api;
            L.d("Subscribing for (common) RSSI Event");
            api1.subscribeRssiEvent(mRssiReceiver);
        } else if (api instanceof AntPlusLegacyCommonPcc) {
            AntPlusLegacyCommonPcc api2 = (AntPlusLegacyCommonPcc) api;
            L.d("Subscribing for (legacy common) RSSI Event");
            api2.subscribeRssiEvent(mRssiReceiver);
        }
    }

    private void updateRssi(int rssi) {
        // The reading arrives as a positive dBm value and is stored without conversion.
        getConnectionParams().setRssi(rssi);
    }

    /**
     * One receiver instance shared by every handle this sensor subscribes.
     */
    protected final IRssiReceiver mRssiReceiver = new IRssiReceiver() {

        @Override
        public void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssiDbmAsPositive) {
            updateRssi(rssiDbmAsPositive);
        }
    };

    /*
     * Battery Status
     */

    private void subscribeBatteryStatus(AntPluginPcc api) {
        // Only AntPlusCommonPcc handles get a battery subscription here, so legacy handles produce
        // no battery packets.
        if (api instanceof AntPlusCommonPcc) {
            AntPlusCommonPcc api1 = (AntPlusCommonPcc) api;
            L.d("Subscribing for Battery Status Event");
            api1.subscribeBatteryStatusEvent(mBatteryStatusReceiver);
        }
    }

    private void processBatteryStatus(BatteryStatus antPlusBatteryStatus) {
        BatteryLevelPacket packet = new BatteryLevelPacket(batteryStatusToLevel(antPlusBatteryStatus));
        processPacket(packet);
    }

    /**
     * Maps the coarse ANT+ status to a level: CRITICAL gives 1, LOW gives 11, and NEW, GOOD and OK
     * give 51. Any other status gives -1.
     */
    private static int batteryStatusToLevel(BatteryStatus antPlusBatteryStatus) {
        switch(antPlusBatteryStatus) {
            case CRITICAL:
                return 1;
            case NEW:
            case GOOD:
            case OK:
                return 51;
            case LOW:
                return 11;
            default:
                return -1;
        }
    }

    protected final IBatteryStatusReceiver mBatteryStatusReceiver = new IBatteryStatusReceiver() {
        @Override
        public void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, 
        		long cumulativeOperatingTime, BigDecimal batteryVoltage, BatteryStatus batteryStatus,
        		int cumulativeOperatingTimeResolution, int numberOfBatteries,
        		int batteryIdentifier) {
        	// Only the status is used. Voltage, operating time, battery count and battery
        	// identifier are not passed on.
        	processBatteryStatus(batteryStatus);
    	}
    };
    
    /*
     * Device Info
     */

    private void subscribeManufacturerInfo(AntPluginPcc api) {
        // Common plugins report device info as manufacturer-identification and product-information
        // events. Legacy plugins report it as manufacturer-and-serial and version-and-model
        // events. Both pairs feed the same process methods below.
        if (api instanceof AntPlusCommonPcc) {
            AntPlusCommonPcc api1 = (AntPlusCommonPcc) api;
            L.d("Subscribing for Manufacturer Identification Event");
            api1.subscribeManufacturerIdentificationEvent(mManufacturerIdentificationReceiver);
            L.d("Subscribing for Product Information Event");
            api1.subscribeProductInformationEvent(mProductInformationReceiver);
        } else if (api instanceof AntPlusLegacyCommonPcc) {
            AntPlusLegacyCommonPcc api1 = (AntPlusLegacyCommonPcc) api;
            L.d("Subscribing for Manufacturer and Serial Event");
            api1.subscribeManufacturerAndSerialEvent(mManufacturerAndSerialReceiver);
            L.d("Subscribing for Version and Model Event");
            api1.subscribeVersionAndModelEvent(mVersionAndModelReceiver);
        }
    }

    private void processManufacturerId(int id) {
        // The numeric ID is resolved through AntPlusManufacturer. The resulting name is stored on
        // the connection parameters and also sent on as a packet.
        String name = AntPlusManufacturer.fromId(id).toString();
        ((ANTConnectionParams) getConnectionParams()).setManufacturer(name);
        ManufacturerNamePacket namePacket = new ManufacturerNamePacket(name);
        processPacket(namePacket);
    }

    private void processFirmwareRevision(String version) {
        FirmwareRevisionPacket firmwareRevisionPacket = new FirmwareRevisionPacket(version);
        processPacket(firmwareRevisionPacket);
    }

    private void processHardwareRevision(int hardwareRevision) {
        HardwareRevisionPacket hardwareRevisionPacket = new HardwareRevisionPacket(hardwareRevision);
        processPacket(hardwareRevisionPacket);
    }

    /**
     * Like the manufacturer name, the model number is kept on the connection parameters as well as
     * emitted.
     */
    private void processModelNumber(int modelNumber) {
        ((ANTConnectionParams) getConnectionParams()).setModelNumber(modelNumber);
        ModelNumberPacket modelNumberPacket = new ModelNumberPacket(modelNumber);
        processPacket(modelNumberPacket);
    }

    private void processSerialNumber(long serialNumber) {
        SerialNumberPacket serialNumberPacket = new SerialNumberPacket(serialNumber);
        processPacket(serialNumberPacket);
    }

    protected final IManufacturerIdentificationReceiver mManufacturerIdentificationReceiver =
            new IManufacturerIdentificationReceiver() {

                @Override
                public void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags,
                        int hardwareRevision, int manufacturerID, int modelNumber) {
                    // Each field becomes its own packet, processed in this order.
                    processHardwareRevision(hardwareRevision);
                    processManufacturerId(manufacturerID);
                    processModelNumber(modelNumber);
                }

            };

    protected final IProductInformationReceiver mProductInformationReceiver =
            new IProductInformationReceiver() {

                @Override
                public void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags,
                        int mainSoftwareRevision, int supplementalSoftwareRevision,
                        long serialNumber) {
                    // Builds a version string such as "3.7" from main 3 and supplemental 7. A
                    // supplemental value outside 0 to 254, for example 255, is left off, giving
                    // just "3".
                    StringBuilder softwareRevision = new StringBuilder(Integer.toString(mainSoftwareRevision));
                    if (supplementalSoftwareRevision >= 0 && supplementalSoftwareRevision < 255) {
                        softwareRevision.append('.');
                        softwareRevision.append(Integer.toString(supplementalSoftwareRevision));
                    }
                    processFirmwareRevision(softwareRevision.toString());
                    processSerialNumber(serialNumber);
                }
            };

    protected final IManufacturerAndSerialReceiver mManufacturerAndSerialReceiver =
            new IManufacturerAndSerialReceiver() {

                @Override
                public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags,
                        int manufacturerID, int serialNumber) {
                    processManufacturerId(manufacturerID);
                    // The legacy serial number is an int, and it is widened to long for the
                    // packet.
                    processSerialNumber(serialNumber);
                }

            };

    protected final IVersionAndModelReceiver mVersionAndModelReceiver =
            new IVersionAndModelReceiver() {

                @Override
                public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags,
                        int hardwareVersion, int softwareVersion, int modelNumber) {
                    processHardwareRevision(hardwareVersion);
                    // The legacy software version is a single integer, so it becomes a string with
                    // no supplemental part.
                    processFirmwareRevision(Integer.toString(softwareVersion));
                    processModelNumber(modelNumber);
                }

            };

    /*
     * Constructor
     */

    protected AntPlusSensor(Context context, ANTSensorConnectionParams connectionParams, GenericDevice.Observer observer) {
        super(context, connectionParams, observer);
        L = new Logger("AntPlusSensor " + connectionParams.getName());
        state.connectionState = DISCONNECTED;
        // Both helpers get the shared helperObserver, which lets them query capabilities and
        // connection state and report new capabilities. Once registered, they are notified of
        // every transition in updateConnectionState.
        registerHelper(new DeviceInfo_Helper(getContext(), connectionParams.getId(), helperObserver));
		registerHelper(new Batt_Helper(helperObserver));
    }

    /*
     * Connection management
     */

    private void updateConnectionState(final SensorConnectionState newState) {
        // Applies a transition on the handler thread. A transition to the state already held is
        // dropped, so each change is reported once. In every case, the helpers hear of it before
        // the observer.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (state) {
                    L.d("updateConnectionState: " + newState);
                    if (newState != state.connectionState) {
                        state.connectionState = newState;

                        switch (newState) {
                            case CONNECTED: 
                                for (CharacteristicHelper helper : mHelpers.values())
                                    helper.onDeviceConnected();
                                getObserver().onDeviceConnected(AntPlusSensor.this);
                                break;
                            case CONNECTING:
                                for (CharacteristicHelper helper : mHelpers.values())
                                    helper.onDeviceConnecting();
                                getObserver().onDeviceConnecting(AntPlusSensor.this);
                                break;
                            case DISCONNECTED:
                                for (CharacteristicHelper helper : mHelpers.values())
                                    helper.onDeviceDisconnected();
                                getObserver().onDeviceDisconnected(AntPlusSensor.this);
                                break;
                            case DISCONNECTING: 
                                for (CharacteristicHelper helper : mHelpers.values())
                                    helper.onDeviceDisconnecting();
                                getObserver().onDeviceDisconnecting(AntPlusSensor.this);
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Subclasses pass this receiver to the plugin so that live device-state changes reach the
     * mapping above.
     */
    protected final IDeviceStateChangeReceiver getDeviceStateChangeReceiver() {
        return deviceStateReceiver;
    }

    /**
     * Entry point for the result of an access request. A result either starts the connected path,
     * becomes a device state for deviceStateReceiver, or restarts the search.
     */
    protected final void onConnectionResultReceived(AntPluginPcc result, RequestAccessResult resultCode,
            DeviceState initialDeviceState) {

        L.d("onConnectionResultReceived: " + resultCode);

        switch (resultCode) {
            case SUCCESS:
                handleConnectionSuccess(result, initialDeviceState);
                break;

            // These failures become DEAD. Unless a disconnect was requested, DEAD leads to another
            // access attempt after 2000 ms.
            case BAD_PARAMS:
            case CHANNEL_NOT_AVAILABLE:
            case DEPENDENCY_NOT_INSTALLED:
            case DEVICE_ALREADY_IN_USE:
            case OTHER_FAILURE:
            case UNRECOGNIZED:
                handleConnectionFailure(resultCode);
                break;
            // A search timeout retries at once, with no delay. After a disconnect request, the
            // initial device state is forwarded instead, and that state decides the final
            // connection state.
            case SEARCH_TIMEOUT:
                synchronized (state) {
                    if (state.disconnectRequested) {
                        L.i("Not continuing search as disconnect had been requested");
                        deviceStateReceiver.onDeviceStateChange(initialDeviceState);
                    } else {
                        requestAccess(getContext());
                    }
                }
                break;
            // Logs a warning, then falls through to the same failure handling as
            // ADAPTER_NOT_DETECTED.
            case ALREADY_SUBSCRIBED:
                L.w("Internal error: ANT+ API thinks we were already connected to sensor");
            case ADAPTER_NOT_DETECTED:
                handleConnectionFailure(resultCode);
                break;
            // Mapped to CLOSED, which always ends in DISCONNECTED with no retry.
            case USER_CANCELLED:
                handleConnectionCancelled();
                break;
        }
    }

    private void handleConnectionFailure(RequestAccessResult failureCode) {
        L.d("Connection Failure: " + failureCode);
        deviceStateReceiver.onDeviceStateChange(DeviceState.DEAD);
    }

    private void handleConnectionCancelled() {
        L.d("Connection cancelled");
        deviceStateReceiver.onDeviceStateChange(DeviceState.CLOSED);
    }

    /**
     * Runs under the lock, so a disconnect() on another thread lands either before this block or
     * after it. If before, the handle is released here. If after, disconnect finds the handle in
     * apis and releases it.
     */
    private void handleConnectionSuccess(AntPluginPcc result, DeviceState initialDeviceState) {
        if (null != result) {
            synchronized (state) {
                if (state.disconnectRequested) {
                    L.d("Disconnecting as disconnect had been requested");
                    result.releaseAccess();
                } else {
                    L.i("Connected");
                    apis.add(result);

                    final ANTSensorConnectionParams antParams = (ANTSensorConnectionParams) getConnectionParams();
                    final AntSensorType sensorType = antParams.getAntSensorType();
    
                    // The initial state is applied before subscribing. For example, TRACKING
                    // yields CONNECTED and SEARCHING yields CONNECTING.
                    deviceStateReceiver.onDeviceStateChange(initialDeviceState);
        
                    subscribeRssi(result);
                    
                    // Device-info and battery events are subscribed only when the sensor type
                    // lists that capability as possible.
                    if (sensorType.isPossibleCapability(CapabilityType.DeviceInfo))
                        subscribeManufacturerInfo(result);
                    
                    if (sensorType.isPossibleCapability(CapabilityType.Battery))
                        subscribeBatteryStatus(result);
                }
            }
        } else {
            // A SUCCESS code with no handle goes through disconnect(). That marks the disconnect
            // request and moves a CONNECTED or CONNECTING sensor to DISCONNECTING.
            disconnect();
        }
    }

    /*
     * Util
     */

    protected static int timestamp1024FromSeconds(BigDecimal seconds) {
        // Converts seconds to 1/1024 s ticks, and intValue drops the fraction: 1.5 s gives 1536,
        // and 0.0009 s gives 0.
        return seconds.multiply(new BigDecimal(1024)).intValue();
    }

    /**
     * Same conversion in 1/2048 s ticks: 1.5 s gives 3072.
     */
    protected static int timestamp2048FromSeconds(BigDecimal seconds) {
        return seconds.multiply(new BigDecimal(2048)).intValue();
    }

    /*
     * GenericDevice implementation
     */

    public final Set<AntPluginPcc> getAntPlusApis() {
        // Returns a new set, so changes made by the caller do not affect the held handles.
        return new HashSet<AntPluginPcc>(apis);
    }

    public final AntPluginPcc getAntPlusApi(Class<? extends AntPluginPcc> clz) {
        for (AntPluginPcc api : getAntPlusApis()) {
            // Matches the exact runtime class only, so a handle whose class is a subclass of clz
            // is not returned. When nothing matches, the result is null.
            if (api.getClass().equals(clz)) {
                try {
                    return clz.cast(api);
                } catch (ClassCastException ex) {
                    // Ignore just try the next one
                }
            }
        }
        return null;
    }

    public final int getDeviceNumber() {
        return ((ANTSensorConnectionParams) getConnectionParams()).getDeviceNumber();
    }

    @Override
    public SensorConnectionState getConnectionState() {
        synchronized (state) {
            return state.connectionState;
        }
    }

    public void connect(Context context) {
        synchronized (state) {
            // Clears any earlier disconnect request first, so DEAD handling and search retries
            // resume for this attempt.
            state.disconnectRequested = false;
            // Decides on the stored state, which changes only when posted transitions run on the
            // handler.
            switch (getConnectionState()) {
            case CONNECTED:
            case CONNECTING:
                L.d("Connect request ignored, already connected/connecting");
                break;
            case DISCONNECTED:
            case DISCONNECTING:
                // CONNECTING is only posted, while requestAccess starts at once on this thread
                // with the lock still held.
                updateConnectionState(CONNECTING);
                requestAccess(context);
                break;
            }
        }
    }

    /**
     * Implemented by subclasses to start a plugin access request. It is called by connect, by
     * search-timeout retries and by the delayed retry after a DEAD state.
     */
    protected abstract void requestAccess(Context context);

    @Override
    public void disconnect() {
        synchronized (state) {
            L.v("disconnect");
            // Set before the state check, so an access result or DEAD state that arrives later is
            // treated as a disconnect, even when the stored state is already DISCONNECTED or
            // DISCONNECTING.
            state.disconnectRequested = true;

            switch (getConnectionState()) {
            case CONNECTED:
            case CONNECTING:
                // Each held handle is released and the set is emptied. The move on to DISCONNECTED
                // is not made here. It comes from a later CLOSED or DEAD state reported to
                // deviceStateReceiver.
                updateConnectionState(DISCONNECTING);
                for (AntPluginPcc api : this.apis) {
                    api.releaseAccess();
                }
                apis.clear();
                break;
            case DISCONNECTED:
            case DISCONNECTING:
                L.d("Disconnect request ignored, already disconnected/disconnecting");
                break;
            }
        }
    }
}
