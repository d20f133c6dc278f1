package com.ralrevio.common.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thin wrapper over a JSONObject. "get" methods look up one direct key, while "query" methods take
 * a colon path and treat "" as missing.
 */
public class JsonObject {

    /**
     * To be thrown when attempting to extract specific values that should always be there but are not.
     */
    public static class MissingJsonObjectDataException extends Exception {
        public MissingJsonObjectDataException(@NonNull String msg) {
            super(msg);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //      Fields
    //
    ///////////////////////////////////////////////////////////////////////////

    @NonNull
    private final JSONObject mJson;

    ///////////////////////////////////////////////////////////////////////////
    //
    //      Constructor
    //
    ///////////////////////////////////////////////////////////////////////////

    public JsonObject(@NonNull JSONObject json) {
        // Keeps the given instance without copying, so changes made through getRaw() or put() are
        // seen by both.
        mJson = json;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //      Public API
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns the value mapped by name if it exists and is a boolean or a numeric value that is 0 or 1.
     * <p/>
     * Ints where > 1 are treated as true
     */
    @Nullable
    public Boolean getBoolean(@NonNull String key) {
        Boolean value = JsonHelper.optBoolean(mJson, key);
        return (value != null) ? value : null;
    }

    /**
     * Returns the value mapped by name if it exists and is a boolean or a numeric value that is 0 or 1.
     * <p/>
     * Ints where > 1 are treated as true
     */
    public boolean getBoolean(@NonNull String key, boolean def) {
        Boolean val = getBoolean(key);
        return val != null ? val : def;
    }

    /**
     * Returns the value mapped by name if it exists and is a double and can be converted to one, or {@code def} otherwise.
     */
    public double getDouble(@NonNull String key, double def) {
        Double val = getDouble(key);
        return val != null ? val : def;
    }

    /**
     * Returns the value mapped by name if it exists and is a double and can be converted to one, or {@code null} otherwise.
     */
    @Nullable
    public Double getDouble(@NonNull String key) {
        // Numbers are returned as they stand, and strings are converted through Convert.toNumber.
        // Anything else gives null.
        Number value = JsonHelper.optNumber(mJson, key);
        return value != null ? value.doubleValue() : null;
    }

    /**
     * Returns the value mapped by name if it exists and is an int or can be coerced to an int, or {@code def} otherwise.
     */
    public int getInteger(@NonNull String key, int def) {
        Integer val = getInteger(key);
        return val != null ? val : def;
    }

    /**
     * Returns the value mapped by name if it exists and is an int or can be coerced to an int, or {@code null} otherwise.
     */
    @Nullable
    public Integer getInteger(@NonNull String key) {
        Number value = JsonHelper.optNumber(mJson, key);
        // intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. Values outside the int
        // range wrap.
        return value != null ? value.intValue() : null;
    }

    @NonNull
    public JSONObject getRaw() {
        // Returns the wrapped instance itself, not a copy.
        return mJson;
    }

    /**
     * Returns the value mapped by name if it exists and is a string, or {@code null} otherwise.
     */
    @Nullable
    public String getString(@NonNull String key) {
        // A number value gives null, not its text. A JSON null also gives null.
        return JsonHelper.optString(mJson, key);
    }

    /**
     * Returns the value mapped by name if it exists and is a string, or {@code def} otherwise.
     */
    @NonNull
    public String getString(@NonNull String key, @NonNull String def) {
        String val = getString(key);
        return val != null ? val : def;
    }

    /**
     * Puts a value into the provided JSONObject - returns true if the value was changed in a previous state.
     *
     * @param key
     * @param value
     * @return true if the value was changed
     */
    public boolean put(@NonNull String key, @NonNull Object value) {
        // Mutates the wrapped JSONObject. The result is true when the key was new or the value is
        // not equal() to the old one.
        return JsonHelper.put(mJson, key, value);
    }

    /**
     * Allows fetching of json values by traversing the json hierarchy using colon delimiter.
     * <p/>
     * eg "outer":"inner":"value"
     * <p/>
     * Both JSON objects and arrays may be referenced - for a Json array include the index eg valuesobj:values:1
     */
    @Nullable
    public Boolean queryBool(@NonNull String q) {
        // Any positive Integer reads as true, and 0 or a negative Integer reads as false. Long and
        // Double values give null.
        return JsonHelper.queryBool(mJson, q);
    }

    /**
     * Allows a bool value to be read from a {@link JSONObject}
     * <p/>
     * Values are extracted in the same was as {@link #queryBool(String)}
     * <p/>
     * Returns def if the key doesn't exist or the value is not a boolean or an integer of 0 or 1
     */
    public boolean queryBool(@NonNull String q, boolean def) {
        return JsonHelper.queryBool(mJson, q, def);
    }

    /**
     * @param q
     * @return null if no such item
     */
    @Nullable
    public Double queryDouble(@NonNull String q) {
        return JsonHelper.queryDouble(mJson, q);
    }

    /**
     * @param q
     * @param def
     * @return def if no such item
     */
    public double queryDouble(@NonNull String q, double def) {
        return JsonHelper.queryDouble(mJson, q, def);
    }

    /**
     * @param q
     * @return null if no such item
     */
    @Nullable
    public Integer queryInt(@NonNull String q) {
        // Goes through queryNumber, so numeric strings are accepted and fractions are truncated,
        // for example 3.7 gives 3.
        return JsonHelper.queryInt(mJson, q);
    }

    /**
     * @param q
     * @param def
     * @return def if no such item
     */
    public int queryInt(@NonNull String q, int def) {
        return JsonHelper.queryInt(mJson, q, def);
    }

    /**
     * Allows fetching of json values by traversing the json hierarchy using colon delimiter.
     * <p/>
     * eg "outer":"inner":"value"
     * <p/>
     * Both JSON objects and arrays may be referenced - for a Json array include the index eg valuesobj:values:1
     * <p/>
     * Only works if the final step is a JSON array.
     *
     * @param q
     * @return null if no such item
     */
    @Nullable
    public JSONArray queryJSONArray(@NonNull String q) {
        return JsonHelper.queryJSONArray(mJson, q);
    }

    /**
     * Allows fetching of json values by traversing the json hierarchy using colon delimiter.
     * <p/>
     * eg "outer":"inner":"value"
     * <p/>
     * Both JSON objects and arrays may be referenced - for a Json array include the index eg valuesobj:values:1
     * <p/>
     * Only works if the final step is a JSON object.
     *
     * @param q
     * @return null if no such item
     */
    @Nullable
    public JSONObject queryJSONObject(@NonNull String q) {
        return JsonHelper.queryJSONObject(mJson, q);
    }

    @Nullable
    public JsonArray queryJsonArray(@NonNull String q) {
        return JsonHelper.queryJsonArray(mJson, q);
    }

    @Nullable
    public JsonObject queryJsonObject(@NonNull String q) {
        return JsonHelper.queryJsonObject(mJson, q);
    }

    /**
     * @param q
     * @return null if no such item
     */
    @Nullable
    public Long queryLong(@NonNull String q) {
        return JsonHelper.queryLong(mJson, q);
    }

    /**
     * @param q
     * @param def
     * @return def if no such item
     */
    public long queryLong(@NonNull String q, long def) {
        return JsonHelper.queryLong(mJson, q, def);
    }

    /**
     * @param q
     * @return null if no such item
     */
    @Nullable
    public Number queryNumber(@NonNull String q) {
        return JsonHelper.queryNumber(mJson, q);
    }

    /**
     * @param q
     * @param def
     * @return def if no such item
     */
    @NonNull
    public Number queryNumber(@NonNull String q, @NonNull Number def) {
        return JsonHelper.queryNumber(mJson, q, def);
    }

    /**
     * @param q
     * @return null if no such item
     */
    @Nullable
    public String queryString(@NonNull String q) {
        return JsonHelper.queryString(mJson, q);
    }

    /**
     * @param q
     * @param def
     * @return def if no such item
     */
    @NonNull
    public String queryString(@NonNull String q, @NonNull String def) {
        return JsonHelper.queryString(mJson, q, def);
    }

    @Nullable
    public TimeInstant queryTimeInstant_ISO8601(@NonNull String q) {
        // Expects the format "yyyy-MM-ddTHH:mm:ss" followed by Z or a "+hh:mm" offset. Other
        // layouts give null.
        Date date = JsonHelper.queryISO8601Date(mJson, q);
        return (date != null) ? TimeInstant.fromDate(date) : null;
    }

    /**
     * Allows fetching of json values by traversing the json hierarchy using colon delimiter.
     * <p/>
     * eg "outer":"inner":"value"
     * <p/>
     * Both JSON objects and arrays may be referenced - for a Json array include the index eg valuesobj:values:1
     * <p/>
     * Also removes the item from the correct underlying data structure
     *
     * @param q
     * @return
     */
    @Nullable
    public Object remove(@NonNull String q) {
        // Mutates the wrapped JSONObject, including any array reached along the path, and returns
        // the removed value.
        return JsonHelper.remove(mJson, q);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //      Object
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    @NonNull
    public String toString() {
        return "JsonObject [" + mJson + ']';
    }

}
