/*
 * Rotates three ANT device searches on mainHandler and merges what they report into one set of
 * discovered devices for a listener. The constructor builds am, ap and sm, which run for 1000,
 * 7000 and 4000 ms, so one round takes 12000 ms. nextSearchTask pauses the current search, starts
 * the next one, and raises the proximity bin after each full round. A shared DeviceSearchObserver
 * turns found devices and RSSI updates into ConnectionParams, and a 500 ms poller moves devices
 * that stay silent for 20000 ms into the lost set. discoveryState holds the sets, listener,
 * rotation position, bin and RSSI offset, and listener callbacks are posted to mainHandler; the
 * static proximity limits must be set before any start.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.dsi.ant.AntService;
import com.dsi.ant.AntStateNotifierControl;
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
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages scanning for and listening to ANT devices.
 */
public class ANTDeviceDiscoverer {
    
    /**
     * A search and how long it runs on each turn.
     */
    private final class ScheduledSearch {
        
        public final DeviceSearch search;
        /**
         * Milliseconds this search runs before nextSearchTask pauses it and starts the next entry
         * in searches.
         */
        public final int searchTimeMs;
        
        public ScheduledSearch(DeviceSearch search, int searchTimeMs) {
            this.search = search;
            this.searchTimeMs = searchTimeMs;
        }
        
        @Override
        public String toString() {
            // Produces text such as "ANT+ Search:7000ms", which the constructor uses when it logs
            // the rotation.
            return search.toString() + ":" + searchTimeMs + "ms";
        }
        
    }
    
    /**
     * Shared by the observer callbacks, the lost-device poller and the search rotation, each of
     * which reads and writes it only inside synchronized (discoveryState).
     */
    private static class DiscoveryState {
        /**
         * Devices currently seen. ConnectionParams equality decides duplicates, so a repeated find
         * updates the stored RSSI instead of adding a second entry.
         */
        final Set<ConnectionParams> discoveredParams = new HashSet<>();
        /**
         * Devices removed by the poller and not yet found again. Adding an entry here is what
         * triggers the single onDiscoveredDeviceLost call.
         */
        final Set<ConnectionParams> lostParams = new HashSet<>();
        /**
         * Set by startDiscovery and cleared by cancelDiscovery. Each posted callback checks it for
         * null when it runs, so callbacks that run late are dropped.
         */
        DiscoveryListener listener;
        /**
         * Added to every RSSI in onRssiUpdate. It stays 0 unless applyFirmwareVersion sets it to
         * -55.
         */
        int rssiOffset = 0;
        /**
         * A value of -1 means no search has started. runNextSearch increments it before use, so
         * the first search run is index 0, am.
         */
        int searchIndex = -1;
        /**
         * Starts from the static initial bin. resetSearchState sets it to the discoverer's initial
         * bin on every cancel, and start cancels first.
         */
        int proximityBin = initialProximityBin; 
        /**
         * Set only by applyFirmwareVersion after a version request succeeds, so a failed check is
         * retried on the next start or channel-provider broadcast.
         */
        boolean firmwareChecked = false;
    }
    
    /**
     * Proximity threshold values for ANT search.
     */
    public static final int ANT_SEARCH_PROXIMITY_THRESHOLD_NONE = 0;
    /**
     * A non-zero bin must lie in the range 1 to 10; setProximityBin accepts 0 (NONE) on its own.
     */
    public static final int ANT_SEARCH_PROXIMITY_THRESHOLD_MINIMUM = 1;
    public static final int ANT_SEARCH_PROXIMITY_THRESHOLD_MAXIMUM = 10;
    
    /**
     * With both defaults at NONE the bin never moves: 0 already equals the maximum, so every
     * search runs with bin 0.
     */
    public static final int DEFAULT_INITIAL_SEARCH_PROXIMITY_THRESHOLD = ANT_SEARCH_PROXIMITY_THRESHOLD_NONE;
    public static final int DEFAULT_MAXIMUM_SEARCH_PROXIMITY_THRESHOLD = ANT_SEARCH_PROXIMITY_THRESHOLD_NONE;
    
    /**
     * Shimano search
     */
    public static final int SHIMANO_SEARCH_TIME_MS = 4000;

