/*
 * Runs ANT+ discovery through the plugin's MultiDeviceSearch for six sensor device types.
 * isRunning creates a search only when the ANT checker reports support. The search callbacks store
 * each found result by its result id and post device and RSSI notifications to a Handler, so the
 * discovery callback runs on the handler's thread. When a search times out, a new one is created
 * at once; other failure reasons restart it after a 2000 ms delay, while success or user
 * cancellation ends searching. An ANT icon override is set while devices are found and cleared
 * when a search ends or fails.
 */
package com.ralrevio.connector.conn.stacks.ant.discovery;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import com.dsi.ant.AntStateNotifierControl;
import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.EnumSet;

class AntPlusSearcher extends AntDiscovery {

    private static final Logger log = new Logger("AntPlusMultiDeviceSearcher");

    /**
     * Every notification from this searcher reports the ANT+ network type.
     */
    private static final ANTConnectionParams.AntNetworkType network = ANTConnectionParams.AntNetworkType.ANT_PLUS;

    /**
     * Guarded by synchronized (state) in isRunning, stop, isAvailable and wherever the result map
     * is read or written.
     */
    private class ScanState {
        MultiDeviceSearch multiDeviceSearch;
        boolean searching = false;
        /**
         * Maps a search's result id to its result, so RSSI updates, which carry only the id, can
         * be traced back to a device type and number. It is cleared whenever a new search is
         * created.
         */
        SparseArray<MultiDeviceSearchResult> foundResults = new SparseArray<MultiDeviceSearchResult>();
    }

    private final ScanState state = new ScanState();

    /**
     * Handler() binds to the Looper of the thread that constructs this searcher, so posted
     * notifications and delayed restarts run on that thread. stop removes all of them.
     */
    private final Handler handler = new Handler();

    /**
     * The same six types that toSensorType maps; any other type maps to null and is ignored in
     * onDeviceFound.
     */
    public static final EnumSet<DeviceType> supportedDeviceTypes = EnumSet.of(DeviceType.BIKE_CADENCE,
            DeviceType.BIKE_POWER,
            DeviceType.BIKE_SPD,
            DeviceType.BIKE_SPDCAD,
            DeviceType.HEARTRATE,
            DeviceType.STRIDE_SDM);

    /**
     * Refers to the same set instance, and is the set passed to each new MultiDeviceSearch.
     */
    public static final EnumSet<DeviceType> deviceTypes = supportedDeviceTypes;


    AntPlusSearcher(Context context, DiscoveryCallback callback) {
        super(context, callback);
    }

    /**
     * Only stops any search and clears all ANT icon overrides. It opens no new search; that
     * happens in isRunning.
     */
    @Override
    void start() {
        stop();
        // Cancel any remaining ANT icon override.
        AntStateNotifierControl.cancelAllOverrideStateActive(getContext());
    }

    /**
     * True when the installed plugin version number is at least 30000. AntDeviceDiscoverer uses it
     * to pick this searcher over the cycling one.
     */
    public static boolean isPluginInstalled(Context context) {
        return AntPluginPcc.getInstalledPluginsVersionNumber(context) >= 30000;
    }

    /**
     * Returns null, after logging, for any device type outside the six cases. onDeviceFound relies
     * on that null to skip the device.
     */
    public static ANTSensorConnectionParams.AntSensorType toSensorType(DeviceType deviceType) {
        ANTSensorConnectionParams.AntSensorType result = null;
        switch (deviceType) {
            case BIKE_CADENCE :
                result = ANTSensorConnectionParams.AntSensorType.ANTPLUS_BIKE_CADENCE_SENSOR;
                break;
            case BIKE_POWER:
                result = ANTSensorConnectionParams.AntSensorType.ANTPLUS_BIKE_POWER_SENSOR;
                break;
            case BIKE_SPD:
                result = ANTSensorConnectionParams.AntSensorType.ANTPLUS_BIKE_SPEED_SENSOR;
                break;
            case BIKE_SPDCAD:
                result = ANTSensorConnectionParams.AntSensorType.ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR;
                break;
            case HEARTRATE:
                result = ANTSensorConnectionParams.AntSensorType.ANTPLUS_HEART_RATE_SENSOR;
                break;
            case STRIDE_SDM:
                result = ANTSensorConnectionParams.AntSensorType.ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR;
                break;
            default:
                log.d("Found unknown ANT sensor type: " + deviceType);
                break;
        }

        return result;
    }

