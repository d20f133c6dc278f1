/*
 * Discovers ANT sensors by running one searcher, chosen by whether the ANT+ plugin is installed,
 * and turns the searcher's callbacks into connection params that go to the base discoverer's
 * notifications. Alongside, it binds the ANT Radio Service and, once bound, borrows a channel to
 * read the ANT firmware version. A broadcast receiver retries that read whenever channel
 * availability changes and is unregistered after a successful read. The firmware version decides
 * an RSSI offset kept in shared state under the state object's lock, and that offset is added to
 * every RSSI update before the update is matched against discovered or lost devices.
 */
package com.ralrevio.connector.conn.stacks.ant.discovery;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.ChannelNotAvailableReason;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.DeviceDiscoverer;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Orchestrates all ANT+ sensor discovery.
 */
public class AntDeviceDiscoverer extends DeviceDiscoverer {
    private final static Logger log = new Logger("AntDeviceDiscoverer");

    /**
     * Firmware version strings compared exactly against the string reported by the ANT version
     * message; a match can trigger the RSSI offset in checkFirmwareVersion.
     */
    private static final String[] affectedVersions = new String[] {
            "AVN1.01B04", "AVN1.01B05"
    };

    
    /**
     * Case-sensitive exact match against the list; a null version string matches nothing, since
     * equals(null) returns false.
     */
    private static boolean isAffectedVersion(String versionString) {
        boolean isAffected = false;
        for (String affected : affectedVersions) {
            if (affected.equals(versionString)) {
                isAffected = true;
                break;
            }
        }
        return isAffected;
    }

    /**
     * Shared by the service connection, the broadcast receiver and the RSSI path, and every access
     * goes through synchronized (state). service is null until the ANT Service binds and again
     * after a disconnect or destroy. rssiOffset stays 0 unless affected firmware is found.
     * versionChecked turns true after the first successful version read.
     */
    private static class DiscoveryState {
        AntService service = null;
        int rssiOffset = 0;
        boolean versionChecked = false;
    }

    private final DiscoveryState state = new DiscoveryState();

    /**
     * Sets versionChecked whatever the version turns out to be, so queryFirmwareVersion does no
     * more reads after this. Example: version "AVN1.01B04" with an ANT Service version code of
     * 40700 gives an offset of -55 dBm, while the same firmware with code 40701 leaves the offset
     * at 0, as does any unlisted version.
     */
    private void checkFirmwareVersion(AntVersionMessage versionMessage) {
        synchronized (state) {
            String versionString = versionMessage.getVersionString();
            log.i("Found ANT version '" + versionString + "'");

            if (isAffectedVersion(versionString)) {
                // Newer ANT Service versions are expected to correct the RSSI themselves.
                if (AntService.getVersionCode(context) <= 40700) {
                    state.rssiOffset = -55;
                    log.i("This ANT firmware gives incorrect RSSI, will use an offset of", state.rssiOffset, "dBm");
                } else {
                    log.v("This ANT firmware gives incorrect RSSI, but the ANT Service should",
                            "correct it, will use offset of ", state.rssiOffset, "dBm");
                }
            }

            state.versionChecked = true;
        }
    }

    /**
     * Bound in the constructor and unbound in destroy. A connection starts a firmware version
     * query while holding the state lock. A disconnect clears the service, so later queries return
     * early until the service connects again.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * Called when the ANT Radio Service is connected.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (state) {
                log.v("ANT Service connected");
                // Wraps the raw binder so queryFirmwareVersion can ask it for the channel
                // provider.
                state.service = new AntService(service);
                restartDiscovery();
            }
        }

        /**
         * Called when the ANT Radio Service disconnected (ie crashed).
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            log.v("ANT Service disconnected (crashed)");
            synchronized (state) {
                state.service = null;
            }
        }
    };

    /**
     * Called when the ANT Service connects.
     */
    private void restartDiscovery() {
        queryFirmwareVersion();
    }

