package com.ralrevio.connector.conn.stacks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.SensorConnectionSet;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base class for a bluetooth/ant+ stack.
 */
public abstract class Stack {

    /**
     * Callbacks the owner of a Stack supplies: discovery control for the sensor connections, plus
     * state and firmware events that carry the reporting Stack.
     */
    public static interface Observer extends DiscoveryListener {

        @NonNull
        DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull HardwareConnectorTypes.NetworkType... networkTypes);

        void stopDiscovery(@NonNull DiscoveryListener discoveryListener);

        /**
         * @return true if currently discovering for the given network type.
         */
        boolean isDiscovering(@NonNull HardwareConnectorTypes.NetworkType networkType);

        /**
         * Called whenever the underlying Stack's state changes (online -> offline / offline -> online).
         */
        void onHardwareStateChanged(@NonNull Stack stack, @NonNull HardwareConnectorEnums.HardwareConnectorState hardwareState);

        /**
         * Called whenever a firmware update is required.
         */
        void onFirmwareUpdateRequired(@NonNull Stack stack, @NonNull SensorConnection sensorConnection,
                @NonNull String currentVersionString, @NonNull String requiredVersionString);

    }

    @NonNull
    protected final Context mContext;

    @NonNull
    protected final Observer mObserver;

    @NonNull
    private final SensorConnectionSet mSensorConnectionSet;

    /**
     * Adapter handed to the SensorConnectionSet. Every call goes on to mObserver. It reads
     * mObserver only when called, so being built before the constructor body runs is harmless.
     */
    @NonNull
    private final SensorConnectionSet.Observer mSensorConnectionSetObserver = new SensorConnectionSet.Observer() {

        @Override
        public boolean isDiscovering(@NonNull HardwareConnectorTypes.NetworkType networkType) {
            return mObserver.isDiscovering(networkType);
        }

        @Override
        public void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection,
                @NonNull String currentVersionString, @NonNull String requiredVersionString) {
            L().d("<< onFirmwareUpdateRequired", requiredVersionString);
            // Stack.this is passed so an observer shared by several stacks can tell which one
            // raised the event.
            mObserver.onFirmwareUpdateRequired(Stack.this, sensorConnection,
                    currentVersionString, requiredVersionString);
        }

        @Override
        @NonNull
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull HardwareConnectorTypes.NetworkType... networkTypes) {
            return mObserver.startDiscovery(discoveryListener, networkTypes);
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
            mObserver.stopDiscovery(discoveryListener);
        }

    };

    /**
     * L() is called here, before any subclass fields are initialised, so a subclass's L() must not
     * depend on its own instance fields.
     */
    public Stack(@NonNull Context context, @NonNull Observer observer) {
        mContext = context;
        mObserver = observer;
        final String logTag = L().getTag();
        // The connection set logs under the same tag as this stack.
        mSensorConnectionSet = new SensorConnectionSet(context, logTag, mSensorConnectionSetObserver);
    }

    public abstract boolean isEnabled();

    public abstract void refreshDiscoveryState(@NonNull Set<HardwareConnectorTypes.NetworkType> networkTypes,
            @NonNull Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> discoveryResultCodeMap);

    @NonNull
    public abstract HardwareConnectorTypes.NetworkType getNetworkType();

    @NonNull
    public abstract HardwareConnectorEnums.HardwareConnectorState getHardwareState();

    /**
     * @return true if we are discovering sensors..
     */
    public abstract boolean isDiscovering();

    /**
     * @return The requested SensorConnection or null if not found.
     */
    @Nullable
    public SensorConnection getSensorConnection(@NonNull ConnectionParams connectionParams) {
        return mSensorConnectionSet.getSensorConnection(connectionParams);
    }

    /**
     * @return The requested SensorConnection or null if not found.
     */
    @Nullable
    public SensorConnection getSensorConnection(@NonNull String sensorConnectionId) {
        return mSensorConnectionSet.getSensorConnection(sensorConnectionId);
    }

    /**
     * @return A {@link Collection} of all requested {@link SensorConnection}.
     */
    @NonNull
    public Collection<SensorConnection> getSensorConnections() {
        return mSensorConnectionSet.getSensorConnections();
    }

    /**
     * Gets the currently discovered connection params for this stack's network type.
     */
    public abstract void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> connectionParamsSet);

    /**
     * Return a SensorConnection to the sensor represented by connectionParams.
     * <p>
     * If a Listener is provided it will be attached to the SensorConnection
     */
    public @NonNull SensorConnection requestSensorConnection(@NonNull ConnectionParams connectionParams, @Nullable SensorConnection.Listener listener) {
        L().i("requestSensorConnection", connectionParams);
        // The listener may be null; the connection is still requested and returned.
        return mSensorConnectionSet.requestSensorConnection(connectionParams, listener);
    }

    /** Disconnect all SensorConnections managed by this stack */
    public void disconnectAll() {
        L().d("disconnectAll");
        mSensorConnectionSet.disconnectAll();
    }

    /**
     * Here this does the same as disconnectAll. Subclasses can override it to release their own
     * resources as well.
     */
    public void shutdown() {
        L().d("shutdown");
        mSensorConnectionSet.disconnectAll();
    }

    /**
     * Logger for this stack. Also used from the constructor to pick the connection set's log tag.
     */
    protected abstract @NonNull Logger L();

    protected @NonNull Context getContext() {
        return mContext;
    }

}
