/*
 * Holds the settings for the device's built-in GPS: minimum time, distance, accuracy and satellite
 * count, plus three motion-detector thresholds. Instances come either from create, which picks one
 * of two threshold presets by a slow flag, or from JSON written by toJson. The id is built from
 * all seven values, so params with the same settings get the same id. The ANT+ id is always -1, so
 * ConnectionParamsSet.merge never merges these params with others.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.stacks.internal.GPSStack;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection params that describe how the native GPS sensor is configured.
 */
public class GPSConnectionParams extends ConnectionParams {

    @NonNull
    private static final Collection<Capability.CapabilityType> CAPS = Arrays.asList(Capability.CapabilityType.Gps);

    @NonNull
    private final String mId;

    private final long mMinTimeMs;

    private final float mMinDistanceMeters;

    private final float mMinAccuracyMeters;

    private final int mMinNumberOfSatellites;

    private final double mMotionDetector_HorAccM_Good;

    private final double mMotionDetector_MotionSpeedMps_Bad;

    /**
     * Not final, unlike the other settings, though nothing in this class writes it after
     * construction.
     */
    private double mMotionDetector_MotionSpeedMps_Good;

    public GPSConnectionParams(@NonNull JSONObject json) throws JSONException {
        super(json);

        // These four keys are read with getLong, getDouble and getInt, so a JSON object missing
        // any of them throws JSONException.
        mMinTimeMs = json.getLong("minTimeMs");
        mMinDistanceMeters = (float) json.getDouble("minDistanceMeters");
        mMinAccuracyMeters = (float) json.getDouble("minAccuracyMeters");
        mMinNumberOfSatellites = json.getInt("minNumberOfSatellites");

        // The motion-detector values are read through JsonHelper.queryDouble with fallback
        // arguments equal to the non-slow preset (4.0, 2.0, 0.56).
        mMotionDetector_HorAccM_Good = JsonHelper.queryDouble(json, "horAccM_Good", 4.0);
        mMotionDetector_MotionSpeedMps_Bad = JsonHelper.queryDouble(json, "motionSpeedMps_Bad", 2.0);
        mMotionDetector_MotionSpeedMps_Good = JsonHelper.queryDouble(json, "motionSpeedMps_Good", 0.56);

        // With minTimeMs 1000, distance 0, accuracy 20, 4 satellites and the non-slow preset, the
        // id is "GPS:1000:0.0:20.0:4:4.0:2.0:0.56".
        mId = "GPS:" + mMinTimeMs + ":" + mMinDistanceMeters + ":" + mMinAccuracyMeters + ":"
                + mMinNumberOfSatellites + ":" + mMotionDetector_HorAccM_Good + ":"
                + mMotionDetector_MotionSpeedMps_Bad + ":" + mMotionDetector_MotionSpeedMps_Good;
    }

    private GPSConnectionParams(long minTimeMs, float minDistanceMeters, float minAccuracyMeters,
                                int minNumberOfSatellites, boolean isSlow) {
        super(HardwareConnectorTypes.NetworkType.GPS, HardwareConnectorTypes.SensorType.GPS, "GPS");

        mMinTimeMs = minTimeMs;
        mMinDistanceMeters = minDistanceMeters;
        mMinAccuracyMeters = minAccuracyMeters;
        mMinNumberOfSatellites = minNumberOfSatellites;

        // The slow preset uses a larger horizontal-accuracy value and lower speed thresholds than
        // the non-slow one.
        if (isSlow) {
            mMotionDetector_HorAccM_Good = 8;
            mMotionDetector_MotionSpeedMps_Good = 0.28;
            mMotionDetector_MotionSpeedMps_Bad = 1.0;
        } else {
            mMotionDetector_HorAccM_Good = 4;
            mMotionDetector_MotionSpeedMps_Good = 0.56;
            mMotionDetector_MotionSpeedMps_Bad = 2.0;
        }

        // Same id formula as the JSON constructor, so params rebuilt from toJson output get the
        // same id as the originals.
        mId = "GPS:" + mMinTimeMs + ":" + mMinDistanceMeters + ":" + mMinAccuracyMeters + ":"
                + mMinNumberOfSatellites + ":" + mMotionDetector_HorAccM_Good + ":"
                + mMotionDetector_MotionSpeedMps_Bad + ":" + mMotionDetector_MotionSpeedMps_Good;
    }

    @Override
    public int getAntId() {
        return -1;
    }

    @Override
    @NonNull
    public String getId() {
        return mId;
    }

    public float getMinAccuracyMeters() {
        return mMinAccuracyMeters;
    }

    public float getMinDistanceMeters() {
        return mMinDistanceMeters;
    }

    public int getMinNumberOfSatellites() {
        return mMinNumberOfSatellites;
    }

    public long getMinTimeMs() {
        return mMinTimeMs;
    }

    public double getMotionDetector_HorAccM_Good() {
        return mMotionDetector_HorAccM_Good;
    }

    public double getMotionDetector_MotionSpeedMps_Bad() {
        return mMotionDetector_MotionSpeedMps_Bad;
    }

    public double getMotionDetector_MotionSpeedMps_Good() {
        return mMotionDetector_MotionSpeedMps_Good;
    }

    @Override
    @NonNull
    public ProductType getProductType() {
        return ProductType.INTERNAL_GPS;
    }

    @Override
    public String toString() {
        return "GPSConnectionParams [" +
                super.toString() +
                " id=" + mId +
                " minAccM=" + mMinAccuracyMeters +
                " minDistM=" + mMinDistanceMeters +
                " minSats=" + mMinNumberOfSatellites +
                " minTimeMs=" + mMinTimeMs +
                ']';
    }

    @Override
    @NonNull
    protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
        return CAPS;
    }

    @Override
    @NonNull
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        // Keys match those read by the JSON constructor, so the motion-detector values survive a
        // round trip and the defaults there are not used.
        json.put("minTimeMs", mMinTimeMs);
        json.put("minDistanceMeters", mMinDistanceMeters);
        json.put("minAccuracyMeters", mMinAccuracyMeters);
        json.put("minNumberOfSatellites", mMinNumberOfSatellites);

        json.put("horAccM_Good", mMotionDetector_HorAccM_Good);
        json.put("motionSpeedMps_Bad", mMotionDetector_MotionSpeedMps_Bad);
        json.put("motionSpeedMps_Good", mMotionDetector_MotionSpeedMps_Good);

        return json;
    }

    @SuppressWarnings("all")
    @Nullable
    public static GPSConnectionParams create(@NonNull Context context, long minTimeMs, float minDistanceMeters,
                                             float minAccuracyMeters, int minNumberOfSatellites, boolean isSlow) {
        // Returns null when the GPS stack reports the hardware as unsupported, so callers must
        // handle a missing result.
        if (!GPSStack.getHardwareState(context).isSupported()) {
            return null;
        } else {
            return new GPSConnectionParams(minTimeMs, minDistanceMeters, minAccuracyMeters,
                    minNumberOfSatellites, isSlow);
        }
    }
}
