/*
 * Groups several ConnectionParams that describe one device, keyed by a single id, and answers
 * questions about the device by scanning every item. Items are held in a copy-on-write set, so
 * iteration follows insertion order and tolerates concurrent merges. Items join through the
 * constructors, through merge, which only accepts params sharing an ANT+ id with an existing item,
 * or through deserialize. getPreferredConnectionParams picks which items to actually connect with,
 * steered by two process-wide flags. serialize and deserialize round-trip the id and every item
 * through JSON.
 */
package com.ralrevio.connector.conn.connections.params;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvData;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvDataValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of ConnectionParams describing the same device. ANT+ params are merged in when they share
 * an ANT+ id with an existing item.
 */
public class ConnectionParamsSet {

    @NonNull
    private static final Logger L = new Logger("ConnectionParamsSet");

    /**
     * Process-wide switch read by getPreferredConnectionParams for one BTLE product family; shared
     * by all instances and atomic so any thread may flip it.
     */
    @NonNull
    private static final AtomicBoolean sForceKickrAnt = new AtomicBoolean(false);

    /**
     * Same kind of process-wide switch as above, for the WAHOO_TICKR_RUN product type.
     */
    @NonNull
    private static final AtomicBoolean sForceTickrRunAnt = new AtomicBoolean(false);

    public enum ConnectionParamsMergeResult {MERGED, NOT_MERGED, ALREADY_MERGED}

    @NonNull
    private final String mId;

    /**
     * Never empty after a public constructor, because both of them add one item; several methods
     * call iterator().next() and rely on that.
     */
    @NonNull
    private final CopyOnWriteArraySet<ConnectionParams> mConnectionParamSet = new CopyOnWriteArraySet<>();

    public ConnectionParamsSet(@NonNull ConnectionParams cp) {
        // The set takes its id from the first item, and equals and hashCode use only this id.
        mId = cp.getId();
        mConnectionParamSet.add(cp);
    }

    public ConnectionParamsSet(@NonNull String id, @NonNull ConnectionParams cp) {
        mId = id;
        mConnectionParamSet.add(cp);
    }

    public boolean contains(@NonNull BluetoothDevice device) {
        String btleMachAddress = device.getAddress();
        // A device without an address can never match.
        return btleMachAddress != null && containsBtleMachAddress(btleMachAddress);
    }

    public boolean contains(@NonNull ConnectionParams cp) {
        return mConnectionParamSet.contains(cp);
    }

