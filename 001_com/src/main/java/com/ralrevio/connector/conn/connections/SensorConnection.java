/*
 * Wraps one GenericDevice built from ConnectionParams and relays its callbacks to two audiences:
 * the single Observer given at construction and any number of Listeners held in a copy-on-write
 * set. A private GenericDevice.Observer receives every device callback. State callbacks first pass
 * through setConnectionState, which drops repeats, and then go to listeners before the observer.
 * Errors and capability discoveries go only to listeners, and firmware-update notices go only to
 * the observer. The public getters read from the device or its ConnectionParams rather than from
 * the locally tracked state.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.conn.devices.GenericDeviceFactory;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * SensorConnection provides a connection to one physical device. It facilitates obtaining the
 * required capabilities from the connection.
 * <p/>
 * The Capabilities for a SensorConnection are discovered asynchronously. As each of them is
 * discovered, {@link Listener#onNewCapabilityDetected(SensorConnection, CapabilityType)}
 * is invoked.
 */
@SuppressWarnings("deprecation")
public final class SensorConnection {

    /**
     * The single owner-side callback target; it also receives onDeviceDisconnectRequested from
     * disconnect() and onFirmwareUpdateRequired, which listeners never see.
     */
    public interface Observer {

        /**
         * Invoked when a {@link GenericDevice} is connecting.
         */
        void onDeviceConnecting(SensorConnection sensorConn);

        /**
         * Invoked when a {@link GenericDevice} is connected.
         */
        void onDeviceConnected(SensorConnection sensorConn);

        /**
         * Invoked when a {@link GenericDevice} is disconnecting.
         */
        void onDeviceDisconnecting(SensorConnection sensorConn);

        /**
         * Invoked when a {@link GenericDevice} is disconnected.
         */
        void onDeviceDisconnected(SensorConnection sensorConn);

        /**
         * Invoked internally when {@link SensorConnection#disconnect()} is called.
         */
        void onDeviceDisconnectRequested(SensorConnection sensorConn);

        void onFirmwareUpdateRequired(SensorConnection sensorConn, String currentFirmwareRevision, String recommendedMinimumVersion);
    }

    /**
     * Subscribers receive state changes with repeats removed, plus every device error and every
     * capability discovery.
     */
    public interface Listener {

        void onSensorConnectionStateChanged(SensorConnection sensorConn, SensorConnectionState sensorConnectionState);

        void onSensorConnectionError(SensorConnection sensorConn, SensorConnectionError sensorConnectionError);

        void onNewCapabilityDetected(SensorConnection sensorConn, CapabilityType capabilityType);
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////////////////

    private final Logger log;

    private final Context context;

    /**
     * Created once in the constructor and never replaced; most public getters delegate to it.
     */
    private final GenericDevice device;

    /**
     * Called without a null check on state changes, firmware notices and disconnect(), so it must
     * be non-null.
     */
    private final Observer observer;

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static class StateHolder {
        /**
         * Starts as DISCONNECTED, so an onDeviceDisconnected that arrives before any other state
         * produces no notification.
         */
        SensorConnectionState state = HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
    }

    /**
     * Holds the last state reported to listeners and is also their lock. It is used only to
     * suppress repeated notifications, not by getConnectionState.
     */
    private final StateHolder stateHolder = new StateHolder();

    /**
     * Iteration works on a snapshot, so a callback may add or remove listeners without a
     * ConcurrentModificationException. Adding an equal listener twice keeps a single entry.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////

    public SensorConnection(Context ctx, ConnectionParams connectionParams, Observer observer, Listener listener) {
        log = new Logger("SensorConnection " + connectionParams.getName());
        this.context = ctx;
        this.observer = observer;
        // A null listener is skipped rather than stored.
        if (listener != null) {
            addListener(listener);
        }
        // deviceObserver is declared below, but as a field initializer it runs before this
        // constructor body, so it is already non-null here.
        device = GenericDeviceFactory.create(ctx, connectionParams, deviceObserver);
    }

    private final GenericDevice.Observer deviceObserver = new GenericDevice.Observer() {

        /**
         * Indicates that a {@link GenericDevice} is beginning to try to connect.
         */
        @Override
        public void onDeviceConnecting(GenericDevice deviceAdaptor) {
            log.d("<< onDeviceConnecting");
            // Returns false when the state is unchanged; for example, two CONNECTING callbacks in
            // a row notify only once.
            boolean notify = setConnectionState(SensorConnectionState.CONNECTING);
            if (!notify) return;

            // Listeners are told before the observer, and both calls run outside the stateHolder
            // lock.
            for (Listener l : listeners) l.onSensorConnectionStateChanged(SensorConnection.this, SensorConnectionState.CONNECTING);
            observer.onDeviceConnecting(SensorConnection.this);
        }

        /**
         * Indicates that a {@link GenericDevice} has connected.
         */
        @Override
        public void onDeviceConnected(GenericDevice deviceAdaptor) {
            log.d("<< onDeviceConnected");
            boolean notify = setConnectionState(SensorConnectionState.CONNECTED);
            if (!notify) return;

            for (Listener l : listeners) l.onSensorConnectionStateChanged(SensorConnection.this, SensorConnectionState.CONNECTED);
            observer.onDeviceConnected(SensorConnection.this);
        }

        /**
         * Indicates that the {@link GenericDevice} is disconnecting.
         */
        @Override
        public void onDeviceDisconnecting(GenericDevice deviceAdaptor) {
            log.d("<< onDeviceDisconnecting");
            boolean notify = setConnectionState(SensorConnectionState.DISCONNECTING);
            if (!notify) return;

            for (Listener l : listeners) l.onSensorConnectionStateChanged(SensorConnection.this, SensorConnectionState.DISCONNECTING);
            observer.onDeviceDisconnecting(SensorConnection.this);
        }

