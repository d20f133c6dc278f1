/*
 * Connection params for a simulated sensor, adding a product type and an id to the base network
 * type, sensor type and name. The id also serves as the device name. toJson writes the two extra
 * fields under the keys "ProductType" and "ID", and the JSON constructor reads them back.
 * ConnectionParams.deserialize calls that constructor for SIM data. equals and hashCode extend the
 * base comparison of network and sensor type with the id and the product type, so the two stay
 * consistent.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sim-specific implementation of ConnectionParams.
 */
public class SIMConnectionParams extends ConnectionParams {

	private final static Logger LOG = new Logger("SIMConnectionParams");

	protected static final String KEY_PRODUCT_TYPE_NAME = "ProductType";

	private final ProductType mProductType;
	private final String mId;

	public SIMConnectionParams(HardwareConnectorTypes.SensorType sensorType, ProductType productType, String id) {
		// The id is also passed as the device name, so getName returns the id, or an empty string
		// when the id is null.
		super(HardwareConnectorTypes.NetworkType.SIM, sensorType, id);

		mProductType = productType;
		mId = id;

		// Replaces the default RSSI_UNKNOWN (0) measurement with a fixed reading timestamped at
		// construction.
		setRssi(-55);
	}

	/**
	 * Reads the keys written by toJson. A missing key throws JSONException, and an unknown product
	 * name makes valueOf throw IllegalArgumentException, which deserialize turns into a null
	 * result.
	 */
	protected SIMConnectionParams(JSONObject json) throws JSONException {
		super(json);
		final String productTypeName = json.getString(KEY_PRODUCT_TYPE_NAME);
		mProductType = ProductType.valueOf(productTypeName);
		mId = json.getString("ID");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// super.equals already rejects null and other classes and compares network and sensor
		// types, so obj is a non-null SIMConnectionParams by the cast.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SIMConnectionParams other = (SIMConnectionParams) obj;
		// A null id equals only another null id.
		if (mId == null) {
			if (other.mId != null)
				return false;
		} else if (!mId.equals(other.mId))
			return false;
		if (mProductType != other.mProductType)
			return false;
		return true;
	}

	@Override
	public Collection<Capability.CapabilityType> getCapabilities() {
		// Capabilities come from the BTLE lookup keyed by product type, even for simulated
		// sensors.
		return BTLEProductCapabilityLookup.getCapabilities(mProductType);
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getManufacturer() {
		return "Manufacturer";
	}

	@Override
	public ProductType getProductType() {
		return mProductType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mId == null) ? 0 : mId.hashCode());
		result = prime * result + ((mProductType == null) ? 0 : mProductType.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "SIMConnectionParams [mProductType=" + mProductType + ", mID=" + mId + "]";
	}

	@Override
	protected JSONObject toJson() throws JSONException {
		final JSONObject json = super.toJson();
		json.put(KEY_PRODUCT_TYPE_NAME, mProductType.name());
		json.put("ID", mId);
		return json;
	}

}