    public boolean contains(@NonNull String connectionParamsId) {
        for (ConnectionParams cp : mConnectionParamSet) {
            if (cp.getId().equals(connectionParamsId)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsAntId(int antId) {
        for (ConnectionParams cp : mConnectionParamSet) {
            int _antId = cp.getAntId();
            // -1 is the marker for params with no ANT+ id, so it is never treated as a match.
            if (_antId != -1 && _antId == antId) {
                return true;
            }
        }
        return false;
    }

    public boolean containsBtleMachAddress(@NonNull String btleMachAddress) {
        for (ConnectionParams cp : mConnectionParamSet) {
            if (cp instanceof BTLEConnectionParams) {
                BTLEConnectionParams btleCp = (BTLEConnectionParams) cp;
                BluetoothDevice _device = btleCp.getBluetoothDevice();
                String _address = _device.getAddress();
                assert _address != null;
                // Addresses are compared ignoring case, so "aa:bb" matches "AA:BB".
                if (_address.equalsIgnoreCase(btleMachAddress)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!getClass().equals(obj.getClass())) return false;
        ConnectionParamsSet other = (ConnectionParamsSet) obj;
        // Two sets are equal whenever their ids match, whatever items they hold.
        if (!mId.equals(other.mId)) return false;
        return true;
    }

    @Nullable
    public Object getAdvDataValue(@NonNull BTLEAdvDataValue.Type type) {
        for (ConnectionParams connectionParams : mConnectionParamSet) {
            if (connectionParams instanceof BTLEConnectionParams) {
                BTLEAdvData btleAdvData = ((BTLEConnectionParams) connectionParams).getBTLEAdvData();
                if (btleAdvData != null) {
                    // Returns the value from the first BTLE item that has advertising data, even
                    // when that value is null; later BTLE items are not consulted.
                    return btleAdvData.getAdvDataValue(type);
                }
            }
        }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    public int getAntId() {
        for (ConnectionParams cp : mConnectionParamSet) {
            int antId = cp.getAntId();
            // The first item with a non-negative ANT+ id wins; -1 is returned when no item has
            // one.
            if (antId >= 0) {
                return antId;
            }
        }
        return -1;
    }

    @NonNull
    public Collection<Capability.CapabilityType> getCapabilities(@NonNull Context context) {
        Set<Capability.CapabilityType> capTypes = new HashSet<>();
        for (ConnectionParams cp : mConnectionParamSet) {
            capTypes.addAll(cp.getCapabilities(context));
        }
        // Union of every item's capabilities, with duplicates removed by the HashSet.
        return capTypes;
    }

    @NonNull
    public Set<ConnectionParams> getConnectionParams() {
        // Returns the live internal set rather than a copy, so changes made by the caller change
        // this object.
        return mConnectionParamSet;
    }

    @NonNull
    public Collection<Capability.CapabilityType> getExpectedCapabilities() {
        Set<Capability.CapabilityType> capTypes = new HashSet<>();
        for (ConnectionParams cp : mConnectionParamSet) {
            capTypes.addAll(cp.getExpectedCapabilities());
        }
        return capTypes;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    public String getName() {
        // Starts from the first item's name as a fallback, then each BTLE item overwrites it, so
        // the last BTLE item's name is returned.
        String name = mConnectionParamSet.iterator().next().getName();
        for (ConnectionParams cp : mConnectionParamSet) {
            if (cp.getNetworkType().isBtle()) {
                name = cp.getName();
            }
        }
        return name;
    }

    @NonNull
    public Collection<ConnectionParams> getPreferredConnectionParams(boolean antSupported) {
        final ConnectionParams firstCp = mConnectionParamSet.iterator().next();
        assert firstCp != null;

        ConnectionParams firstBtleCp = null;
        List<ConnectionParams> antCps = new ArrayList<>();

        for (ConnectionParams cp : mConnectionParamSet) {
            final HardwareConnectorTypes.NetworkType networkType = cp.getNetworkType();
            final ProductType productType = cp.getProductType();

            final boolean isAnt = networkType.isAnt();
            final boolean isBtle = networkType.isBtle();

            // Only the first BTLE item is remembered, and a BTLE item is never added to the ANT+
            // list.
            if (isBtle && firstBtleCp == null) {
                firstBtleCp = cp;
            } else if (isAnt) {
                antCps.add(cp);
            }

            // The product-specific checks below return at the first matching item in insertion
            // order, ahead of the general ANT+/BTLE rules after the loop. For this product family
            // the static flag chooses between the BTLE params and their ANT+ form.
            if (isBtle && productType.isKickr()) {
                if (sForceKickrAnt.get()) {
                    L.d("getPreferredConnectionParams using ANT+ KICKR");
                    // resolveAntCp still falls back to the BTLE params when ANT+ is not supported
                    // or no ANT+ form can be built.
                    return toList(resolveAntCp(cp, antSupported));
                } else {
                    L.d("getPreferredConnectionParams using BTLE KICKR");
                    return toList(cp);
                }
            }

            if (isBtle && productType == ProductType.WAHOO_TICKR_RUN) {
                if (sForceTickrRunAnt.get()) {
                    L.d("getPreferredConnectionParams using ANT+ TICKR RUN");
                    return toList(resolveAntCp(cp, antSupported));
                } else {
                    L.d("getPreferredConnectionParams using BTLE TICKR RUN");
                    return toList(cp);
                }
            }

            if (isBtle && productType == ProductType.WAHOO_TICKR_X) {
                L.d("getPreferredConnectionParams using BTLE TICKR-X");
                return toList(cp);
            }

            if (isBtle && productType == ProductType.WAHOO_TICKR_FIT) {
                L.d("getPreferredConnectionParams using BTLE TICKR-FIT");
                return toList(cp);
            }

            // Unlike the checks above, this one applies to any network type.
            if (productType == ProductType.GENERIC_MUSCLE_OXYGEN) {
                L.d("getPreferredConnectionParams using MOXY");
                return toList(cp);
            }
        }

        int antCpCount = antCps.size();

        // Any ANT+ items outrank BTLE: with items [BTLE, ANT id 5, ANT id 5'] both ANT+ items are
        // returned.
        if (antCpCount > 0) {
            // Use all ANT+ params
            if (firstBtleCp != null) {
                L.d("getPreferredConnectionParams BTLE + ANT, using all ANT", antCpCount);
            } else {
                L.d("getPreferredConnectionParams No-BTLE + ANT, using all ANT", antCpCount);
            }
            return antCps;
        }

        if (firstBtleCp != null) {
            // Use first BTLE - but convert to ANT+ where manufacturing data identifies as such
            ConnectionParams cp = resolveAntCp(firstBtleCp, antSupported);
            L.d("getPreferredConnectionParams BTLE + No-ANT, using BTLE resolved to", cp, "preferAnt=" + antSupported);
            return toList(cp);
        }

        // Use first cp - could be INTERNAL, WEBSOCKETS, etc
        L.w("getPreferredConnectionParams No-BTLE + No-ANT, using", firstCp);
        return toList(firstCp);
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    public ProductType getProductType() {
        final ConnectionParams firstCp = mConnectionParamSet.iterator().next();
        assert firstCp != null;

        // Starts from the first item's type and replaces it only while the current best is still
        // generic, so the first specific type found is kept.
        ProductType bestProductType = firstCp.getProductType();

        for (ConnectionParams cp : mConnectionParamSet) {
            if (bestProductType.isGeneric()) {
                ProductType productType = cp.getProductType();

                // Once the best is the muscle-oxygen or fitness-equipment generic type, another
                // generic type cannot replace it. Only a specific type can.
                if (bestProductType == ProductType.GENERIC_MUSCLE_OXYGEN ||
                        bestProductType == ProductType.GENERIC_FITNESS_EQUIPMENT) {
                    if (productType.isGeneric()) {
                        continue; // Keep the more specific product type
                    }
                }

                bestProductType = productType;
            }
        }

        return bestProductType;
    }

    @SuppressWarnings("WeakerAccess")
    public int getRssi() {
        int bestRssi = Integer.MIN_VALUE;
        for (ConnectionParams cp : mConnectionParamSet) {
            int rssi = cp.getRssi();
            // 0 is treated as "no reading". For readings {0, -70, -55} the result is -55. When
            // every reading is 0 the method returns 0.
            if (rssi == 0)
                rssi = Integer.MIN_VALUE;
            bestRssi = Math.max(rssi, bestRssi);
        }
        if (bestRssi == Integer.MIN_VALUE)
            bestRssi = 0;
        return bestRssi;
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    public HardwareConnectorTypes.SensorType getSensorType() {
        HardwareConnectorTypes.SensorType st = null;
        for (ConnectionParams cp : mConnectionParamSet) {
            // Muscle oxygen on any item wins at once over every other sensor type.
            if (cp.getSensorType() == HardwareConnectorTypes.SensorType.MUSCLE_OXYGEN) {
                return HardwareConnectorTypes.SensorType.MUSCLE_OXYGEN;
            }
            // Otherwise the first item's type is kept unless a BTLE item follows, and the last
            // BTLE item's type wins.
            if ((st == null) || cp.getNetworkType().isBtle()) {
                st = cp.getSensorType();
            }
        }
        return st;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + mId.hashCode();
        return result;
    }

    public boolean isInternalOnly() {
        for (ConnectionParams cp : mConnectionParamSet) {
            HardwareConnectorTypes.NetworkType networkType = cp.getNetworkType();
            // GPS counts as internal here. A set with any other network type is not internal-only.
            if ((networkType.isInternal()) || (networkType == HardwareConnectorTypes.NetworkType.GPS)) {
                continue;
            }
            return false;
        }
        return true;
    }

    public boolean isSim() {
        for (ConnectionParams cp : mConnectionParamSet) {
            HardwareConnectorTypes.NetworkType networkType = cp.getNetworkType();
            if (networkType.isSim()) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    public ConnectionParamsMergeResult merge(@NonNull ConnectionParams newCp) {
        // Membership uses the items' own equality, so an equal item is reported as ALREADY_MERGED
        // and is not added twice.
        if (mConnectionParamSet.contains(newCp)) {
            return ConnectionParamsMergeResult.ALREADY_MERGED;
        }

        int newAntId = newCp.getAntId();
        // Params without an ANT+ id are never merged, even when they describe the same device.
        if (newAntId == -1) return ConnectionParamsMergeResult.NOT_MERGED; // not ANT+

        for (ConnectionParams existingCp : mConnectionParamSet) {
            int existingAntId = existingCp.getAntId();
            // New params join only when some existing item carries the same non-negative ANT+ id;
            // e.g. new id 1234 merges into a set holding an item with id 1234.
            if (existingAntId != -1 && newAntId == existingAntId) {
                mConnectionParamSet.add(newCp);
                return ConnectionParamsMergeResult.MERGED;
            }
        }

        return ConnectionParamsMergeResult.NOT_MERGED;
    }

    @Nullable
    public String serialize() {
        try {
            // Returns null instead of throwing when any item fails to convert to JSON.
            return toJson().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ConnectionParams cp : mConnectionParamSet) {
            sb.append(cp).append(" ");
        }
        return "CpSet [" + sb.toString().trim() + "]";
    }

    @NonNull
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Layout read back by the private JSON constructor: "id" plus a "connectionParams" array
        // holding each item's own JSON.
        json.put("id", mId);
        JSONArray jconnectionParams = new JSONArray();
        for (ConnectionParams cp : mConnectionParamSet) {
            jconnectionParams.put(cp.toJson());
        }
        json.put("connectionParams", jconnectionParams);
        return json;
    }

    public static void setForceKickrAnt(boolean forceKickrAnt) {
        sForceKickrAnt.set(forceKickrAnt);
    }

    public static void setForceTickrRunAnt(boolean forceTickrRunAnt) {
        sForceTickrRunAnt.set(forceTickrRunAnt);
    }

    @NonNull
    private static ConnectionParams resolveAntCp(@NonNull ConnectionParams cp, boolean preferAnt) {
        if (preferAnt && cp instanceof BTLEConnectionParams) {
            BTLEConnectionParams btleCp = (BTLEConnectionParams) cp;
            ANTConnectionParams antCp = btleCp.asANTConnectionParams();
            if (antCp != null) {
                L.d("resolveAntCp manufacturing", antCp, "from", btleCp);
                return antCp;
            }
        }
        return cp;
    }

    @NonNull
    private static List<ConnectionParams> toList(@NonNull ConnectionParams cp) {
        // Immutable single-item list, so callers cannot add to the chosen params.
        return Collections.singletonList(cp);
    }

    @Nullable
    public static ConnectionParamsSet deserialize(String cpStr) {
        L.d("deserialize", cpStr);
        JSONObject json;
        try {
            json = new JSONObject(cpStr);
            // Any JSON error, including one raised by an item, makes this return null.
            return new ConnectionParamsSet(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private ConnectionParamsSet(@NonNull JSONObject json) throws JSONException {
        String id_ = json.getString("id");
        if (id_ == null) {
            throw new JSONException("Missing id");
        }
        mId = id_;

        // The whole set fails when any one item cannot be deserialized; a partial set is never
        // returned.
        JSONArray jarrCps = json.getJSONArray("connectionParams");
        assert jarrCps != null;
        int length = jarrCps.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonCp = jarrCps.getJSONObject(i);
            assert jsonCp != null;
            ConnectionParams cp = ConnectionParams.deserialize(jsonCp);
            if (cp == null) {
                throw new JSONException("Invalid ConnectionParams");
            }
            mConnectionParamSet.add(cp);
        }
    }
}
