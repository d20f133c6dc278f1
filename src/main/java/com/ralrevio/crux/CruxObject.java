/*
 * Java-side base for objects backed by a native object in the CruxAndroid library. Native code
 * answers a request by calling the add and put methods with the request id. These collect the
 * values by key into a CruxResponse stored for that id. Java code later takes the whole response
 * with getCruxResponse, which also removes it. Subclasses supply the native handle through
 * initCppObj and release it in onDestroyCppObj, which finalize calls when the object is collected.
 */
package com.ralrevio.crux;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.PairNonNull;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CruxObject {

    static {
        // Loaded when the class is first initialized, so the native methods of subclasses can
        // resolve before any instance exists.
        System.loadLibrary("CruxAndroid");
    }

    /**
     * Ordered list of the values gathered by the add methods for one key. The typed getters return
     * null when an element has another type, for example getInteger on a stored Long or Double.
     */
    protected class CruxResponseArray extends Array<Object> {

        @Nullable
        public Double getDouble(int i) {
            Object o = get(i);
            return (o instanceof Double) ? ((Double) o) : null;
        }

        public double getDouble(int i, double d) {
            Double dObj = getDouble(i);
            return (dObj != null) ? dObj : d;
        }

        @Nullable
        public Integer getInteger(int i) {
            Object o = get(i);
            return (o instanceof Integer) ? ((Integer) o) : null;
        }

        @Nullable
        public String getString(int i) {
            Object o = get(i);
            return (o instanceof String) ? ((String) o) : null;
        }

        @Nullable
        public Boolean getBoolean(int i) {
            Object o = get(i);
            return (o instanceof Boolean) ? ((Boolean) o) : null;
        }

        /**
         * Turns each element into one byte. Elements that are not Integer become 0, and integers
         * keep only their low 8 bits, so 300 becomes 44 and 200 becomes -56.
         */
        @NonNull
        public byte[] asByteArray() {
            final int size = size();
            final byte[] data = new byte[size];
            for (int i = 0; i < size; ++i) {
                Integer integer = getInteger(i);
                byte b = (byte) ((integer != null) ? integer : 0);
                data[i] = b;
            }
            return data;
        }
    }

    /**
     * Values for one request, keyed by name. Put methods store a single boxed value and add
     * methods store a CruxResponseArray. putCruxResponseDouble2 stores a PairNonNull, and
     * putCruxResponseVoid stores a bare Object marker.
     */
    @SuppressWarnings("serial")
    protected class CruxResponse extends HashMap<String, Object> {

        @Nullable
        public CruxResponseArray getArray(@NonNull String cruxKey) {
            Object o = get(cruxKey);
            return (o instanceof CruxResponseArray) ? ((CruxResponseArray) o) : null;
        }

        @Nullable
        public Integer getInteger(@NonNull String cruxKey) {
            Object object = get(cruxKey);
            return (object instanceof Integer) ? ((Integer) object) : null;
        }

        @Nullable
        public String getString(@NonNull String cruxKey) {
            Object object = get(cruxKey);
            return (object instanceof String) ? ((String) object) : null;
        }

        @Nullable
        public Boolean getBoolean(@NonNull String cruxKey) {
            Object o = get(cruxKey);
            return (o instanceof Boolean) ? ((Boolean) o) : null;
        }

        @Nullable
        public Double getDouble(@NonNull String cruxKey) {
            Object object = get(cruxKey);
            return (object instanceof Double) ? ((Double) object) : null;
        }
    }

    protected class CruxResponseMap extends SparseArray<CruxResponse> {
    }

    /**
     * incrementAndGet is used, so the first id handed out is 2 and each later call adds one.
     */
    @NonNull
    private final AtomicInteger mNextRequestId = new AtomicInteger(1);

    /**
     * Pending responses by request id. An entry lives from the first add or put for that id until
     * getCruxResponse takes it.
     */
    @NonNull
    private final CruxResponseMap mCruxResponseMap = new CruxResponseMap();

    /**
     * Native handle, holding the default 0 until a subclass passes one to initCppObj.
     */
    protected long mCppObj;

    protected CruxObject() {
    }

    protected int nextRequestId() {
        return mNextRequestId.incrementAndGet();
    }

    // ///////////////////////////////////////////////////////////////
    // Native or Crux callback methods
    // ///////////////////////////////////////////////////////////////

    //
    // Called by native code to store CruxResponse values for CruxRequest responses.
    //

    public int addCruxResponseBoolean(int request_id, @NonNull String crux_key, boolean value) {
        // Each add method appends to a list under the key, so repeated calls with the same key
        // keep every value in call order. Every add method returns 0.
        return addCruxResponseValue(request_id, crux_key, value);
    }

    public int addCruxResponseDouble(int request_id, @NonNull String crux_key, double value) {
        return addCruxResponseValue(request_id, crux_key, value);
    }

    public int addCruxResponseInteger(int request_id, @NonNull String crux_key, int value) {
        return addCruxResponseValue(request_id, crux_key, value);
    }

    public int addCruxResponseLong(int request_id, @NonNull String crux_key, long value) {
        return addCruxResponseValue(request_id, crux_key, value);
    }

    public int addCruxResponseString(int request_id, @NonNull String crux_key, @NonNull String value) {
        return addCruxResponseValue(request_id, crux_key, value);
    }

    /**
     * Each put method stores one value under the key, replacing any earlier value or list for that
     * key.
     */
    public int putCruxResponseBoolean(int request_id, @NonNull String crux_key, boolean value) {
        return putCruxResponseValue(request_id, crux_key, value);
    }

    public int putCruxResponseDouble(int request_id, @NonNull String crux_key, double value) {
        return putCruxResponseValue(request_id, crux_key, value);
    }

    public int putCruxResponseDouble2(int request_id, @NonNull String crux_key, double value0, double value1) {
        // Both doubles are kept together as one PairNonNull entry.
        return putCruxResponseValue(request_id, crux_key, new PairNonNull<>(value0, value1));
    }

    public int putCruxResponseInteger(int request_id, @NonNull String crux_key, int value) {
        return putCruxResponseValue(request_id, crux_key, value);
    }

    public int putCruxResponseString(int request_id, @NonNull String crux_key, @NonNull String value) {
        return putCruxResponseValue(request_id, crux_key, value);
    }

    public int putCruxResponseVoid(int request_id, @NonNull String crux_key) {
        // Stores an empty Object, so the key is present in the response without carrying a value.
        return putCruxResponseValue(request_id, crux_key, new Object());
    }

    /**
     * Receives mCppObj from finalize. Subclasses release the native object here.
     */
    protected abstract void onDestroyCppObj(long cpp_obj);

    // ///////////////////////////////////////////////////////////////
    // Protected methods
    // ///////////////////////////////////////////////////////////////

    @NonNull
    protected abstract Logger L();

    /**
     * Stores the handle that finalize later passes to onDestroyCppObj.
     */
    protected void initCppObj(long cppObj) {
        mCppObj = cppObj;
    }

    protected int addCruxResponseValue(int crux_request_id, @NonNull String crux_key, @NonNull Object value) {
        // Creates the response for this request on first use, so the native side needs no separate
        // step to begin a response.
        CruxResponse cruxResponse = mCruxResponseMap.get(crux_request_id);
        if (cruxResponse == null) {
            cruxResponse = new CruxResponse();
            mCruxResponseMap.put(crux_request_id, cruxResponse);
        }

        Object arrayObj = cruxResponse.get(crux_key);
        if (arrayObj == null) {
            CruxResponseArray array = new CruxResponseArray();
            cruxResponse.put(crux_key, array);
            array.add(value);
        } else if (arrayObj instanceof CruxResponseArray) {
            CruxResponseArray array = (CruxResponseArray) arrayObj;
            array.add(value);
        } else {
            // A key first set by a put method is replaced by a new list after logging, so its
            // earlier single value is dropped.
            L().e("addCruxResponseValue key", crux_key, "exists but is not an Array");
            CruxResponseArray array = new CruxResponseArray();
            cruxResponse.put(crux_key, array);
            array.add(value);
        }

        return 0;
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        onDestroyCppObj(mCppObj);
    }

    @Nullable
    protected CruxResponse getCruxResponse(int crux_request_id) {
        CruxResponse cruxResponse = mCruxResponseMap.get(crux_request_id);
        if (cruxResponse == null) {
            L().w("getCruxResponseValue no CruxResponse for requestId", crux_request_id);
            return null;
        } else {
            mCruxResponseMap.remove(crux_request_id);
            return cruxResponse;
        }
    }

    protected int putCruxResponseValue(int crux_request_id, @NonNull String crux_key, @NonNull Object value) {
        CruxResponse cruxResponse = mCruxResponseMap.get(crux_request_id);
        if (cruxResponse == null) {
            cruxResponse = new CruxResponse();
            mCruxResponseMap.put(crux_request_id, cruxResponse);
        }

        // Overwrites any earlier value for the key, including a list built by the add methods.
        cruxResponse.put(crux_key, value);
        return 0;
    }
}
