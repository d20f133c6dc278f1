/*
 * Wraps one BaseDevice, built from the given ConnectionParams by BaseDeviceFactory, and relays its
 * callbacks. Device events arrive through the inner device observer. State changes are
 * deduplicated under a lock. Listener callbacks are posted to the main-thread handler, while the
 * owning Observer is called directly on the reporting thread. Most getters delegate to the device
 * or its ConnectionParams. The constructor stores the observer and listener before it creates and
 * initializes the device, so callbacks fired during init find those fields set.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.CapabilityStore;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.BaseDeviceFactory;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Representation of implementation of a Sensor Connection using a CSNE.
 */
public final class SensorConnectionImplem implements SensorConnection {

    @NonNull
    private final Logger L;

    @NonNull
    private final Context mContext;

    @NonNull
    private final BaseDevice mDevice;

    /**
     * Used to ensure callbacks from the device are always on the main thread
     */
    @NonNull
    private final Handler mCallbackHandler = Handler.main("SensorConnectionImplem");

    //region BaseDevice declaration

    /**
     * Implementation of the BaseDevice Observer Containing all behavior to consider informing the listeners and
     * subscribers.
     */
    @NonNull
    private final BaseDevice.Observer mBaseDeviceObserver = new BaseDevice.Observer() {
        @Override
        public boolean isDiscovering(@NonNull NetworkType networkType) {
            // Discovery queries and requests are passed straight to the owning Observer, which is
            // assigned in the constructor before the device exists.
            return mObserver.isDiscovering(networkType);
        }

        @Override
        public void onDeviceConnectionStateChanged(@NonNull BaseDevice baseDevice,
                                                   @NonNull final SensorConnectionState connectionState) {
            L.d("<< BaseDevice onDeviceConnectionStateChanged", baseDevice, connectionState);
            // setConnectionState returns true only if the state differs from the last one
            // recorded. A device that reports CONNECTED twice therefore notifies once.
            boolean changed = setConnectionState(connectionState);

            if (changed) {
                // Listeners are notified later on the main thread, but the Observer call below
                // runs immediately on the reporting thread. The Observer can therefore react, for
                // example by removing this connection from its set, before any listener sees the
                // change.
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Listener listener : mListeners) {
                            listener.onSensorConnectionStateChanged(SensorConnectionImplem.this, connectionState);
                        }

                        // Listeners are cleared inside the posted runnable, after the loop, so
                        // they still receive the disconnected state before being dropped. Anyone
                        // who wants events from a later reconnect must add their listener again.
                        if (connectionState.isDisconnected()) {
                            L.v("onDeviceConnectionStateChanged disconnected, clearing listeners");
                            mListeners.clear();
                        }
                    }
                });
                mObserver.onSensorConnectionStateChanged(SensorConnectionImplem.this, connectionState);
            }
        }

        @Override
        public void onDeviceError(@NonNull BaseDevice baseDevice,
                                  @NonNull final SensorConnectionError error) {
            L.w("<< BaseDevice onDeviceError", error);
            // Errors reach only listeners, on the main thread. The Observer is not told.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onSensorConnectionError(SensorConnectionImplem.this, error);
                    }
                }
            });
            // The analytics report runs synchronously on the reporting thread, whether or not any
            // listeners are registered.
            GoogleAnalytics.deviceError(getContext(), mDevice.getProductType(), error);
        }

        @Override
        public void onFirmwareUpdateRequired(@NonNull BaseDevice baseDevice, @NonNull String oldVersion,
                                             @NonNull String newVersion) {
            L.d("<< BaseDevice onFirmwareUpdateRequired", oldVersion, newVersion);

            mObserver.onFirmwareUpdateRequired(SensorConnectionImplem.this, oldVersion, newVersion);
        }

        @Override
        public void onNewCapabilityDetected(BaseDevice baseDevice,
                                            @NonNull final CapabilityType capabilityType) {
            L.d("<< BaseDevice onNewCapabilityDetected", capabilityType);

            ConnectionParams connectionParams = getConnectionParams();

            // The expected set comes from the params for this context. A capability found outside
            // it is recorded in CapabilityStore against these params, and listeners are notified
            // in either case.
            Collection<CapabilityType> expectedCapabilities = connectionParams.getCapabilities(mContext);

            if (!expectedCapabilities.contains(capabilityType)) {
                CapabilityStore.register(mContext, connectionParams, capabilityType);
            }

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onNewCapabilityDetected(SensorConnectionImplem.this, capabilityType);
                    }
                }
            });
        }

        @NonNull
        @Override
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener,
                                              @NonNull NetworkType... networkType) {
            return mObserver.startDiscovery(discoveryListener, networkType);
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
            mObserver.stopDiscovery(discoveryListener);
        }

        // This is a compare-and-set under the ML lock. Because the initial value is DISCONNECTED,
        // a first report of DISCONNECTED returns false and notifies nobody.
        private boolean setConnectionState(@NonNull SensorConnectionState connectionState) {
            boolean changed = false;
            synchronized (ML) {
                if (ML.lastConnectionState != connectionState) {
                    L.d("setConnectionState from", ML.lastConnectionState, "to", connectionState);
                    ML.lastConnectionState = connectionState;
                    changed = true;
                }
            }
            return changed;
        }
    };
    //endregion

    /**
     * Listeners notified on the callback handler.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * These internal values should be locked on all modifications and observations.
     */
    private static class MustLock {
        /**
         * This holds the last state forwarded to listeners and the Observer. It is the baseline
         * for the dedup check, not what getConnectionState returns.
         */
        SensorConnectionState lastConnectionState = SensorConnectionState.DISCONNECTED;
    }

    // region Threading Specifics
    @NonNull
    private final MustLock ML = new MustLock();

    // endregion

    @NonNull
    private final Observer mObserver;

    /**
     * Construct a Sensor Connection from connection params, an observer to report changes to, and an optional
     * listener.
     *
     * @param context          Application context.
     * @param connectionParams Parameters used to create the device.
     * @param observer         Observer implementation.
     * @param listener         Optional listener to monitor sensor connection changes.
     */
    public SensorConnectionImplem(@NonNull Context context, @NonNull ConnectionParams connectionParams,
                                  @NonNull Observer observer, @Nullable Listener listener) {
        // Each log line is tagged with the connection name from the params.
        L = new Logger("SensorConnectionImplem " + connectionParams.getName());

        mContext = context;
        mObserver = observer;
        // The optional listener is registered before the device is created, so it also receives
        // callbacks that init triggers.
        if (listener != null) {
            addListener(listener);
        }

        L.v("<<Construct>> Creating device", connectionParams);
        // The device gets the inner observer as its callback target. Init runs only after mDevice
        // is assigned, so callbacks during init can use getConnectionParams and getProductType.
        mDevice = BaseDeviceFactory.create(context, connectionParams, mBaseDeviceObserver);

        mDevice.init();
    }

    //region Observable Methods

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void disconnect() {
        L.i("disconnect");

        // The Observer is told after the device is asked to disconnect, whatever state the device
        // then reports. When this class is owned by a connection set, that removes it from the
        // set.
        mDevice.disconnect();
        mObserver.onDeviceDisconnectRequested(this);
    }

    @NonNull
    @Override
    public ConnectionParams getConnectionParams() {
        return mDevice.getConnectionParams();
    }

    @NonNull
    @Override
    public SensorConnectionState getConnectionState() {
        // This reads the device directly, so it can differ briefly from the last state that
        // listeners were told about.
        return mDevice.getConnectionState();
    }

    @NonNull
    @Override
    public Context getContext() {
        return mContext;
    }

    @NonNull
    @Override
    public Collection<CapabilityType> getCurrentCapabilities() {
        return mDevice.getCurrentCapabilities();
    }

    @Override
    public Capability getCurrentCapability(CapabilityType capabilityType) {
        return mDevice.getCurrentCapability(capabilityType);
    }

    @NonNull
    @Override
    public BaseDevice getDevice() {
        return mDevice;
    }

    @NonNull
    @Override
    public String getDeviceName() {
        // The name, ID, network type and expected capabilities all come from the device's
        // ConnectionParams rather than from fields stored here.
        return getConnectionParams().getName();
    }

    @NonNull
    @Override
    public Collection<CapabilityType> getExpectedCapabilities() {
        return getConnectionParams().getCapabilities(mContext);
    }

    @NonNull
    @Override
    public String getId() {
        return getConnectionParams().getId();
    }

    @NonNull
    @Override
    public NetworkType getNetworkType() {
        return getConnectionParams().getNetworkType();
    }

    @NonNull
    @Override
    public ProductType getProductType() {
        return mDevice.getProductType();
    }

    @Override
    public int getRssi() {
        return mDevice.getRssi();
    }

    @Override
    public boolean isConnected() {
        // Any state other than CONNECTED, including transitional ones, yields false.
        return mDevice.getConnectionState() == SensorConnectionState.CONNECTED;
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        // Removing a listener that was never added, or was already cleared after a disconnect, has
        // no effect.
        mListeners.remove(listener);
    }

    @Override
    public String toString() {
        // This calls getDeviceName, so it reads the device's params each time it is called.
        return "SensorConnection [name=" + getDeviceName() + "]";
    }

}
