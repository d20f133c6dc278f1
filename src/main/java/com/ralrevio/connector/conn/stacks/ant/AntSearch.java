/*
 * Runs the plugin's multi-device search on the DeviceSearch context and turns each result into
 * observer calls: a first sighting becomes onDeviceFound, and later ones become onRssiUpdate.
 * mRunning, guarded by the object's lock, keeps the search from being started or stopped twice.
 * pause, stop and destroy all end in the same stop.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;

/**
 * Finds ANT+ sensors through the ANT+ plugin's multi-device search, which also reports sensors
 * that another app is already connected to.
 */
class AntSearch extends DeviceSearch {

    @NonNull
    private static final Logger L = new Logger("AntSearch");

    /**
     * Read and written only inside synchronized methods.
     */
    private boolean mRunning = false;

    @NonNull
    private final ANTMultiDeviceSearch.Listener mListener = new ANTMultiDeviceSearch.Listener() {
        @Override
        public void onDeviceFound(@NonNull ANTMultiDeviceSearch.ANTMultiDeviceSearchResult result, int rssi) {
            // Every result is reported with the wildcard transmission type.
            final int transmissionType = ANTSensorConnectionParams.TRANSMISSION_TYPE_WILDCARD;
            // The plugin reports a device first with no RSSI, then with RSSI updates.
            if (rssi == 0) {
                // These results come with no pairing flag and no name, so false and null are
                // passed.
                getObserver().onDeviceFound(result.antSensorType, result.antDeviceNumber, transmissionType, false, null);
            } else {
                getObserver().onRssiUpdate(rssi, result.antSensorType, result.antDeviceNumber, transmissionType);
            }
        }
    };

    AntSearch(Context context, DeviceSearchObserver observer) {
        super(context, observer);
    }

    @Override
    synchronized boolean start(int proximityThreshold) {
        L.v("start", proximityThreshold);
        // A start while the search is running does nothing. start always returns true, even when
        // the search was already running.
        if (!mRunning) {
            ANTMultiDeviceSearch.get().start(getContext(), mListener);
            mRunning = true;
        }
        return true;
    }

    @Override
    synchronized void pause() {
        L.v("pause");
        // onSearchSuspended fires only when a running search stops, so repeated pauses notify
        // once.
        if (mRunning) {
            ANTMultiDeviceSearch.get().stop(mListener);
            mRunning = false;
            getObserver().onSearchSuspended();
        }
    }

    @Override
    void stop() {
        // This search holds no found devices of its own, so stopping is the same as pausing.
        pause();
    }

    @Override
    void destroy() {
        // Nothing beyond stopping is released.
        stop();
    }

    @Override
    synchronized boolean isRunning() {
        // Synchronized, so the flag is read under the same lock that writes it.
        return mRunning;
    }

    @Override
    public String toString() {
        return "ANT+ Multi Device Search";
    }
}
