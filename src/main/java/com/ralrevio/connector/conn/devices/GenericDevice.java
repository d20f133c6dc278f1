/*
 * Abstract base for all devices, holding the connection params, the Android context, an observer
 * for connection events, and a map of characteristic helpers. Name, RSSI and product type are read
 * through the params, so updates made there show up here. Subclasses register helpers, at most one
 * per concrete class. They then feed each incoming packet to every helper, and the capability
 * queries gather their answers from those helpers. Connection state, disconnect and manufacturer
 * are left to subclasses.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Top of the device object tree.<p/>
 */
public abstract class GenericDevice {

    /**
     * Events associated with a GenericDevice object
     */
    public interface Observer {

        public void onDeviceConnected(GenericDevice device);

        public void onDeviceConnecting(GenericDevice device);

        public void onDeviceDisconnected(GenericDevice device);

        public void onDeviceDisconnecting(GenericDevice device);

        public void onDeviceError(GenericDevice device, HardwareConnectorEnums.SensorConnectionError error);

        public void onFirmwareUpdateRequired(GenericDevice device, String currentVersionString, String latestVersionString);

        public void onNewCapabilityDetected(GenericDevice device, Capability.CapabilityType capabilityType);
    }

    private final Logger mLog;

    /**
     * Keyed by each helper's runtime class. Being concurrent, it can be iterated by the capability
     * and packet methods while helpers are being registered.
     */
    protected final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> mHelpers = new ConcurrentHashMap<>();

    private final Context mContext;

    private final ConnectionParams mConnectionParams;

    private final Observer mObserver;

    protected GenericDevice(Context context, ConnectionParams connectionParams, Observer observer) {
    	// Params are required because the logger tag, name, RSSI and product type all read them.
    	// Context and observer are stored unchecked and may be null.
    	if(connectionParams == null){
    		throw new IllegalArgumentException();
    	}
    	
        mContext = context;
        mConnectionParams = connectionParams;

        mObserver = observer;

        // The tag uses the name at construction time. A later name change in the params is not
        // reflected in log output.
        mLog = new Logger("GenericDevice " + connectionParams.getName());
    }

    /**
     * @return the name of the device as presented by the sensor (e.g. "RFLKT+ C469")
     */
    public String getName() {
        return getConnectionParams().getName();
    }

    /**
     * Close the sensor connection
     */
    public abstract void disconnect();

    /**
     * @return An Android context for accessing local resources.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * @return The current RSSI which indicates the quality of the sensor connection (higher is better)
     */
    public int getRssi() {
        // Reads through to the params, so a later setRssi on them is visible here.
        return mConnectionParams.getRssi();
    }

    public ConnectionParams getConnectionParams() {
        return mConnectionParams;
    }

    public Observer getObserver() {
        return mObserver;
    }

    /**
     * @return the manufacturer of the device
     */
    public abstract String getDeviceManufacturer();

    /**
     * @return The current capabilities which have been activated
     */
    public Collection<Capability.CapabilityType> getCurrentCapabilities() {
        // Builds a fresh set on each call. Capabilities reported by several helpers appear once,
        // and an empty result means no helper is registered or none reports any.
        final Collection<Capability.CapabilityType> rtn = new HashSet<>();
        for (CharacteristicHelper helper : mHelpers.values()) {
            rtn.addAll(helper.getCapabilities());
        }
        return rtn;
    }

    /**
     * @return the current capability
     */
    public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
        // Returns the first non-null answer. The map's iteration order is unspecified, so if two
        // helpers provide the same type, which one wins is not fixed.
        for (CharacteristicHelper helper : mHelpers.values()) {
            final Capability capability = helper.getCapability(capabilityType);
            if (capability != null) {
                return capability;
            }
        }
        return null;
    }

    /**
     * @return the current connection state
     */
    public abstract HardwareConnectorEnums.SensorConnectionState getConnectionState();

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @return a copy of this devices helpers
     */
    protected Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> copyHelpers() {
        // Shallow snapshot: later registrations don't affect it, but the helper objects themselves
        // are shared.
        return new HashMap<>(mHelpers);
    }

    public CharacteristicHelper getCharacteristicHelper(Class<? extends CharacteristicHelper> clazz) {
        return mHelpers.get(clazz);
    }

    /**
     * Returns the live map, so callers see later registrations and any change they make alters
     * this device's helpers.
     */
    public Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> getCharacteristicHelpers() {
        return mHelpers;
    }

    /**
     * Register a CharacteristicHelper
     * 
     * @param helper the helper
     */
    protected void registerHelper(CharacteristicHelper helper) {
        // put runs before the duplicate check, so when the AssertionError is thrown the new helper
        // has already replaced the previous one in the map.
        final CharacteristicHelper previous = mHelpers.put(helper.getClass(), helper);
        if (previous == null) {
            mLog.i("registerHelper", helper.getClass().getSimpleName());
        } else {
            throw new AssertionError("Helper already registered for type " + helper.getClass().getSimpleName());
        }
    }

    protected void processPacket(Packet packet) {
        // Every registered helper receives every packet, and each decides whether it applies.
        for (final CharacteristicHelper helper : mHelpers.values()) {
            helper.processPacket(packet);
        }
    }

    public final ProductType getProductType() {
        final ConnectionParams connectionParams = getConnectionParams();
        return connectionParams.getProductType();
    }

}
