/*
 * Base class for the searches. It holds the context and observer given at construction and exposes
 * them to subclasses through getters, while each subclass supplies start, pause, stop, destroy and
 * isRunning. Results flow one way, from the search to its observer.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;

import com.ralrevio.connector.conn.connections.params.ANTSensorType;

/**
 * One of the searches that ANTDeviceDiscoverer runs in turn. A search reports what it finds to its
 * observer.
 */
public abstract class DeviceSearch {

    public interface DeviceSearchObserver {

        /**
         * deviceName can be null; AntSearch always passes null, with pairingEnabled false.
         */
        void onDeviceFound(ANTSensorType antSensorType, int deviceNumber, int transmissionType,
                           boolean pairingEnabled, String deviceName);

        /**
         * Identifies the device by the same key as onDeviceFound: sensor type, device number and
         * transmission type.
         */
        void onRssiUpdate(int rssi, ANTSensorType antSensorType, int deviceNumber, int transmissionType);

        /** The search has stopped for now; it may be started again. */
        void onSearchSuspended();
    }

    /**
     * Set once, and reached by subclasses only through getContext.
     */
    private final Context context;

    /**
     * Set once, and reached by subclasses only through getObserver.
     */
    private final DeviceSearchObserver observer;

    protected DeviceSearch(Context context, DeviceSearchObserver observer) {
        this.context = context;
        this.observer = observer;
    }

    protected Context getContext() {
        return context;
    }

    protected DeviceSearchObserver getObserver() {
        return observer;
    }

    /** Starts (or keeps running) the search; false if it could not start. */
    abstract boolean start(int proximityThreshold);

    /** Stops the search for now, keeping what it has learned. */
    abstract void pause();

    /** Stops the search and forgets the devices it found. */
    abstract void stop();

    /**
     * AntSearch implements this as stop.
     */
    abstract void destroy();

    abstract boolean isRunning();
}
