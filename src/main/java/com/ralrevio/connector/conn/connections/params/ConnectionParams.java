/*
 * Base class for the hardware a connector should reach: it holds the network type, sensor type,
 * device name and the two product types derived from them, plus a last RSSI and its time behind a
 * lock. Subclasses supply the id, ANT id, product type and expected capabilities; getCapabilities
 * adds to these any capabilities stored through CapabilityStore. serialize writes networkType,
 * sensorType and deviceName through toJson, which subclasses may extend. deserialize switches on
 * the network type, and for INTERNAL also on the sensor type, to pick the subclass whose JSON
 * constructor rebuilds the object. equals and hashCode use only the class, network type and sensor
 * type.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the abstract base class for the parameters that define the hardware that it should be
 * trying to connect to.
 */
public abstract class ConnectionParams {
    
    /**
     * Zero marks "no reading", so a reported value of 0 cannot be told apart from one that was
     * never set.
     */
    public static final int RSSI_UNKNOWN = 0;
    
    // @formatter:off
    @NonNull
    private static final Logger L = new Logger("ConnectionParams");
    
    @NonNull
    private final HardwareConnectorTypes.NetworkType mNetworkType;

    @NonNull
    private final HardwareConnectorTypes.SensorType mSensorType;
    
    @NonNull
    private final String mName;
    
    @Nullable
    private final ProductType mProductTypeFromName;
    
    @NonNull
    private final ProductType mProductTypeFromSensorType;

    /**
     * Grouping rssi and rssiTime in one object lets both be read and written under a single
     * monitor, so a reader never sees a new value paired with an old time.
     */
    private static class MustLock {
        int rssi = RSSI_UNKNOWN;
        /**
         * The time starts at construction, so getRssiTime returns the creation time until the
         * first setRssi.
         */
        @NonNull
        TimeInstant rssiTime = TimeInstant.now();
    }
    
    @NonNull
    private final MustLock rssiLock = new MustLock();
    
    /**
     * Equals does NOT check name or rssi
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means two different subclasses are never equal, even if they
        // have the same network and sensor type.
        if (getClass() != obj.getClass())
            return false;
        ConnectionParams other = (ConnectionParams) obj;
        if (mNetworkType != other.mNetworkType)
            return false;
        if (mSensorType != other.mSensorType)
            return false;
        // Different names still compare equal, matching hashCode, which also leaves the name out.
        return true;
    }
    
    @Override
    public String toString() {
        return getName() + " " + mSensorType;
    }
    
    /**
     * Return the capabilities that this ConnectionParams provides on the specified app (context).
     */
    @NonNull
    public Collection<Capability.CapabilityType> getCapabilities(@NonNull Context context) {
        // A new set is built on each call, with expected capabilities first and stored ones added
        // after; a capability that appears in both is kept once.
        final Set<Capability.CapabilityType> caps = new HashSet<Capability.CapabilityType>();
        caps.addAll(getExpectedCapabilities());
        CapabilityStore.populate(context, this, caps);
        return caps;
    }
    
    /**
     * Return a String uniquely identifying this connection params.
     */
    @NonNull
    public abstract String getId();
    
    /**
     * If this is a ANT connection the ANT device id
     */
    public abstract int getAntId();
    
    /**
     * The name of the remote device, empty if none was given
     */
    @NonNull
    public final String getName() {
        return mName;
    }
    
    /**
     * @return null no name or unknown product type
     */
    @Nullable
    protected final ProductType getProductTypeFromName() {
        return mProductTypeFromName;
    }
    
    /**
     * @return the {@link ProductType} derived from the sensor type
     */
    @NonNull
    public ProductType getProductTypeFromSensorType() {
        return mProductTypeFromSensorType;
    }
    
    /**
     * @return {@link HardwareConnectorTypes.NetworkType}
     */
    @NonNull
    public final HardwareConnectorTypes.NetworkType getNetworkType() {
        return mNetworkType;
    }
    
    /**
     * The product type of this connection params.
     */
    @NonNull
    public abstract ProductType getProductType();
    
    /**
     * Returns {@link #RSSI_UNKNOWN} if not set
     * 
     * @see #getRssiTime()
     */
    public final int getRssi() {
        synchronized (rssiLock) {
            return rssiLock.rssi;
        }
    }
    