        /**
         * Indicates that the {@link GenericDevice} has disconnected.
         */
        @Override
        public void onDeviceDisconnected(GenericDevice deviceAdaptor) {
            log.d("<< onDeviceDisconnected");
            boolean notify = setConnectionState(SensorConnectionState.DISCONNECTED);
            if (!notify) return;

            for (Listener l : listeners) l.onSensorConnectionStateChanged(SensorConnection.this, SensorConnectionState.DISCONNECTED);
            observer.onDeviceDisconnected(SensorConnection.this);
        }

        @Override
        public void onDeviceError(GenericDevice deviceAdaptor, SensorConnectionError error) {
            // Errors are not deduplicated and are not passed to the observer; they are reported to
            // analytics after the listeners have run.
            log.w("<< onDeviceError", error);
            for (Listener l : listeners) l.onSensorConnectionError(SensorConnection.this, error);

            // Report the error to analytics
            GoogleAnalytics.deviceError(getContext(), device.getProductType(), error);
        }

        @Override
        public void onFirmwareUpdateRequired(GenericDevice deviceAdaptor, String currentFirmwareRevision,
                String recommendedMinimumVersion) {
            log.d("<< onFirmwareUpdateRequired", currentFirmwareRevision, recommendedMinimumVersion);
            // Forwarded only to the observer, without touching the tracked state.
            observer.onFirmwareUpdateRequired(SensorConnection.this, currentFirmwareRevision, recommendedMinimumVersion);
        }

        /**
         * Stores the new state and returns true if it differs from the previous one.
         */
        private boolean setConnectionState(SensorConnectionState state) {
            // The comparison and the assignment share one lock, so two threads reporting the same
            // state cannot both get true. The notifications that follow run outside the lock, so
            // their order across threads is not fixed.
            log.d("setConnectionState", state);
            synchronized (stateHolder) {
                if (stateHolder.state != state) {
                    stateHolder.state = state;
                    return true;
                }
                return false;
            }
        }

        @Override
        public void onNewCapabilityDetected(GenericDevice deviceAdaptor, CapabilityType capabilityType) {
            log.d("<< onNewCapabilityDetected", capabilityType);
            // Listeners hear about every discovered capability. One missing from the
            // ConnectionParams list is only logged at info level, not rejected.
            for (Listener l : listeners) l.onNewCapabilityDetected(SensorConnection.this, capabilityType);

            // Compare with list of expected
            ConnectionParams cp = getConnectionParams();
            if (!cp.hasCapability(capabilityType)) {
                log.i("onNewCapabilityDetected", capabilityType, "not found in lookup for", getProductType());
            }
        }
    };

    /* *********************************************************************************************
	 *
     * Public Interface
     *
	 ********************************************************************************************* */

    /**
     * Disconnects from the device and notifies the observer that a disconnect was requested.
     */
    public void disconnect() {
        // Asks the device to disconnect, then tells the observer a disconnect was requested.
        // Listeners see a state change only when the device reports one through deviceObserver.
        log.i("disconnect");
        device.disconnect();
        observer.onDeviceDisconnectRequested(this);
    }

    /**
     * @deprecated No longer used.
     */
    @Deprecated
    public void setSensorConnectionDelegate(Listener sensorConnectionDelegate) {
        // The passed listener is not registered; addListener is the way to subscribe.
        log.e("setSensorConnectionDelegate is deprecated and no longer used");
    }

    /**
     * @return Returns true if the connection state is CONNECTED.
     */
    public boolean isConnected() {
        return getConnectionState() == SensorConnectionState.CONNECTED;
    }

    public String getDeviceName() {
        return device.getName();
    }

    public SensorConnectionState getConnectionState() {
        // Reads the device's own state rather than stateHolder, so it can differ from the last
        // state sent to listeners.
        return device.getConnectionState();
    }

    public ConnectionParams getConnectionParams() {
        return device.getConnectionParams();
    }

    public NetworkType getNetworkType() {
        return getConnectionParams().getNetworkType();
    }

    public GenericDevice getDevice() {
        return device;
    }

    /**
     * @return The RSSI for the current connection.
     */
    public int getRssi() {
        return device.getRssi();
    }

    /**
     * @return The context that was used to create this connection.
     */
    public Context getContext() {
        return context;
    }

    @Override
    public String toString() {
        return "SensorConnection [name=" + getDeviceName() + "]";
    }

    public String getDeviceManufacturer() {
        return device.getDeviceManufacturer();
    }

    /**
     * @return The set of capabilities expected for this connection, taken from its ConnectionParams
     */
    public Collection<CapabilityType> getExpectedCapabilities() {
        // Expected capabilities come from ConnectionParams, while getCurrentCapabilities returns
        // those the device has found; the two can differ.
        return getConnectionParams().getCapabilities();
    }

    public Collection<CapabilityType> getCurrentCapabilities() {
        return device.getCurrentCapabilities();
    }

    public Capability getCurrentCapability(CapabilityType capabilityType) {
        return device.getCurrentCapability(capabilityType);
    }

    /**
     * @return The {@link ProductType} of the underlying device.
     */
    public ProductType getProductType() {
        return device.getProductType();
    }

    public String getId() {
        // The id comes from ConnectionParams, not from the device.
        return getConnectionParams().getId();
    }

}