    /**
     * The override and its cancel use the same id, 0, so clearForceAntIcon undoes this override.
     */
    private void forceAntIcon() {
        log.v("forceAntIcon");
        AntStateNotifierControl.overrideStateActive(getContext(), 0);
    }

    private void clearForceAntIcon() {
        log.v("clearForceAntIcon");
        AntStateNotifierControl.cancelOverrideStateActive(getContext(), 0);
    }

    private final MultiDeviceSearch.SearchCallbacks searchCallbacks = new MultiDeviceSearch.SearchCallbacks() {

        @Override
        public void onSearchStarted(MultiDeviceSearch.RssiSupport supportsRssi) {
        }

        @Override
        public void onSearchStopped(RequestAccessResult reasonStopped) {
            // Success and user cancellation end searching; nothing restarts until isRunning is
            // called again.
            if ((RequestAccessResult.SUCCESS == reasonStopped)
                    || (RequestAccessResult.USER_CANCELLED == reasonStopped)) {
                log.d("ANT+ scan stopped. Reason=" + reasonStopped);
                state.searching = false;
                clearForceAntIcon();
            } else if (RequestAccessResult.SEARCH_TIMEOUT == reasonStopped) {
                // Just grab another, seamlessly.
                createSearch();
            } else {
                // Any other stop reason clears the icon and schedules a fresh search after 2
                // seconds. stop cancels this pending restart.
                final int restartDelayMs = 2000;
                log.d("ANT+ scan stopped. Reason=" + reasonStopped + ". Restarting in "
                        + restartDelayMs + "ms");
                clearForceAntIcon();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createSearch();
                    }
                }, restartDelayMs);
            }
        }

        @Override
        public void onDeviceFound(final MultiDeviceSearchResult device) {
            final ANTSensorConnectionParams.AntSensorType sensorType =
                    toSensorType(device.getAntDeviceType());
            // Unsupported types are dropped before anything is stored, so every result in
            // foundResults maps to a non-null sensor type in the RSSI path.
            if (null != sensorType) {
                // Tell ANT+ mode to use the ANT+ icon.
                forceAntIcon();
                synchronized (state) {
                    // Stored under the lock because the RSSI runnable reads the map on the handler
                    // thread.
                    state.foundResults.put(device.resultID, device);
                }
                // Posted rather than called directly, so the listener runs on the handler's
                // thread, with values read from the captured final result.
                handler.post(new Runnable(){
                    public void run() {
                        getListener().onDeviceFound(
                                network,
                                sensorType,
                                device.getAntDeviceNumber(),
                                device.isAlreadyConnected(),
                                device.getDeviceDisplayName());
                    }
                });
            }
        }
    };

    private final MultiDeviceSearch.RssiCallback rssiCallback = new MultiDeviceSearch.RssiCallback() {
        @Override
        public void onRssiUpdate(final int resultId, final int rssi) {
            // The lookup happens only when the posted runnable runs, so an id that was never
            // stored, or was cleared by a newer search, is dropped.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (state) {
                        MultiDeviceSearchResult result = state.foundResults.get(resultId);
                        if (null != result) {
                            getListener().onRssiUpdated(rssi,
                                    network,
                                    toSensorType(result.getAntDeviceType()),
                                    result.getAntDeviceNumber());
                        }
                    }
                }
            });
        }
    };

    /**
     * Has a side effect: when not searching and the ANT checker reports SUPPORTED, it creates a
     * search and returns true. It returns false only when ANT is not supported.
     */
    @Override
    boolean isRunning() {
        synchronized (state) {
            if (state.searching) {
                return true;
            }
            if (ANTChecker.checkStatus(getContext()) != ANTChecker.ANTStatus.SUPPORTED) {
                return false;
            }
            createSearch();
            return true;
        }
    }

    /**
     * Starts a new multi-device search.
     */
    private void createSearch() {
        state.foundResults.clear();
        state.multiDeviceSearch = new MultiDeviceSearch(getContext(), deviceTypes,
                searchCallbacks, rssiCallback);
        state.searching = true;
    }

    /**
     * Closes the current search but keeps the reference, and clears searching only if a search was
     * ever created. Pending handler work, including a delayed restart and queued notifications, is
     * removed in every case.
     */
    @Override
    void stop() {
        synchronized (state) {
            if (null != state.multiDeviceSearch) {
                state.multiDeviceSearch.close();
                state.searching = false;
            }
            // Drop any pending restarts and notifications.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Reports the searching flag only; unlike isRunning it never starts a search.
     */
    @Override
    boolean isAvailable() {
        synchronized (state) {
            return state.searching;
        }
    }
}