    /**
     * ANT+ search
     */
    public static final int ANTPLUS_SEARCH_TIME_MS = 7000;
    
    public static final int ANTPLUS_CONNECTED_DEVICE_SEARCH_TIME_MS = 1000;
    
    /**
     * 4000 + 1000 + 7000 equals one full round of the constructor's searches: am 1000 + ap 7000 +
     * sm 4000 ms.
     */
    public static final int SEARCH_ALL_TIME_MS = SHIMANO_SEARCH_TIME_MS + 
                                                 ANTPLUS_CONNECTED_DEVICE_SEARCH_TIME_MS +
                                                 ANTPLUS_SEARCH_TIME_MS; // 12000ms for ALL searches
    
    /**
     * Static, so once any instance starts, setProximityBin throws for every instance; nothing in
     * this class sets it back to false.
     */
    private static boolean searchStarted = false;
    /**
     * resetSearchState and runNextSearch read these statics only for instances built without
     * explicit bins.
     */
    private static int initialProximityBin = DEFAULT_INITIAL_SEARCH_PROXIMITY_THRESHOLD;
    private static int maximumProximityBin = DEFAULT_MAXIMUM_SEARCH_PROXIMITY_THRESHOLD;

    /**
     * These firmware versions give incorrect RSSI. Devices with: 
     * 1) ANT service 4.7.0 (40700) or earlier apply an offset.
     * 2) ANT service later than 4.7.0 are expected to correct it.
     */
    private static final String[] knownFirmwareVersions = { "AVN1.01B04" , "AVN1.01B05" };

    private static final Logger LOG = new Logger("ANTDeviceDiscoverer");
    
    /**
     * The rotation step and every listener notification are posted here, and cancelDiscovery
     * clears all of them at once.
     */
    private final Handler mainHandler;
    
    private final Context context;
    
    /**
     * Time since discovered device last updated RSSI until lost.
     */
    private final long lostDeviceTimeoutMs;
    
    /**
     * Initial and maximum proximity bins given to the constructor; null follows setProximityBin.
     */
    private final Integer initialSearchBin;
    private final Integer maximumSearchBin;
    
    /** Discovery state, also used as the lock for it. */
    private final DiscoveryState discoveryState = new DiscoveryState();
    
    /**
     * Polls every 500ms to detect discovered devices that have not updated RSSI within the timeout and removes them.
     * If a device resumes transmission it will be rediscovered and a onDeviceDiscovered will be dispatched.
     */
    private final RunPoller lostDevicePoller = RunPoller.main(500,
            "ANTDeviceDiscoverer.LostDevice", new Runnable() {

                @Override
                public void run() {
                    
                    // cancel stops the searches but not this poller, so a poll after a plain
                    // cancel ends here and does nothing.
                    if (!isDiscovering()) {
                        LOG.e("onLostDevicePoll unexpected poll while NOT discovering");
                        return;
                    }

                    // Stale entries are collected first and removed afterwards, because removing
                    // from the HashSet while iterating it would throw
                    // ConcurrentModificationException.
                    final List<ConnectionParams> olderThanTimeout = new ArrayList<>();
                    
                    synchronized (discoveryState) {
                        for (ConnectionParams cp : discoveryState.discoveredParams) {
                            // A device whose last RSSI came 20000 ms or more ago is collected; one
                            // updated 19900 ms ago stays until a later poll.
                            if (cp.getRssiTime().getAgeMs() >= lostDeviceTimeoutMs) {
                                LOG.d("Found stale device to remove: " + cp);
                                olderThanTimeout.add(cp);
                            }
                        }
                        
                        if (0 < olderThanTimeout.size()) {
                            // This also marks each entry as lost and posts onDiscoveredDeviceLost.
                            // The nested synchronized blocks on discoveryState re-enter the same
                            // monitor and do not block.
                            removeDiscoveredParams(olderThanTimeout);
                        }
                    }
                    
                }
            });
    
