/*
 * Wraps a native preferences store that can be read from or written to a byte blob (decode/encode)
 * or a folder (load/save). App, user and sensor preferences are reached through get or register
 * calls, each returning a CruxPrefs built on a native pointer, or null when that pointer is 0.
 * Profile and sensor id lists come back as arrays, never null.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.utility.CruxPrefs;

public class CruxBoltPrefs extends CruxObject {

    @NonNull
    private static final Logger L = new Logger("CruxBoltPrefs");

    public CruxBoltPrefs() {
        initCppObj(create_cpp_obj());
    }

    public boolean decode(@NonNull byte[] bytes) {
        // The full array length is passed as the size, so the whole array is handed to the native
        // decoder.
        return decode(mCppObj, bytes, bytes.length);
    }

    @Nullable
    public byte[] encode() {
        // The boolean from the native encode is not checked; success is judged only by whether the
        // response and its array below are present.
        encode(mCppObj);
        CruxResponse cruxResponse = getCruxResponse(1);

        if (cruxResponse == null) {
            L.e("encode no cruxResponse 0");
            return null;
        }

        CruxResponseArray cruxBytes = cruxResponse.getArray("encode");

        if (cruxBytes == null) {
            L.e("encode no array");
            return null;
        }

        int size = cruxBytes.size();

        byte[] bytes = new byte[size];

        // Each entry keeps only its low 8 bits via byteValue, so 200 becomes -56 and 255 becomes
        // -1; a null entry leaves that byte at 0.
        for (int i = 0; i < size; i++) {
            Integer cruxByte = cruxBytes.getInteger(i);
            if (cruxByte != null) {
                bytes[i] = cruxByte.byteValue();
            }
        }

        return bytes;
    }

    @Nullable
    public CruxPrefs getAppPrefs(int profileId) {
        // A 0 pointer is the only failure signal and maps to null; any other value is wrapped in a
        // new CruxPrefs on each call, so two calls give two distinct objects.
        long appPrefs = get_app_prefs(mCppObj, profileId);
        if (appPrefs == 0) {
            return null;
        }
        return new CruxPrefs(appPrefs);
    }

    @Nullable
    public CruxPrefs getUserPrefs() {
        long userPrefs = get_user_prefs(mCppObj);
        if (userPrefs == 0) {
            return null;
        }
        return new CruxPrefs(userPrefs);
    }

    @NonNull
    public int[] getProfileIds() {
        int[] profileIds = get_profile_ids(mCppObj);
        // A null from native becomes an empty array so callers can iterate without a null check.
        if (profileIds == null) {
            return new int[0];
        }
        return profileIds;
    }

    @Nullable
    public CruxPrefs getSensorPrefs(int sensorId) {
        long sensorPrefs = get_sensor_prefs(mCppObj, sensorId);
        if (sensorPrefs == 0) {
            return null;
        }
        return new CruxPrefs(sensorPrefs);
    }

    @NonNull
    public int[] getSensorIds() {
        int[] sensorIds = get_sensor_ids(mCppObj);
        if (sensorIds == null) {
            return new int[0];
        }
        return sensorIds;
    }

    public boolean load(@NonNull String folderPath) {
        return load(mCppObj, folderPath);
    }

    @Nullable
    public CruxPrefs registerAppPrefs(int profileId) {
        long appPrefs = register_app_prefs(mCppObj, profileId);
        // Same rule as the get methods: a 0 pointer from native gives null.
        if (appPrefs == 0) {
            return null;
        }
        return new CruxPrefs(appPrefs);
    }

    @Nullable
    public CruxPrefs registerUserPrefs() {
        long userPrefs = register_user_prefs(mCppObj);
        if (userPrefs == 0) {
            return null;
        }
        return new CruxPrefs(userPrefs);
    }

    @Nullable
    public CruxPrefs registerSensorPrefs(int sensorId) {
        long sensorPrefs = register_sensor_prefs(mCppObj, sensorId);
        if (sensorPrefs == 0) {
            return null;
        }
        return new CruxPrefs(sensorPrefs);
    }

    public boolean save(@NonNull String folderPath) {
        return save(mCppObj, folderPath);
    }

    @Override
    public String toString() {
        return "CruxBoltPrefs []";
    }

    @NonNull
    @Override
    protected Logger L() {
        return new Logger("CruxBoltPrefs");
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    private native long create_cpp_obj();

    private native boolean decode(long cppObj,
            byte[] bytes,
            int size);

    private native void destroy_cpp_obj(long cppObj);

    private native boolean encode(long cppObj);

    private native long get_app_prefs(long cppObj,
            int id);

    private native long get_user_prefs(long cppObj);

    private native int[] get_profile_ids(long cppObj);

    private native long get_sensor_prefs(long cppObj,
            int id);

    private native int[] get_sensor_ids(long cppObj);

    private native boolean load(long cppObj,
            String folderPath);

    private native long register_app_prefs(long cppObj,
            int id);

    private native long register_user_prefs(long cppObj);

    private native long register_sensor_prefs(long cppObj,
            int id);

    private native boolean save(long cppObj,
            String folderPath);
}
