/*
 * Simulates discovery of a fixed set of eight sensor connection parameters. A main-thread
 * RunPoller is the only state. refreshDiscoveryState starts it when SIM is interested and stops it
 * otherwise, and isDiscovering reports whether it is polling. While it polls, every simulated
 * device is announced to the observer again each period. getDiscoveredConnectionParams returns the
 * same eight entries only while polling, whereas enablement and hardware state are fixed as ready.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Map;
import java.util.Set;

/**
 * Provides simulated sensor connections to the Hardware Connector service.
 * Useful for simulating sensor connections when sensors are not available.
 */
public class SIMStack extends Stack {

    public SIMStack(@NonNull Context context, @NonNull Stack.Observer observer) {
        super(context, observer);
    }

    @Override @NonNull
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.SIM;
    }

    @Override
    public boolean isEnabled() {
        // No real hardware is involved, so the stack is always enabled.
        return true;
    }

    @Override
    public void refreshDiscoveryState(@NonNull Set<HardwareConnectorTypes.NetworkType> interested, @NonNull Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> results) {
        // When SIM is not wanted the poller is stopped and no entry is written to results.
        if (interested.contains(HardwareConnectorTypes.NetworkType.SIM)) {
            DiscoveryResult.DiscoveryResultCode discoveryResultCode = startDiscovery();
            results.put(HardwareConnectorTypes.NetworkType.SIM, discoveryResultCode);
        } else {
            stopDiscovery();
        }
    }

    @Override
    public boolean isDiscovering() {
        return mDiscoverPoller.isPolling();
    }

    @Override @NonNull
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        // Always ready, independent of whether discovery is running.
        return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
    }

    @Override
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> cps) {
        // Output follows the poller: nothing is added unless discovery is running.
        if (isDiscovering()) {
            cps.add(SIMConnectionParams.HRM);
            cps.add(SIMConnectionParams.FOOTPOD);
            cps.add(SIMConnectionParams.RPM);
            cps.add(SIMConnectionParams.BLUESC);
            cps.add(SIMConnectionParams.PWR_SPD_CAD);
            cps.add(SIMConnectionParams.PWR);
            cps.add(SIMConnectionParams.RFLKT);
            cps.add(SIMConnectionParams.DI2);
        }
    }

    //
    // PRIVATE
    //

    @NonNull
    private DiscoveryResult.DiscoveryResultCode startDiscovery() {
        // A second start while polling leaves the poller running and reports
        // DISCOVERY_ALREADY_IN_PROGRESS.
        if (!mDiscoverPoller.isPolling()) {
            mDiscoverPoller.start();
            return DiscoveryResult.DiscoveryResultCode.SUCCESS;
        } else {
            return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
        }
    }

    private void stopDiscovery() {
        mDiscoverPoller.stop();
    }

    @NonNull
    private final RunPoller mDiscoverPoller = RunPoller.main(DISCOVERY_POLL_PERIOD_MS, "SIMStack.Discover", new Runnable() {
        @Override
        public void run() {
            mObserver.onDeviceDiscovered(SIMConnectionParams.HRM);
            mObserver.onDeviceDiscovered(SIMConnectionParams.RFLKT);
            mObserver.onDeviceDiscovered(SIMConnectionParams.FOOTPOD);
            mObserver.onDeviceDiscovered(SIMConnectionParams.RPM);
            mObserver.onDeviceDiscovered(SIMConnectionParams.BLUESC);
            mObserver.onDeviceDiscovered(SIMConnectionParams.PWR);
            mObserver.onDeviceDiscovered(SIMConnectionParams.PWR_SPD_CAD);
            mObserver.onDeviceDiscovered(SIMConnectionParams.DI2);
        }
    });

    /**
     * Gap in milliseconds between rounds of simulated discovery announcements.
     */
    private static final int DISCOVERY_POLL_PERIOD_MS = 1000;

    @NonNull
    private final static Logger L = new Logger("SIMStack");

    @Override @NonNull
    protected Logger L() {
        return L;
    }

}