    /**
     * @see #getRssi()
     */
    @NonNull
    public final TimeInstant getRssiTime() {
        synchronized (rssiLock) {
            return rssiLock.rssiTime;
        }
    }
    
    /**
     * Returns the resolved sensor type
     */
    @NonNull
    public final HardwareConnectorTypes.SensorType getSensorType() {
        return mSensorType;
    }
    
    /**
     * Return true if the specified app (context) has the capability on the currently selected
     * connections params.
     */
    public final boolean hasCapability(@NonNull Context context, @NonNull Capability.CapabilityType capabilityType) {
        // Each call rebuilds the whole set through getCapabilities, which reads the preferences
        // file again.
        final Collection<Capability.CapabilityType> capabilities = getCapabilities(context);
        return capabilities.contains(capabilityType);
    }
    
    /**
     * Does NOT use the name.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mNetworkType.hashCode();
        result = prime * result + mSensorType.hashCode();
        return result;
    }
    
    /**
     * @return null if cannot serialize
     */
    @Nullable
    public final String serialize() {
        try {
            // toJson may be overridden; any JSONException it throws turns into a null return
            // instead of propagating.
            final String jsonStr = toJson().toString();
            L.i("serialize", jsonStr);
            return jsonStr;
        } catch (JSONException e) {
            L.es("serialize", e.getMessage());
            return null;
        }
    }
    
    /**
     * @return true if rssi changed
     */
    public final boolean setRssi(int rssi) {
        L.v("setRssi",rssi);
        
        synchronized (rssiLock) {
            // The check is made before the overwrite, and the time is refreshed even when the
            // value is unchanged. For example, -60 followed by -60 returns false but moves
            // rssiTime forward.
            boolean changed = rssiLock.rssi != rssi;
            rssiLock.rssi = rssi;
            rssiLock.rssiTime = TimeInstant.now();
            return changed;
        }
    }
    
    @NonNull
    protected abstract Collection<Capability.CapabilityType> getExpectedCapabilities();
    
    @NonNull
    protected JSONObject toJson() throws JSONException {
        // Subclasses call this and add their own keys, so these three keys are always present in
        // serialized output.
        JSONObject json = new JSONObject();
        json.put(KEY_NETWORK_TYPE, getNetworkType().name());
        json.put(KEY_SENSOR_TYPE, getSensorType().name());
        json.put(KEY_DEVICE_NAME, getName());
        return json;
    }
    
    ///////////////////////////////////////////////////////////////////////////// 
    // Serialize / Deserialize 
    /////////////////////////////////////////////////////////////////////////////
    
    // Keys for deserialize
    @NonNull private static final String KEY_NETWORK_TYPE = "networkType";
    @NonNull private static final String KEY_SENSOR_TYPE = "sensorType";
    @NonNull private static final String KEY_DEVICE_NAME = "deviceName";
    
    /**
     * @return null if cannot deserialize
     */
    @Nullable
    public static ConnectionParams deserialize(String savedState) {
        try {
            // Malformed text throws JSONException here and yields null.
            final JSONObject json = new JSONObject(savedState);
            return ConnectionParams.deserialize(json);
        } catch (JSONException e) {
            L.es("deserialize", e.getMessage());
            return null;
        }
    }
    
    /**
     * Resolves the sensor type for products that can be identified by name.
     */
    @NonNull
    protected static HardwareConnectorTypes.SensorType fixSensorType(@NonNull HardwareConnectorTypes.SensorType sensorType,
            @Nullable ProductType productTypeFromName) {
        // A product recognised from the name overrides the given sensor type. For example, a name
        // resolved to WAHOO_RPM_SPEED turns any given type into BIKE_SPEED.
        if (productTypeFromName == null)
            return sensorType;
        
        switch (productTypeFromName) {
        
        case WAHOO_RPM:
            return HardwareConnectorTypes.SensorType.BIKE_CADENCE;
        
        case WAHOO_RPM_SPEED:
            return HardwareConnectorTypes.SensorType.BIKE_SPEED;

        case WAHOO_KICKR:
        case WAHOO_KICKR_SNAP:
            return HardwareConnectorTypes.SensorType.FITNESS_EQUIP;
        
        default:
            return sensorType;
        }
    }
    
