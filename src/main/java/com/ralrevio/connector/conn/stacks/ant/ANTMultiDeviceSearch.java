/*
 * Keeps one shared ANT+ multi-device search running for as many listeners as have asked for it,
 * and hands found devices and signal-strength updates to each of them. start registers a listener
 * and creates the search only if none is running. stop removes a listener and closes the search
 * once the last one has gone. The search callbacks turn each found device into an
 * ANTMultiDeviceSearchResult, store it under the search's result id, and notify every listener.
 * Later RSSI updates look up that stored result by the same id. The ML lock guards both the
 * running search and that result table.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

import java.util.EnumSet;
import java.util.concurrent.CopyOnWriteArraySet;

/*
 * Helper class to run a MultiDeviceSearch.
 */
public class ANTMultiDeviceSearch {

    /**
     * Device types the search looks for; all are passed to each new MultiDeviceSearch created in
     * start.
     */
    @NonNull
    public static final EnumSet<DeviceType> DEVICE_TYPES = EnumSet.of(
            DeviceType.BIKE_CADENCE,
            DeviceType.BIKE_POWER,
            DeviceType.BIKE_SPD,
            DeviceType.BIKE_SPDCAD,
            DeviceType.HEARTRATE,
            DeviceType.STRIDE_SDM);

    @NonNull
    private final static Logger L = new Logger("ANTMultiDeviceSearch");

    /*
     * Singleton support
     */

    private static ANTMultiDeviceSearch sInstance = null;

    /**
     * The instance is created on first use, and the method is synchronized so that racing first
     * calls still share one instance.
     */
    @NonNull
    public synchronized static ANTMultiDeviceSearch get() {
        if (sInstance == null) {
            sInstance = new ANTMultiDeviceSearch();
        }
        return sInstance;
    }

    /*
     * Classes
     */

    public static class ANTMultiDeviceSearchResult {
        @NonNull
        public final ANTSensorType antSensorType;
        public final int antDeviceNumber;

        public ANTMultiDeviceSearchResult(@NonNull ANTSensorType antSensorType, int antDeviceNumber) {
            this.antSensorType = antSensorType;
            this.antDeviceNumber = antDeviceNumber;
        }

        @Override
        public String toString() {
            return "ANTMultiDeviceSearchResult [antSensorType=" + antSensorType + " antDeviceNumber=" + antDeviceNumber + "]";
        }

        /**
         * Returns null when the plugin result has no device type, or when ANTSensorType has no
         * mapping for that type, so onDeviceFound drops such devices silently.
         */
        @Nullable
        public static ANTMultiDeviceSearchResult create(@NonNull com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult multiDeviceSearchResult) {

            DeviceType deviceType = multiDeviceSearchResult.getAntDeviceType();
            if (deviceType == null)
                return null;

            ANTSensorType antSensorType = ANTSensorType.fromAntPlusDeviceType(deviceType);
            if (antSensorType == null)
                return null;

            int antDeviceNumber = multiDeviceSearchResult.getAntDeviceNumber();

            return new ANTMultiDeviceSearchResult(antSensorType, antDeviceNumber);
        }
    }

    public interface Listener {
        public abstract void onDeviceFound(@NonNull ANTMultiDeviceSearchResult result, int rssi);
    }

    /*
     * Instance
     */

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Holds the running search, which is null when stopped, and the result table keyed by the
     * plugin's result id. Both fields are only read or written while synchronized on this object.
     */
    private static class MustLock {
        MultiDeviceSearch multiDeviceSearch = null;
        final SparseArray<ANTMultiDeviceSearchResult> multiDeviceSearchResults = new SparseArray<>();
    }

    @NonNull
    private final MultiDeviceSearch.RssiCallback mRssiCallback = new MultiDeviceSearch.RssiCallback() {

        // RSSI updates refer to a result id from an earlier onDeviceFound. Ids not in the table
        // are ignored, such as ids reported after stop has cleared it.
        @Override
        public void onRssiUpdate(int resultId, int rssi) {
            synchronized (ML) {
                ANTMultiDeviceSearchResult result = ML.multiDeviceSearchResults.get(resultId);
                if (result == null)
                    return;

                L.i("<< MULTI onRssiUpdate", result, rssi);

                // Listeners run while ML is held, so a slow listener delays other callbacks and
                // start or stop calls on other threads.
                for (Listener listener : mListeners) {
                    listener.onDeviceFound(result, rssi);
                }
            }
        }
    };

    @NonNull
    private final MultiDeviceSearch.SearchCallbacks mSearchCallbacks = new MultiDeviceSearch.SearchCallbacks() {

        @Override
        public void onSearchStopped(RequestAccessResult requestAccessResult) {
            L.i("<< MULTI onSearchStopped");
        }

        @Override
        public void onSearchStarted(MultiDeviceSearch.RssiSupport rssiSupport) {
            L.i("<< MULTI onSearchStarted");
        }

        @Override
        public void onDeviceFound(com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult multiDeviceSearchResult) {

            if (multiDeviceSearchResult == null)
                return;

            ANTMultiDeviceSearchResult antMultiDeviceSearchResult = ANTMultiDeviceSearchResult.create(multiDeviceSearchResult);
            if (antMultiDeviceSearchResult == null)
                return;

            L.i("<< MULTI onDeviceFound", antMultiDeviceSearchResult);

            synchronized (ML) {
                // The result is stored before listeners are told, so RSSI updates for this id
                // arriving right after can be matched.
                ML.multiDeviceSearchResults.put(multiDeviceSearchResult.resultID, antMultiDeviceSearchResult);

                for (Listener listener : mListeners) {
                    // The found event carries no signal reading here, so listeners get 0 as the
                    // rssi.
                    listener.onDeviceFound(antMultiDeviceSearchResult, 0);
                }
            }
        }
    };

    /**
     * mListeners is a set, so starting twice with the same listener registers it once. Only the
     * call that finds no running search creates one; the context passed to later calls is not
     * used.
     */
    public void start(@NonNull Context context, @NonNull Listener listener) {
        synchronized (ML) {

            mListeners.add(listener);

            L.i("start", mListeners.size(), "listeners");

            // A search is already running for earlier listeners, and the new listener simply joins
            // it.
            if (ML.multiDeviceSearch != null)
                return;

            ML.multiDeviceSearch = new MultiDeviceSearch(context, DEVICE_TYPES, mSearchCallbacks, mRssiCallback);
        }
    }

    /**
     * The search is closed only when the listener set becomes empty. Removing one of several
     * listeners leaves the search running.
     */
    public void stop(@NonNull Listener listener) {
        synchronized (ML) {

            mListeners.remove(listener);

            L.i("stop", mListeners.size(), "listeners remaining");

            if (mListeners.isEmpty()) {
                L.i("stop no more listeners, stopping");

                // Reached when the last listener leaves but no search exists, for example after
                // stop is called without a matching start.
                if (ML.multiDeviceSearch == null) {
                    L.assert_("stop search should have been running");
                    return;
                }

                ML.multiDeviceSearch.close();
                ML.multiDeviceSearch = null;
                // Clearing the table stops result ids from this search matching RSSI updates once
                // a new search has started.
                ML.multiDeviceSearchResults.clear();
            }
        }
    }
}
