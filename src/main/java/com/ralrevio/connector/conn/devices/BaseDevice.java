/*
 * Models one sensor device: it holds the Android context, the connection parameters and an
 * observer, and keeps one characteristic helper per concrete helper class. Subclasses register
 * their helpers, usually in init(), and then pass each incoming packet to processPacket, which
 * hands it to every registered helper. Capability queries are answered by asking those same
 * helpers, so a device reports no capabilities until at least one helper has been registered. The
 * helper map is a ConcurrentHashMap, so iterating over it while another thread registers a helper
 * does not throw a ConcurrentModificationException.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseDevice {
    
    /**
     * Combines per-device event callbacks with discovery control. BaseDevice only stores the
     * observer and exposes it through getObserver; subclasses decide when each callback is fired.
     */
    public static interface Observer {
        
        /**
         * Called when a new capability has been detected.
         * 
         * @param capabilityType
         *            the {@link Capability.CapabilityType} of the new capability.
         */
        void onNewCapabilityDetected(BaseDevice sensor, @NonNull Capability.CapabilityType capabilityType);
        
        /**
         * Called when the connection state changes.
         * 
         * @param connectionState
         *            the new {@link HardwareConnectorEnums.SensorConnectionState} value.
         */
        void onDeviceConnectionStateChanged(@NonNull BaseDevice device, @NonNull HardwareConnectorEnums.SensorConnectionState connectionState);
        
        /**
         * Called in case of an error.
         * 
         * @param errorType
         *            the {@link HardwareConnectorEnums.SensorConnectionError} describing the failure.
         */
        void onDeviceError(@NonNull BaseDevice device, @NonNull HardwareConnectorEnums.SensorConnectionError errorType);
        
        /**
         * Called when the firmware is obsolete and needs upgrading.
         */
        void onFirmwareUpdateRequired(@NonNull BaseDevice device, @NonNull String currVer, @NonNull String minVer);

        /**
         * Start discovery on the given networks.
         */
        @NonNull
        DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull HardwareConnectorTypes.NetworkType ... networkTypes);
        
        /**
         * Stop discovery.
         */
        void stopDiscovery(@NonNull DiscoveryListener discoveryListener);
        
        /**
         * @return true if discovery is running on the given network
         */
        boolean isDiscovering(@NonNull HardwareConnectorTypes.NetworkType networkType);
        
    }

    @NonNull
    private final Context mContext;
    @NonNull
    private final ConnectionParams mConnectionParams;
    @NonNull
    private final Observer mObserver;
    /**
     * Keys are each helper's exact runtime class, so at most one helper of any given class can be
     * registered. ConcurrentHashMap rejects null keys and values, and its iteration is weakly
     * consistent, so a helper registered during processPacket may or may not receive that packet.
     */
    @NonNull
    protected final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> mHelpers = new ConcurrentHashMap<Class<? extends CharacteristicHelper>, CharacteristicHelper>();

    /**
     * registerHelper logs through this method, so a subclass must return a usable logger by the
     * time it registers helpers.
     */
    @Deprecated
    @NonNull
    protected abstract Logger L();
    
    /**
     * The BaseDevice constructor does not call this, so setup placed here, such as helper
     * registration, only happens once the method is called.
     */
    public abstract void init();

    protected BaseDevice(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull Observer deviceObserver) {
        mContext = context;
        mConnectionParams = connectionParams;
        mObserver = deviceObserver;
    }
    
    public String getName() {
        return getConnectionParams().getName();
    }
    
    public abstract void disconnect();

    @NonNull
    public final Context getContext() {
        return mContext;
    }
    
    /**
     * Returns 0 whenever the device is not connected. A 0 therefore means there is no reading, and
     * the value from the connection params is reported only while connected.
     */
    public int getRssi() {
        if (getConnectionState().isConnected()) {
            return mConnectionParams.getRssi();
        }
        return 0;
    }

    @NonNull
    public abstract HardwareConnectorEnums.SensorConnectionState getConnectionState();

    @NonNull
    public ConnectionParams getConnectionParams() {
        return mConnectionParams;
    }

    @NonNull
    public final Observer getObserver() {
        return mObserver;
    }
    
    /**
     * @return a {@link Collection} of the {@link Capability.CapabilityType}s this device
     *         currently supports.
     */
    public Collection<Capability.CapabilityType> getCurrentCapabilities() {
    	// A new HashSet is built on each call, so a type offered by several helpers appears once,
    	// and the caller may change the result without affecting the device. The set is empty when
    	// no helpers are registered.
    	Collection<Capability.CapabilityType> capabilityTypes = new HashSet<Capability.CapabilityType>();
        for (CharacteristicHelper helper : mHelpers.values()) {
        	capabilityTypes.addAll(helper.getCapabilities());
        }
        return capabilityTypes;
    }
    
    /**
     * @param capabilityType
     *            a {@link Capability.CapabilityType}
     * @return a {@link Capability} of the provided {@link Capability.CapabilityType} or
     *         null.
     */
    @Nullable
    public Capability getCurrentCapability(@NonNull Capability.CapabilityType capabilityType) {
        // Returns the first non-null match. ConcurrentHashMap iteration order is unspecified, so
        // if two helpers provide the same type, which one is returned is not defined.
        for (CharacteristicHelper helper : mHelpers.values()) {
        	Capability capabilityProvider = helper.getCapability(capabilityType);
            if (capabilityProvider != null) {
                return capabilityProvider;
            }
        }
        return null;
    }
    
    @Nullable
    public CharacteristicHelper getCharacteristicHelper(Class<? extends CharacteristicHelper> helper) {
    	// Lookup is by exact class: a helper registered under a subclass is not found when its
    	// superclass is passed as the key.
    	return mHelpers.get(helper);
    }
    
    protected void registerHelper(@NonNull CharacteristicHelper helper) {
        Class<? extends CharacteristicHelper> clazz = helper.getClass();
        // put runs before the duplicate check, so when the AssertionError is thrown the new helper
        // has already replaced the old one in the map.
        CharacteristicHelper oldValue = mHelpers.put(clazz, helper);
        if (oldValue == null) {
            L().i("registerHelper", clazz);
        } else {
            throw new AssertionError("Helper already registered for type " + clazz);
        }
    }
    protected void processPacket(@NonNull Packet packet) {
        // Every helper receives every packet; each helper decides whether the packet concerns it,
        // for example a CSCM packet that carries only wheel fields.
        for (CharacteristicHelper helper : mHelpers.values()) {
            helper.processPacket(packet);
        }
    }

    @NonNull
    public final ProductType getProductType() {
        return getConnectionParams().getProductType();
    }

}