    /**
     * The BroadcastReceiver that listens for changes to available ANT channels, so that we can try to query the ANT version at the
     * right moment. It is unregistered once the ANT version has been read.
     */
    private final BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (state) {
                // Only the channel provider state change action is handled, which is also the only
                // action in the filter registered by the constructor. The extras fall back to 0
                // and false when absent.
                if ("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED".equals(intent.getAction())) {
                    int numChannels = intent.getIntExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0);
                    boolean unknownChange = intent.getBooleanExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE", false);
                    boolean legacyInUse = intent.getBooleanExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_LEGACY_INTERFACE_IN_USE", false);

                    onChannelProviderStateChanged(numChannels, unknownChange, legacyInUse);
                }
            }
        }
    };

    /**
     * The ANT Service has changed its channel allocations. Assume this might be a good time to try querying the ANT version again.
     */
    private void onChannelProviderStateChanged(int numChannels, boolean unknownChange, boolean legacyInUse) {
        // Retries regardless of the reported counts; queryFirmwareVersion itself returns early
        // once the version is known or while no service is bound.
        queryFirmwareVersion();
    }

    /**
     * Query the ANT version. This might fail if there are no free channels available.
     */
    private final void queryFirmwareVersion() {
        synchronized (state) {
            // Allows at most one successful read: once checkFirmwareVersion sets versionChecked,
            // later broadcasts and reconnections return here.
            if (state.versionChecked) {
                return;
            }

            if (null == state.service) {
                return;
            }

            try {
                AntChannelProvider provider = state.service.getChannelProvider();
                try {
                    // Throws ChannelNotAvailableException when no channel can be had, for example
                    // while the service is initialising. The receiver then stays registered, so
                    // the next channel change tries again.
                    AntChannel channel = provider.acquireChannel(context, PredefinedNetwork.PUBLIC);
                    try {
                        // A RemoteException or AntCommandFailedException from this call is only
                        // logged and leaves versionChecked false, so a later broadcast or
                        // reconnection retries.
                        AntVersionMessage versionMessage = channel.requestAntVersion();
                        checkFirmwareVersion(versionMessage);

                        try {
                            // After a successful read no more retries are needed, so the receiver
                            // is dropped. destroy tolerates it being already gone.
                            context.unregisterReceiver(channelReceiver);
                        } catch (IllegalArgumentException e) {
                            // Already unregistered.
                        }
                    } catch (RemoteException e) {
                        log.w("Could not get ANT firmware version due to an ANT service issue", e);
                    } catch (AntCommandFailedException e) {
                        log.w("Get ANT firmware version request failed", e);
                    } finally {
                        // Released in finally so the borrowed channel goes back to the service
                        // whether or not the version request succeeds.
                        channel.release();
                    }
                } catch (ChannelNotAvailableException e) {
                    if (ChannelNotAvailableReason.SERVICE_INITIALIZING == e.reasonCode) {
                        log.d("ANT service is initialising");
                    } else {
                        log.d("No available channels to get ANT firmware version, RSSI readings",
                                "may be incorrect. Reason:", e.reasonCode);
                    }
                }
            } catch (RemoteException e) {
                log.w("ANT service issue", e);
            }
        }
    }

    /**
     * A copy-on-write list, so the loops in destroy, cancel and the status checks cannot hit a
     * concurrent modification. It is filled only in the constructor.
     */
    private final Collection<AntDiscovery> searchers = new CopyOnWriteArrayList<AntDiscovery>();

    private final Context context;

    public AntDeviceDiscoverer(Context context) {
        super(500, 60000L, 15000);
        this.context = context;
        // Exactly one searcher is added: the plugin searcher when the plugin check passes,
        // otherwise the searcher that cycles through sensor types. listener is set by its field
        // initializer before this constructor body runs, so it is non-null here.
        boolean isAntPlusPluginInstalled = AntPlusSearcher.isPluginInstalled(context);
        if (isAntPlusPluginInstalled) {
            searchers.add(new AntPlusSearcher(context, listener));
        } else {
            searchers.add(new SearchOnlyDiscoverer(context, listener));
        }

        // Registered before binding so that, if the first query after onServiceConnected finds no
        // free channel, later channel-availability broadcasts can still trigger a retry.
        final IntentFilter channelFilter = new IntentFilter("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED");
        this.context.registerReceiver(channelReceiver, channelFilter);

        try {
            // A false result or an exception is only logged. The object is still built, but
            // state.service stays null, no firmware query runs, and the RSSI offset remains 0.
            boolean bind = AntService.bindService(context, serviceConnection);
            if (bind) {
                log.v("ANT service bind request succeeded");
            } else {
                log.e("ANT service bind failed gracefully");
            }
        } catch (Exception e) {
            log.e("ANT service bind failed", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stops every searcher, then undoes the receiver registration and the service binding. Either
     * may already be gone (the receiver is dropped after a successful version read), so their
     * IllegalArgumentException is swallowed. The service reference is cleared in finally, so it is
     * null even if unbinding fails in another way.
     */
    @Override
    public void destroy() {
        for (AntDiscovery searcher : searchers) {
            searcher.stop();    
        }
        try {
            context.unregisterReceiver(channelReceiver);
        } catch (IllegalArgumentException e) {
            // Already unregistered.
        }
        synchronized (state) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // Already unbound.
            } finally {
                state.service = null;
            }
        }
    }


    /**
     * Passed to the searcher; it turns raw ANT callbacks into ANTSensorConnectionParams and
     * forwards them to the base class notifications.
     */
    private AntDiscovery.DiscoveryCallback listener = new AntDiscovery.DiscoveryCallback() {
        @Override
        public void onDeviceFound(
                ANTConnectionParams.AntNetworkType networkType, 
                ANTSensorConnectionParams.AntSensorType sensorType, 
                int deviceNumber, boolean wasAlreadyConnected, String displayName) {
            log.v("onDeviceDiscovered");
            // A missing name, or the generic form "Device: <number>", is replaced. Example: sensor
            // number 123 named "Device: 123" gets sensorType's string form followed by ":123".
            if (null == displayName || displayName.equals("Device: " + deviceNumber)) {
                displayName = sensorType + ":" + deviceNumber;
            }
            ANTSensorConnectionParams params = new ANTSensorConnectionParams(
                    deviceNumber, 
                    displayName, 
                    networkType, 
                    sensorType);
            notifyDeviceDiscovered(params);                        
        }
        @Override
        public void onRssiUpdated(int rssi, ANTConnectionParams.AntNetworkType networkType, 
                ANTSensorConnectionParams.AntSensorType sensorType, int deviceNumber) {
           
            synchronized (state) {
                // Applies the firmware RSSI correction, read under the lock. Example: a reading of
                // -40 with an offset of -55 is reported as -95. Without affected firmware the
                // offset is 0 and the reading passes through unchanged.
                rssi += state.rssiOffset;
            }

            // A probe built with a null display name; matching it against stored params depends on
            // ANTSensorConnectionParams.equals.
            ANTSensorConnectionParams params =  new ANTSensorConnectionParams(deviceNumber, null, networkType, sensorType);

            // For a device still in the discovered set, the stored params, not the probe, get the
            // new RSSI and a change notification, so listeners keep seeing the same object.
            if (getDiscoveredConnectionParams().contains(params)) {
                for (ConnectionParams p : getDiscoveredConnectionParams()) {
                    if ( params.equals(p)) {
                        p.setRssi(rssi);
                        notifyDiscoveredDeviceRssiChanged(p);
                        break;
                    }
                }
            } else if (getLostConnectionParams().contains(params)) {
                // Find the existing lost connection params and reuse them.
                for (ConnectionParams p : getLostConnectionParams()) {
                    // A lost device that sends RSSI again is announced as discovered again,
                    // reusing its stored params with the new RSSI. Non-sensor ANT params in the
                    // lost list are skipped. An update for a device in neither list is dropped.
                    ANTConnectionParams antParams = (ANTConnectionParams)p;
                    ANTConnectionParams.AntConnectionType type = antParams.getAntConnectionType();
                    if (ANTConnectionParams.AntConnectionType.SENSOR == type) {
                        ANTSensorConnectionParams sensorParams = (ANTSensorConnectionParams)p;
                        if (params.equals(sensorParams)) {
                            sensorParams.setRssi(rssi);
                            notifyDeviceDiscovered(sensorParams);
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * True when any searcher reports itself available, which for both searcher classes means a
     * search or poll cycle is active.
     */
    @Override
    public boolean isDiscovering() {
        boolean discovering = false;
        for (AntDiscovery searcher : searchers) {
            discovering |= searcher.isAvailable();
        }

        return discovering;
    }

    /**
     * Synchronized on this, like cancel, so a start cannot interleave with a cancel. Existing
     * searches are stopped first, then the searchers are asked to run. The result is SUCCESS if at
     * least one searcher is running afterwards.
     */
    @Override
    public synchronized DiscoveryResult.DiscoveryResultCode start() {
        log.v("startDiscovery");
        cancel();
        DiscoveryResult.DiscoveryResultCode result;
        if (startSearchers()) {
            result = DiscoveryResult.DiscoveryResultCode.SUCCESS;
        } else {
            result = DiscoveryResult.DiscoveryResultCode.FAILED;
        }
        return result;
    }

    /**
     * isRunning is not a pure check: a searcher that is not yet active begins a search or
     * schedules its first poll, so calling this starts discovery. Every searcher is visited,
     * because |= does not short-circuit.
     */
    private boolean startSearchers() {
        boolean started = false;
        for (AntDiscovery searcher : searchers) {
            started |= searcher.isRunning();
        }
        return started;
    }
    
    /**
     * Stops every searcher but keeps the service binding and the receiver, so discovery can be
     * started again; destroy does the full teardown.
     */
    @Override
    public synchronized void cancel() {
        log.v("cancel");
        for (AntDiscovery searcher : searchers) {
            searcher.stop();    
        }
    }

}
