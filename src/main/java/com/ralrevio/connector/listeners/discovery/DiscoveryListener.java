package com.ralrevio.connector.listeners.discovery;

import androidx.annotation.NonNull;

import com.ralrevio.connector.conn.connections.params.ConnectionParams;

/**
 * Callback to get notified when a device has been discovered/forgotten.
 */
public interface DiscoveryListener {

    /**
     * Device has been discovered.
     *
     * @param connectionParams friendly name, unique ID and supported transports of the device
     */
    void onDeviceDiscovered(@NonNull ConnectionParams connectionParams);

    /**
     * Previously discovered device has been lost.
     *
     * @param connectionParams friendly name, unique ID and supported transports of the device
     */
    void onDiscoveredDeviceLost(@NonNull ConnectionParams connectionParams);

    /**
     * An already discovered device's RSSI value has changed
     *
     * @param connectionParams friendly name, unique ID and supported transports of the device
     * @param rssi             the new RSSI value
     */
    void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams connectionParams, int rssi);

}