    @Nullable
    static ConnectionParams deserialize(@NonNull JSONObject json) {
        try {
            // A missing key or an unknown enum name throws, and the outer catch turns it into a
            // null result.
            final String networkTypeStr = json.getString(KEY_NETWORK_TYPE);
            assert(networkTypeStr != null);
            
            final HardwareConnectorTypes.NetworkType networkType = Enum.valueOf(HardwareConnectorTypes.NetworkType.class, networkTypeStr);
            switch (networkType) {
                
                case INTERNAL: {
                    final String sensorTypeStr = json.getString(KEY_SENSOR_TYPE);
                    assert(sensorTypeStr != null);
                    HardwareConnectorTypes.SensorType sensorType = Enum.valueOf(HardwareConnectorTypes.SensorType.class, sensorTypeStr);
                    
                    switch (sensorType) {
                    case ACCEL:
                        return new AccelConnectionParams(json);
                        
                    case BAROM:
                        return new BaromConnectionParams(json);
                        
                    case TEMP:
                        return new TempConnectionParams(json);

                    default:
                        // An INTERNAL sensor type with no subclass case ends in a null return.
                        Logger.assert_(sensorType);
                        return null;
                    }
                }
                    
                
                // Both ANT network types share the same ANT factory.
                case ANT_SHIMANO:
                case ANT:
                    return ANTConnectionParams.create(json);
                    
                case BTLE:
                    return new BTLEConnectionParams(json);
                    
                case SIM:
                    return new SIMConnectionParams(json);
                    
                case GPS:
                    return new GPSConnectionParams(json);

                default:
                    // A network type with no case also ends in a null return.
                    Logger.assert_(networkType);
                    return null;
            }
        } catch (Exception e) {
            L.es("deserialize", e.getMessage());
            return null;
        }
    }
    
    /**
     * Any failure, including an unknown enum name, is rethrown as JSONException, so callers only
     * need to handle that one type.
     */
    protected ConnectionParams(@NonNull JSONObject json) throws JSONException  {
        try {
            final String networkTypeStr = json.getString(KEY_NETWORK_TYPE);
            assert(networkTypeStr != null);
            mNetworkType = Enum.valueOf(HardwareConnectorTypes.NetworkType.class, networkTypeStr);
            
            final String sensorTypeStr = json.getString(KEY_SENSOR_TYPE);
            assert(sensorTypeStr != null);
            mSensorType = Enum.valueOf(HardwareConnectorTypes.SensorType.class, sensorTypeStr);

            // fixSensorType is not applied here because toJson stored getSensorType, which the
            // field constructor had already fixed.
            mProductTypeFromSensorType = ProductType.fromSensorType(mSensorType);

            final String name = json.getString(KEY_DEVICE_NAME); 
            assert(name != null);
            mName = name;
            
            // Attempt to get productType from name...
            mProductTypeFromName = ProductType.fromName(mName);

        } catch (Exception e) {
            L.e("construct", e);
            e.printStackTrace();
            throw new JSONException(e.getMessage());
        }
    }
    
    /**
     * Passing a null name stores "" and no product type from the name, so getName never returns
     * null.
     */
    protected ConnectionParams(@NonNull HardwareConnectorTypes.NetworkType networkType, @NonNull HardwareConnectorTypes.SensorType sensorType,
            @Nullable String deviceName) {
        mNetworkType = networkType;
        
        if (deviceName != null) {
            mName = deviceName;
            mProductTypeFromName = ProductType.fromName(mName); // Attempt to get productType from name...
        } else {
            mName = "";
            mProductTypeFromName = null;
        }
        
        // The sensor type is fixed before the product type is derived from it, so both follow the
        // name. For example, a name that fromName resolves to WAHOO_KICKR with sensor type
        // BIKE_SPEED becomes FITNESS_EQUIP, and the product type is then derived from
        // FITNESS_EQUIP.
        mSensorType = fixSensorType(sensorType, mProductTypeFromName);
        mProductTypeFromSensorType = ProductType.fromSensorType(mSensorType);
    }
}