    /**
     * Rechecks the firmware version when the channel provider state changes.
     */
    private final BroadcastReceiver channelStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            synchronized (discoveryState) {
                if ("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED".equals(intent.getAction())) {

                    int numChansAvailable = intent.getIntExtra(
                            "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0);
                    boolean newChansAvailable = intent.getBooleanExtra(
                            "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE", false);
                    boolean cpInUse = intent.getBooleanExtra(
                            "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_LEGACY_INTERFACE_IN_USE", false);

                    // checkFirmwareVersion returns at once if a version has already been applied,
                    // so repeated broadcasts cost nothing after a successful check.
                    onChannelProviderStateChanged(numChansAvailable, newChansAvailable, cpInUse);
                }
            }
        }
    };
    
    /**
     * Holds am, ap and sm at indexes 0, 1 and 2 in the order the constructor adds them.
     * runNextSearch and pauseCurrentSearch index into it with searchIndex.
     */
    private final CopyOnWriteArrayList<ScheduledSearch> searches = new CopyOnWriteArrayList<>();
    
    /**
     * Passes null bins, so the static values from setProximityBin apply each time the rotation
     * resets or advances.
     */
    public ANTDeviceDiscoverer(Context context) {
        this(context, null, null);
    }
    
    /**
     * Boxes the ints so this instance uses its own bins and ignores later setProximityBin values.
     */
    public ANTDeviceDiscoverer(Context context, int initialSearchBin, int maximumSearchBin) {
        this(context, Integer.valueOf(initialSearchBin), Integer.valueOf(maximumSearchBin));
    }
    
    private ANTDeviceDiscoverer(Context context, Integer initialSearchBin, Integer maximumSearchBin) {
        this.context = context;
        this.mainHandler = Handler.main("DeviceDiscoverer");
        this.lostDeviceTimeoutMs = 20000;
        this.initialSearchBin = initialSearchBin;
        this.maximumSearchBin = maximumSearchBin;
        
        // am runs for 4000 / 4 = 1000 ms, ap for 7000 ms and sm for 4000 ms, and all three report
        // to the same searchObserver.
        ScheduledSearch am = new ScheduledSearch(new AntSearch(context, searchObserver), (SHIMANO_SEARCH_TIME_MS/4));
        ScheduledSearch ap = new ScheduledSearch(new ANTPlusDeviceSearch(context, searchObserver), ANTPLUS_SEARCH_TIME_MS);
        ScheduledSearch sm = new ScheduledSearch(new ShimanoDeviceSearch(context, searchObserver), SHIMANO_SEARCH_TIME_MS);
        
        searches.add(am);
        searches.add(ap);
        searches.add(sm);
		
        // Registered at construction so a firmware check can retry when channels become available.
        // checkFirmwareVersion unregisters it after a successful request, and destroy unregisters
        // it as well.
        this.context.registerReceiver(channelStateReceiver, new IntentFilter("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED"));
        
        LOG.d("Created. Initialised with Scheduled Searches: " + searches);
    }
    
    /**
     * Set the initial and maximum proximity bin for future searches. Throws IllegalStateException if any search has
     * already run.
     */
    public static void setProximityBin(int initialSearchBin, int maximumSearchBin) {
        if (searchStarted) {
            throw new IllegalStateException("Can't set proximity search bin after a search has been run");
        }
        
        // 0 means no threshold and skips the range check; any other initial bin must lie between 1
        // and 10, so 11 or -1 throws.
        if (initialSearchBin != ANT_SEARCH_PROXIMITY_THRESHOLD_NONE) {
            if ((initialSearchBin < ANT_SEARCH_PROXIMITY_THRESHOLD_MINIMUM) || 
                (initialSearchBin > ANT_SEARCH_PROXIMITY_THRESHOLD_MAXIMUM)) {
                throw new IllegalArgumentException("Invalid initial search bin " + initialSearchBin);
            }
        }
        
        if (maximumSearchBin != ANT_SEARCH_PROXIMITY_THRESHOLD_NONE) {
            if ((maximumSearchBin < ANT_SEARCH_PROXIMITY_THRESHOLD_MINIMUM) || 
                (maximumSearchBin > ANT_SEARCH_PROXIMITY_THRESHOLD_MAXIMUM)) {
                throw new IllegalArgumentException("Invalid maximum search bin " + maximumSearchBin);
            }
        }
        
        // Ordering is enforced only when a maximum is set. (5, 3) throws, while (5, 0) passes; the
        // bin then climbs from 5 to 10, wraps to 0 and stays at 0 because 0 equals the maximum.
        if (maximumSearchBin != ANT_SEARCH_PROXIMITY_THRESHOLD_NONE) {
            if (initialSearchBin > maximumSearchBin) {
                throw new IllegalArgumentException("Initial search bin is larger than maximum search bin");
            }
        }
        
        // Instances built without explicit bins pick these up at their next resetSearchState or at
        // the end of their next round.
        initialProximityBin = initialSearchBin;
        maximumProximityBin = maximumSearchBin;
    }
    
    /** 
     * Overrides the ANT state notifier to show as active.
     **/
    private static void forceAntIcon(Context context) {
        // Called for every device found, so the override is renewed while devices keep appearing.
        LOG.v("forceAntIcon");
        AntStateNotifierControl.overrideStateActive(context, 0);
    }
    
    private static void clearForceAntIcon(Context context) {
        // Called from cancel, destroy and onSearchSuspended.
        LOG.v("clearForceAntIcon");
        AntStateNotifierControl.cancelOverrideStateActive(context, 0);
    }


    public synchronized void cancel(Context context) {
        LOG.v("cancel");
        // The pending rotation step is removed before the searches stop, so it cannot restart one.
        // resetSearchState then sets searchIndex back to -1, so the next start begins at am.
        mainHandler.removeCallbacks(nextSearchTask);
        for (ScheduledSearch ss : this.searches) {
            ss.search.stop();
        }
        resetSearchState();
        clearForceAntIcon(context);
    }
    
    /**
     * Cancel any running search. Makes sure no more searches are started.
     */
    public synchronized void cancelDiscovery() {
        LOG.v("cancelDiscovery");
        // The poller is stopped first because cancel leaves it running.
        lostDevicePoller.stop();
        cancel(context);
        synchronized (discoveryState) {
            discoveryState.listener = null;
            // Clearing the listener and the whole mainHandler queue under the same lock means no
            // callback from this discovery reaches the old listener after this method returns.
            mainHandler.removeCallbacksAndMessages(null);
        }
    }
    
    /**
     * Stops searches and unsubscribes listeners/receivers.
     */
    public void destroy() {
        // Each search's destroy runs only after cancelDiscovery has stopped the searches and
        // removed pending rotation steps.
        cancelDiscovery();
        clearForceAntIcon(context);
        for (ScheduledSearch ss : searches) {
            ss.search.destroy();
        }
        
        try {
            context.unregisterReceiver(channelStateReceiver);
        } catch (IllegalArgumentException e) {
        	// The receiver may already have been unregistered. Ignore this exception! 
        }
    }
    
    /**
     * 
     * @param cps
     *            Collection of currently detected {@link ConnectionParams}
     */
    public void getDiscoveredConnectionParams(Set<ConnectionParams> cps) {
        synchronized (discoveryState) {
            // Fills the caller's set while the lock is held and keeps any entries already in cps.
            cps.addAll(discoveryState.discoveredParams);
        }
    }
    
    public boolean isDiscovering() {
        boolean discovering = false;
        // True if any of the three searches reports running. The searches are read without the
        // discoveryState lock.
        for (ScheduledSearch ss : searches) {
            discovering |= ss.search.isRunning();
        }
        return discovering;
    }
    
    /**
     * Start scanning for ANT and ANT+ devices.
     * 
     * @return a DiscoveryResultCode
     */
    public synchronized DiscoveryResultCode start() {
        LOG.v("start");
        // The static flag is set first, so the proximity bins become fixed for every instance even
        // if this start fails.
        searchStarted = true;
        // Stops any current rotation and resets searchIndex and proximityBin, so each start begins
        // with am at the initial bin.
        cancel(context);
        
        checkFirmwareVersion();
        
        // SUCCESS means only that the first search was started and its rotation step was queued on
        // mainHandler.
        if (scanAll()) {
            return DiscoveryResultCode.SUCCESS;
        }
        return DiscoveryResultCode.FAILED;
    }
    
    /**
     * Initiate discovery and notify the listener of subsequently found devices.
     * 
     * @param discoveryListener
     *            The listener for notifications about device availability.
     * @return DiscoveryResultCode
     */
    public synchronized DiscoveryResultCode startDiscovery(DiscoveryListener discoveryListener) {
        LOG.v("startDiscovery");
        
        synchronized (discoveryState) {
            // Any running search blocks a new discovery, including one started by a plain start(),
            // and the existing listener is kept in that case.
            if (isDiscovering()) {
                return DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
            }
            
            discoveryState.listener = discoveryListener;
            // Both sets are cleared so the new listener hears about every device again, not only
            // devices a previous discovery never saw.
            discoveryState.discoveredParams.clear();
            discoveryState.lostParams.clear();
            
            final DiscoveryResultCode drc = start();
            
            if (DiscoveryResultCode.SUCCESS == drc) {
                LOG.v("startDiscovery Starting Lost Device Poller");
                // The poller starts only on success, so a failed start leaves no poll running.
                lostDevicePoller.start();
            } else {
                LOG.d("startDiscovery Not starting Lost Device Poller as discovery result code = " + drc);
            }
            return drc;
        }
    }
    
    protected Set<ConnectionParams> getLostConnectionParams() {
        final Set<ConnectionParams> ret;
        synchronized (discoveryState) {
            // Returns a shallow copy, so setRssi on its elements changes the stored lost entries
            // too.
            ret = new HashSet<ConnectionParams>(discoveryState.lostParams);
        }
        return ret;
    }
    
    /**
     * Notify the listener about a found device. Also refreshes the RSSI value. The listener will only be notified about
     * a device once, although its RSSI may be updated multiple times.
     */
    protected void notifyDeviceDiscovered(final ConnectionParams connectionParams) {
        // Rejected up front because both HashSets would accept null.
        if (connectionParams == null) {
            throw new IllegalArgumentException();
        }

        synchronized (discoveryState) {
            // A lost device that is found again leaves lostParams here, so a later loss notifies
            // the listener again. It was already removed from discoveredParams, so the add below
            // succeeds and onDeviceDiscovered is posted again.
            if (discoveryState.lostParams.contains(connectionParams)) {
                LOG.i("notifyDeviceDiscovered Lost device found again.", connectionParams);
                discoveryState.lostParams.remove(connectionParams);
            }

            // add returns false when an equal entry is already stored. In that case the stored
            // object keeps its identity and only its RSSI may change.
            if (!discoveryState.discoveredParams.add(connectionParams)) {
                final int newRssi = connectionParams.getRssi();
                for (ConnectionParams oldCp : discoveryState.discoveredParams) {
                    if (oldCp.equals(connectionParams)) {
                        // A zero RSSI never overwrites a real one. Old -60 with new 0 stays -60,
                        // old -60 with new -70 becomes -70, and an old 0 takes any new value.
                        if ((0 == oldCp.getRssi())
                                || (0 != newRssi))
                        {
                            oldCp.setRssi(newRssi);
                        }
                        break;
                    }
                }
            }
            else {
                LOG.i("notifyDeviceDiscovered Discovered device:", connectionParams);
                // On a first sighting the listener call is posted rather than made here, and it
                // runs only if a listener is still set at that time.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (discoveryState) {
                            if (null != discoveryState.listener) {
                                discoveryState.listener.onDeviceDiscovered(connectionParams);
                            }
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Update device lost device list and notify listener about lost device.
     * 
     * @param connectionParams
     */
    protected void notifyDiscoveredDeviceLost(final ConnectionParams connectionParams) {
        synchronized (discoveryState) {
            // add returns false for a device already lost, so each loss is reported once until the
            // device is found again.
            if (discoveryState.lostParams.add(connectionParams)) {
                
                LOG.i("Lost device " + connectionParams);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (discoveryState) {
                            if (null != discoveryState.listener) {
                                discoveryState.listener.onDiscoveredDeviceLost(connectionParams);
                            }
                        }
                    }
                });
            }
        }
    }
    
    protected void notifyDiscoveredDeviceRssiChanged(final ConnectionParams connectionParams) {
        // The RSSI is captured now, so the posted callback reports this value even if the object's
        // RSSI changes before the callback runs.
        final int rssi = connectionParams.getRssi();
        // 0 is treated as no reading, as in notifyDeviceDiscovered, and nothing is posted.
        if (0 == rssi) {
            LOG.d("notifyDiscoveredDeviceRssiChanged Not reporting RSSI update with no value");
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (discoveryState) {
                        if (null != discoveryState.listener) {
                            discoveryState.listener.onDiscoveredDeviceRssiChanged(connectionParams,
                                    rssi);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Remove and notify listener about lost devices.
     * 
     * @param paramsToRemove
     */
    protected void removeDiscoveredParams(List<ConnectionParams> paramsToRemove) {
        LOG.v("removeDiscoveredParams");

        synchronized (discoveryState) {
            for (ConnectionParams cp : paramsToRemove) {
                // A device missing from discoveredParams is still passed to
                // notifyDiscoveredDeviceLost, where lostParams decides whether the listener hears
                // of it.
                if (discoveryState.discoveredParams.remove(cp)) {
                    LOG.i("removeDiscoveredParams discovered device lost", cp);
                } else {
                    LOG.d("removeDiscoveredParams Could not find requested device to remove "
                            + cp);
                }
                notifyDiscoveredDeviceLost(cp);
            }
        }
    }
    
    /**
     * Initiate the process to get the version of ANT device firmware. Not guaranteed to get the firmware version. RSSI
     * may be corrected to account for eg. down scaling in older ANT version.
     */
    private void checkFirmwareVersion() {
        synchronized (discoveryState) {
            // Once a version has been applied, later starts and broadcasts skip acquiring a
            // channel.
            if (discoveryState.firmwareChecked) {
                return;
            }
            
            AntService as = ANTStack.getAntService();
            // Returns without setting firmwareChecked, so a later start or channel broadcast tries
            // again.
            if (null == as) 
                return;
            
            try {
                final AntChannelProvider acp = as.getChannelProvider();
                try {
                    // A channel on the public network is borrowed only to request the version, and
                    // the finally block releases it whatever the result.
                    final AntChannel c = acp.acquireChannel(context, PredefinedNetwork.PUBLIC);
                    try {
                        applyFirmwareVersion(c.requestAntVersion());
                        
                        // As ANT channel has successfully been acquired and used to request version, we can safely
                        // unregister from channel state broadcasts.
                        try {
                            context.unregisterReceiver(channelStateReceiver);
                        } catch (IllegalArgumentException e) {
                            // Ignore the exception.
                        }
                        
                    } catch (RemoteException e) {
                        LOG.w("checkFirmareVersion Could not get ANT firmware version due to an ANT service issue", e.getMessage());
                        e.printStackTrace();
                    } catch (AntCommandFailedException e) {
                        LOG.w("checkFirmareVersion Get ANT firmware version request failed", e.getFailureReason());
                        e.printStackTrace();
                    } finally {
                        c.release();
                    }
                } catch (ChannelNotAvailableException e) {
                    // A service that is still initialising is logged at debug level; other reasons
                    // are logged with a note that RSSI may be incorrect.
                    if (ChannelNotAvailableReason.SERVICE_INITIALIZING == e.reasonCode) {
                        LOG.d("checkFirmareVersion ANT service is initialising");
                    } else {
                        LOG.i("checkFirmareVersion No available channels to get ANT firmware version, RSSI readings",
                              "may be incorrect. Reason:", e.reasonCode);
                    }
                }
            } catch (RemoteException e) {
                LOG.w("checkFirmareVersion ANT service issue", e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    private void onChannelProviderStateChanged(int numChansAvailable, boolean newChansAvailable,
            boolean cpInUse) {
        checkFirmwareVersion();
    }
    
    /**
     * Shared by all three searches. Its callbacks take the discoveryState lock directly or through
     * the notify methods.
     */
    private final DeviceSearch.DeviceSearchObserver searchObserver = new DeviceSearch.DeviceSearchObserver() {
        
        /**
         * Builds connection params for a found device and passes them on to the discoverer.
         */
        public void onDeviceFound(ANTSensorType antSensorType, int deviceNumber, int transmissionType,
                boolean pairingEnabled, String deviceName) {

            LOG.v("onDeviceDiscovered", deviceName);

            // Renewed for each device found; onSearchSuspended and cancel clear it.
            forceAntIcon(context);

            // Replace a missing or placeholder name with the sensor type and device number.
            if ((null == deviceName) || deviceName.equals("Device: " + deviceNumber) || deviceName.contains("-not saved-")) {
                // For device 123 reported as "Device: 123", the name becomes the sensor type's
                // text, a colon, then 123.
                deviceName = antSensorType + ":" + deviceNumber;
            }

            // A type without a sensor type is only logged and never enters discoveredParams.
            if (null != antSensorType.getSensorType()) {
                final ANTSensorConnectionParams cp = new ANTSensorConnectionParams(
                        deviceNumber, transmissionType, deviceName, antSensorType, antSensorType.getSensorType());

                notifyDeviceDiscovered(cp);

            } else {
                LOG.w("onDeviceDiscovered: Unknown AntSensorType", deviceName);
            }

        }

        public void onRssiUpdate(int rssi, ANTSensorType antSensorType,
                                 int deviceNumber,
                                 int transmissionType) {

            // An RSSI update for a type with no sensor type is dropped, the same rule
            // onDeviceFound applies.
            if (null == antSensorType.getSensorType()) {
                LOG.w("onRssiUpdate:Unknown AntSensorType. ", antSensorType.getKey(), "id",
                        deviceNumber, "transmissionType", transmissionType);
            } else {
                synchronized (discoveryState) {
                    // The offset is applied before matching. With -55 a raw -20 becomes -75; with
                    // the default 0 the value is unchanged.
                    rssi += discoveryState.rssiOffset;

                    // An unnamed probe that matches stored entries by equality only. The stored
                    // object, not this probe, is updated and reported.
                    final ANTSensorConnectionParams cp = new ANTSensorConnectionParams(
                            deviceNumber, transmissionType, null, antSensorType, antSensorType.getSensorType());

                    // An update for a device in neither set, such as one onDeviceFound has not yet
                    // reported, is ignored.
                    if (discoveryState.discoveredParams.contains(cp)) {
                        for (ConnectionParams tempConnectionParams : discoveryState.discoveredParams) {
                            if (cp.equals(tempConnectionParams)) {
                                tempConnectionParams.setRssi(rssi);
                                
                                notifyDiscoveredDeviceRssiChanged(tempConnectionParams);
                                
                                break;
                            }
                        }

                    } else if (getLostConnectionParams().contains(cp)) {
                        // A lost device that transmits again is revived. Its stored lost object
                        // gets the new RSSI and goes through notifyDeviceDiscovered, which moves
                        // it back into discoveredParams and posts onDeviceDiscovered.
                        for (ConnectionParams tempLostConnectionParams : getLostConnectionParams()) {
                            final ANTConnectionParams c = (ANTConnectionParams) tempLostConnectionParams;
                            // Entries are cast to ANTSensorConnectionParams only after their
                            // connection type is checked as SENSOR.
                            if (ANTConnectionParams.AntConnectionType.SENSOR == c.getAntConnectionType()) {
                                final ANTSensorConnectionParams ac = (ANTSensorConnectionParams) tempLostConnectionParams;
                                if (cp.equals(ac)) {
                                    ac.setRssi(rssi);
                                    
                                    notifyDeviceDiscovered(ac);
                                    
                                    break;
                                }
                            }
                        }
                    }

                }
            }
        }

        /**
         * Clears the forced ANT state once a search is suspended.
         **/
        @Override
        public void onSearchSuspended() {
            LOG.v("onSearchSuspended");
            clearForceAntIcon(context);
        }
    };
    
    //////////////////////////////////////////////////////////////////////////////////////
    // SHARED SEARCH STATE BELOW...
    //////////////////////////////////////////////////////////////////////////////////////
    
    private void resetSearchState() {
        synchronized (discoveryState) {
            // Setting -1 makes the next runNextSearch start at index 0. The bin goes back to this
            // instance's initial bin, or to the static one if none was given.
            discoveryState.searchIndex = -1;
            discoveryState.proximityBin = (initialSearchBin != null) ? initialSearchBin : initialProximityBin;
        }
    }
    
    private boolean runNextSearch() {
        synchronized (discoveryState) {
            discoveryState.searchIndex++;
            
            // With three searches, index 2 (sm) becomes 3 and wraps to 0 (am), and the bin moves
            // up once. The bin therefore changes once per 12000 ms round.
            if (discoveryState.searchIndex >= searches.size()) {
                discoveryState.searchIndex = 0;
                
                // Go to next proximity bin if not at max, wrapping to 0 when it goes beyond 10.
                final int maximumBin = (maximumSearchBin != null) ? maximumSearchBin : maximumProximityBin;
                // The bin stops once it equals the maximum: initial 1 with maximum 3 gives bins 1,
                // 2, 3, 3 and so on, one per round.
                if (discoveryState.proximityBin != maximumBin) {
                    discoveryState.proximityBin++;
                    // Past 10 the bin wraps to 0, the NONE value.
                    if (discoveryState.proximityBin > 10) {
                        discoveryState.proximityBin = 0;
                    }
                }
            }
            
            ScheduledSearch ss = searches.get(discoveryState.searchIndex);
            LOG.i("runNextSearch Starting: ", ss.search, "for", ss.searchTimeMs, "ms, Proximity:", discoveryState.proximityBin);
            // The search receives the current bin; when its time is up, nextSearchTask pauses it
            // rather than stopping it.
            ss.search.start(discoveryState.proximityBin);
            // The result of postDelayed becomes the result of scanAll and start. nextSearchTask
            // then runs after searchTimeMs.
            return mainHandler.postDelayed(nextSearchTask, ss.searchTimeMs);
        }
    }
    
    private void pauseCurrentSearch() {
        synchronized (discoveryState) {
            // Requires searchIndex >= 0. Only nextSearchTask calls this, and runNextSearch queues
            // that task after setting the index.
            ScheduledSearch ss = searches.get(discoveryState.searchIndex);
            LOG.v("pauseCurrentSearch Pausing: ", ss.search);
            ss.search.pause();
        }
    }
    
    /**
     * Each run queues itself again through runNextSearch, so the rotation continues until cancel
     * removes the pending task.
     */
    private final Runnable nextSearchTask = new Runnable() {
        @Override
        public void run() {
            pauseCurrentSearch();
            runNextSearch();
        }
    };
    
    private boolean scanAll() {
        LOG.v("scanAll");
        // After the cancel in start, searchIndex is -1, so the rotation begins at am.
        return runNextSearch();
    }
    
    /**
     * If a given ANT firmware version is recognised as faulty this will request it to be accounted for when correcting
     * RSSI.
     */
    private void applyFirmwareVersion(AntVersionMessage msg) {
        synchronized (discoveryState) {
            final String version = msg.getVersionString();
            LOG.i("Found ANT version '" + version + "'");
            
            if (isKnownFaultyFirmware(version)) {

                // Only a listed firmware gets an offset, and only when the installed ANT service
                // version code is 40700 or lower; otherwise rssiOffset stays 0.
                int versionCode = AntService.getVersionCode(context);
                if (versionCode <= 40700) {
                    discoveryState.rssiOffset = -55;
                    LOG.i("setFirmwareVersion This ANT firmware gives incorrect RSSI, will use an offset of",
                          discoveryState.rssiOffset, "dBm");
                } else {
                    LOG.v("setFirmwareVersion This ANT firmware gives incorrect RSSI, but the ANT Service should",
                          "correct it, will use offset of ", discoveryState.rssiOffset, "dBm");
                }
            }
            // Set for any version string, listed or not, so checkFirmwareVersion does not request
            // the version again.
            discoveryState.firmwareChecked = true;
        }
    }
    
    /**
     * If {@link #knownFirmwareVersions} contains the given version.
     */
    private static boolean isKnownFaultyFirmware(final String version) {

        boolean result = false;
        
        for (String knownVersion : knownFirmwareVersions) {
            // An exact, case-sensitive match; a null version matches no entry.
            if (knownVersion.equals(version)) {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    
}
