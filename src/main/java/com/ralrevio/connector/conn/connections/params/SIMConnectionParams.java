/*
 * Describes simulated sensor connections on the SIM network, each identified by a product type and
 * an id, with ready-made presets for common sensors. toJson writes an instance out and the JSON
 * constructor rebuilds it, reading back the same two keys. Equality and hashing compare the id and
 * product type on top of what the superclass compares. Expected capabilities are looked up from
 * the product type through BTLEProductCapabilityLookup.
 */
package com.ralrevio.connector.conn.connections.params;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class SIMConnectionParams extends ConnectionParams {

    @NonNull
    public static final ConnectionParams HRM = new SIMConnectionParams(HardwareConnectorTypes.SensorType.HEARTRATE, ProductType.GENERIC_HEARTRATE, "HRM-1");
    
    @NonNull
    public static final ConnectionParams RFLKT = new SIMConnectionParams(HardwareConnectorTypes.SensorType.DISPLAY, ProductType.WAHOO_RFLKT_PLUS, "RFLKT-PLUS-1");

    @NonNull
    public static final ConnectionParams PWR = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_POWER, ProductType.GENERIC_BIKE_POWER, "PWR-1");

    @NonNull
    public static final ConnectionParams FOOTPOD = new SIMConnectionParams(HardwareConnectorTypes.SensorType.FOOTPOD, ProductType.GENERIC_FOOTPOD, "FOOTPOD-1");
    
    @NonNull
    public static final ConnectionParams RPM = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE, ProductType.WAHOO_RPM, "RPM-1");
    
    @NonNull
    public static final ConnectionParams BLUESC = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE, ProductType.WAHOO_BLUESC, "BLUE-SC-1");
    
    @NonNull
    public static final ConnectionParams PWR_SPD_CAD = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_POWER, ProductType.GENERIC_BIKE_POWER, "PWR-SPD-CAD-1");

    @NonNull
    public static final ConnectionParams DI2 = new SIMConnectionParams(HardwareConnectorTypes.SensorType.GEAR_SELECTION, ProductType.SHIMANO_DI2, "Di2");

    protected static final String KEY_PRODUCT_TYPE_NAME = "ProductType";

    private static final String KEY_ID = "ID";

    private static final Logger L = new Logger("SIMConnectionParams");

    @NonNull
    private final ProductType mProductType;

    @NonNull
    private final String mID;


    /**
     * The id goes to the superclass and is also kept here for getId. Each instance built by this
     * constructor reports a fixed RSSI of -55.
     */
    public SIMConnectionParams(@NonNull HardwareConnectorTypes.SensorType sensorType, @NonNull ProductType productType, @NonNull String id) {
        super(HardwareConnectorTypes.NetworkType.SIM, sensorType, id);

        mProductType = productType;
        mID = id;

        setRssi(-55);
    }

    /**
     * getString throws JSONException when a key is missing. Enum.valueOf throws
     * IllegalArgumentException when the stored name matches no ProductType constant, so renaming a
     * constant breaks JSON stored under the old name.
     */
    protected SIMConnectionParams(@NonNull JSONObject json) throws JSONException {
        super(json);

        final String productTypeStr = json.getString(KEY_PRODUCT_TYPE_NAME);
        assert (productTypeStr != null);
        mProductType = Enum.valueOf(ProductType.class, productTypeStr);

        mID = json.getString(KEY_ID);
    }

    /**
     * Superclass equality is checked first. Then, given an exact class match, the id and the
     * product type must also agree; hashCode mixes the same two fields into the superclass hash,
     * so equal objects hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;

        SIMConnectionParams other = (SIMConnectionParams) obj;
        if (!mID.equals(other.mID))
            return false;
        if (mProductType != other.mProductType)
            return false;
        return true;
    }

    @Override
    public int getAntId() {
        // Always -1; simulated connections carry no ANT id here.
        return -1;
    }

    @NonNull
    @Override
    public String getId() {
        return mID;
    }

    @NonNull
    @Override
    public ProductType getProductType() {
        return mProductType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + mID.hashCode();
        result = prime * result + mProductType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SIMConnectionParams " + "[" + mProductType + " id=" + mID + "]";
    }

    @NonNull
    @Override
    protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
        return BTLEProductCapabilityLookup.getCapabilities(mProductType);
    }

    @NonNull
    @Override
    protected JSONObject toJson() throws JSONException {
        final JSONObject json = super.toJson();

        // Stored by constant name, which is the form the JSON constructor passes to Enum.valueOf.
        json.put(KEY_PRODUCT_TYPE_NAME, mProductType.name());

        json.put(KEY_ID, mID);

        return json;
    }


}
