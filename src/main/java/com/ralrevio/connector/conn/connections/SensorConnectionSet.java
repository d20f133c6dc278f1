package com.ralrevio.connector.conn.connections;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Disposable container for all SensorConnections. New SensorConnections are added whenever a new
 * SensorConnection is requested by {@link #requestSensorConnection(ConnectionParams, SensorConnection.Listener)}
 **/
public class SensorConnectionSet {

    /**
     * Every read and write of sensorConnections happens while holding this lock.
     */
    private static class MustLock {
        @NonNull
        final Set<SensorConnection> sensorConnections = new HashSet<>();
    }


    public interface Observer {
        /**
         * @param networkType Network type to check.
         * @return True if discovery is running, false otherwise.
         */
        boolean isDiscovering(@NonNull NetworkType networkType);

        @NonNull
        DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener,
                                       @NonNull NetworkType... restrictToNetworkTypes);

        void stopDiscovery(@NonNull DiscoveryListener discoveryListener);

        void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection, @NonNull String oldVersion,
                                      @NonNull String newVersion);
    }


    @NonNull
    private final Logger L;

    @NonNull
    private final Context mContext;

    @NonNull
    private final Observer mObserver;

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Keeps track of SensorConnections created for this Observer.
     **/
    public SensorConnectionSet(@NonNull Context context, @NonNull String prefix, @NonNull Observer observer) {
        mContext = context;
        mObserver = observer;
        L = new Logger(prefix + "-SensorConnectionSet");
        // The log prefix tracks how many connections are held. It is kept in step on add, remove
        // and disconnectAll.
        L.setPrefix("0");
    }

    //region SensorConnection.Observer implementation

    @NonNull
    private final SensorConnection.Observer mSensorConnectionObserver = new SensorConnection.Observer() {
        @Override
        public boolean isDiscovering(@NonNull NetworkType networkType) {
            return mObserver.isDiscovering(networkType);
        }

        @Override
        public void onSensorConnectionStateChanged(@NonNull SensorConnection sc,
                                                   @NonNull SensorConnectionState connectionState) {
            L.d("<< SensorConnection onSensorConnectionStateChanged", sc, connectionState);

            // Connections leave the set as soon as they start disconnecting. A following
            // DISCONNECTED removes nothing and is only logged.
            switch (connectionState) {
                case DISCONNECTING:
                    removeSensorConnection(sc);
                    break;

                case DISCONNECTED:
                    removeSensorConnection(sc);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onDeviceDisconnectRequested(@NonNull SensorConnection sc) {
            L.d("<< onDeviceDisconnectRequested", sc);
            removeSensorConnection(sc);
        }

        @Override
        public void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection, @NonNull String oldVersion, @NonNull String newVersion) {
            L.d("<< onFirmwareUpdateRequired", oldVersion, newVersion);

            mObserver.onFirmwareUpdateRequired(sensorConnection, oldVersion, newVersion);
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
    };

    //endregion

    //region Helpers

    private void removeSensorConnection(@NonNull SensorConnection sc) {
        synchronized (ML) {
            // Removal is idempotent. The state callbacks, disconnect requests and disconnectAll
            // can all try to remove the same connection.
            if (ML.sensorConnections.remove(sc)) {
                L.d("removeSensorConnection", sc);
                L.setPrefix(ML.sensorConnections.size() + "");
            } else {
                L.i("removeSensorConnection already removed", sc);
            }
        }
    }

    /**
     * Requests an existing Sensor Connection from a {@link ConnectionParams}.
     *
     * @param connectionParams The connection params to search for
     * @return Sensor Connection with matching connectionParams. null when not found in current set
     */
    @Nullable
    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        // Iterates a copy. Monitors are reentrant, so calling this while requestSensorConnection
        // holds the lock is allowed.
        for (SensorConnection sc : getSensorConnections()) {

            // Connections match by ConnectionParams equality, not by identity.
            if (sc.getConnectionParams().equals(connectionParams)) {
                return sc;
            }
        }
        return null;
    }

    /**
     * Requests an existing Sensor Connection from an Id.
     *
     * @param sensorConnectionId The Id of the Sensor Connection
     * @return Sensor Connection with matching Id. null when not found in current set
     */
    @Nullable
    public SensorConnection getSensorConnection(@NonNull String sensorConnectionId) {
        for (SensorConnection sc : getSensorConnections()) {
            assert sc != null;

            if (sc.getId().equals(sensorConnectionId)) {
                return sc;
            }
        }
        return null;
    }

    /**
     * Requests a Sensor Connection with the specified ConnectionParams, regardless of whether it is currently connected.
     *
     * @param cp       connection params of the sensor
     * @param listener listener to optionally associate with the connection
     * @return new or existing SensorConnection containing the caller specified ConnectionParams
     */
    @NonNull
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams cp,
                                                    @Nullable SensorConnection.Listener listener) {
        L.i("requestSensorConnection", cp);

        synchronized (ML) {
            // The lookup and the add share one lock, so concurrent requests with equal params get
            // the same connection.
            SensorConnection sc = getSensorConnection(cp);
            if (sc == null) {
                L.i("requestSensorConnection not found, creating");

                // The connection, including its device init, is built while the lock is held. The
                // listener is only attached here, so when a connection already exists the listener
                // argument is ignored.
                sc = new SensorConnectionImplem(mContext, cp, mSensorConnectionObserver, listener);

                ML.sensorConnections.add(sc);
                L.setPrefix(ML.sensorConnections.size() + "");
            } else {
                L.i("requestSensorConnection already exists", sc);
            }
            return sc;
        }
    }

    public void disconnectAll() {
        L.d("disconnectAll");
        Collection<SensorConnection> scs;

        synchronized (ML) {
            // Take a snapshot and clear under the lock, then disconnect outside it. The removals
            // that the disconnect callbacks trigger then find nothing and are only logged.
            scs = new HashSet<>(ML.sensorConnections);
            ML.sensorConnections.clear();
        }

        for (SensorConnection sc : scs) {
            sc.disconnect();
        }
        L.setPrefix("0");
    }

    /**
     * @return Current Sensor Connections.
     */
    @NonNull
    public Collection<SensorConnection> getSensorConnections() {
        synchronized (ML) {
            // Returns a copy, so callers can iterate without the lock and the set can change
            // meanwhile.
            return new HashSet<>(ML.sensorConnections);
        }

    }
    //endregion
}
