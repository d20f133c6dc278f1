package com.ralrevio.connector.conn.connections;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;

/**
 * Represents a connection to a sensor.
 * <p>
 * Sensor Connection objects are created when a Sensor Connection is initiated. Once the Connection succeeds, a
 * Sensor Connection is associated with a Sensor Device that holds all the information and capabilities of the sensor.
 */
public interface SensorConnection {

    //region Observer Definition

    interface Observer {
        /**
         * @param networkType Network type to check.
         * @return True if discovery is running, false otherwise.
         */
        boolean isDiscovering(@NonNull NetworkType networkType);

        /**
         * Fired when a Sensor Connection's state changes.
         *
         * @param sensorConnection The sensor connection whose state changed.
         * @param connectionState  New state of sensor connection.
         */
        void onSensorConnectionStateChanged(@NonNull SensorConnection sensorConnection,
                                            @NonNull SensorConnectionState connectionState);

        /**
         * Invoked when the device requests to be disconnected.
         *
         * @param sensorConnection The sensor connection being disconnected.
         */
        void onDeviceDisconnectRequested(@NonNull SensorConnection sensorConnection);

        /**
         * Invoked when new firmware version is available.
         *
         * @param sensorConnection Sensor connection to check.
         * @param oldVersion       Old version.
         * @param newVersion       New version.
         */
        void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection, @NonNull String oldVersion,
                                      @NonNull String newVersion);

        /**
         * Devices ask for discovery through this observer instead of starting it themselves.
         * SensorConnectionImplem passes its device's request and network types through unchanged
         * and returns the result it gets back.
         */
        @NonNull
        DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener,
                                       @NonNull NetworkType... restrictToNetworkTypes);

        /**
         * Takes the same listener instance that was passed to startDiscovery. Implementations
         * forward it unchanged.
         */
        void stopDiscovery(@NonNull DiscoveryListener discoveryListener);
    }

    //endregion

    //region Listener Definition

    interface Listener {
        /**
         * Fired when the Sensor Connection's CSNE state changed.
         *
         * @param sensorConnection The sensor connection whose state changed.
         * @param connectionState  New state of sensor connection.
         */
        void onSensorConnectionStateChanged(@NonNull SensorConnection sensorConnection,
                                            @NonNull SensorConnectionState connectionState);

        /**
         * Callback when a new Capability is detected.
         *
         * @param sensorConnection  Sensor connection this callback relates to.
         * @param capabilityType    New capability type that was detected.
         */
        void onNewCapabilityDetected(@NonNull SensorConnection sensorConnection,
                                     @NonNull CapabilityType capabilityType);

        /**
         * SensorConnectionImplem posts this to the main thread. The device's error is also
         * recorded to analytics on the calling thread, whether or not any listener is registered.
         */
        void onSensorConnectionError(@NonNull SensorConnection sensorConnection,
                                     @NonNull SensorConnectionError e);
    }

    //endregion

    //region Observable Methods

    /**
     * Add/Remove Listeners.
     *
     * @param listener SensorConnection.Listener to add or remove.
     */
    void addListener(@NonNull Listener listener);

    /**
     * Listeners are held in a set. Adding the same listener twice registers it once, and removing
     * one that was never added does nothing. SensorConnectionImplem clears every listener once a
     * disconnected state has been delivered, so a listener must be added again to follow the
     * connection after that.
     */
    void removeListener(@NonNull Listener listener);

    //endregion

    /**
     * Disconnects the underlying Device.
     */
    void disconnect();

    /**
     * Returns actual connection state.
     *
     * @return The current state of the connection.
     */
    @NonNull
    SensorConnectionState getConnectionState();

    /**
     * Returns current Sensor Connection's Context instance.
     *
     * @return the current context instance
     */
    @NonNull
    Context getContext();

    /**
     * Returns current Sensor Connection's Capabilities.
     *
     * @return Collection of capabilities.
     */
    @NonNull
    Collection<CapabilityType> getCurrentCapabilities();

    /**
     * Returns the specific Capability if it is available for this instance of SensorConnection.
     *
     * @param capabilityType CapabilityType of capability to retrieve.
     * @return capability, or null if not found.
     */
    @Nullable
    Capability getCurrentCapability(CapabilityType capabilityType);

    /**
     * Returns underlying Device Object.
     * Return type is guaranteed to always be the same.
     *
     * @return Sensor Device that is associated to this Sensor Connection.
     */
    @NonNull
    BaseDevice getDevice();

    /**
     * Returns Sensor Device Name.
     *
     * @return Name of the sensor device.
     */
    @NonNull
    String getDeviceName();

    /**
     * Returns expected Capabilities based on the ConnectionParams.
     *
     * @return Collection of capabilities expected for this connection.
     */
    @NonNull
    Collection<CapabilityType> getExpectedCapabilities();

    /**
     * Returns the Sensor Connection Id.
     *
     * @return The ID of the Sensor Connection.
     */
    @NonNull
    String getId();

    /**
     * Returns Network type used for connection.
     *
     * @return The network type used to create this sensor connection.
     */
    @NonNull
    NetworkType getNetworkType();

    /**
     * Returns the Product Type.
     *
     * @return The product type of the device.
     */
    @NonNull
    ProductType getProductType();

    /**
     * @return RSSI value
     */
    int getRssi();

    /**
     * @return Whether the connection's state is CONNECTED.
     */
    boolean isConnected();

    /**
     * @return ConnectionParams related to the connection.
     */
    @NonNull
    ConnectionParams getConnectionParams();

}
