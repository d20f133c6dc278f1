/*
 * Stands in for a network type that has no working stack on the platform. It reports whichever
 * network type it was built with, and it never enables or discovers anything. It reports
 * HARDWARE_NOT_SUPPORTED, adds nothing to discovered parameters or results, and answers connection
 * requests with null.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Map;
import java.util.Set;

public class StubStack extends Stack {

    // Stub used when a particular stack is not available on a platform
    public StubStack(@NonNull Context context, @NonNull HardwareConnectorTypes.NetworkType networkType, @NonNull Stack.Observer observer) {
        super(context, observer);
        // Kept so getNetworkType returns the caller's chosen type, letting one class cover any
        // unavailable network.
        mNetworkType = networkType;
    }

    @Override @NonNull
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return mNetworkType;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @NonNull @Override
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams params, SensorConnection.Listener listener) {
        // Every request gets null; no connection object is ever created.
        return null;
    }

    @Override
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> cps) {
    }

    @Override
    public void refreshDiscoveryState(@NonNull Set<HardwareConnectorTypes.NetworkType> interested, @NonNull Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> results) {
    }

    @Override
    public boolean isDiscovering() {
        return false;
    }

    @Override @NonNull
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        // Fixed value, so any caller checking support sees this network as absent.
        return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
    }

    //
    // PRIVATE
    //

    @NonNull
    private final HardwareConnectorTypes.NetworkType mNetworkType;

    @NonNull
    private final static Logger L = new Logger("StubStack");

    @Override @NonNull
    protected Logger L() {
        return L;
    }
}
