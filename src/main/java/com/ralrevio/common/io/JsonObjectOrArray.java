/*
 * Wraps parsed JSON that may be either an object or an array, so callers can parse text without
 * knowing its top-level shape in advance. The create factory inspects the text, parses it into a
 * JsonObject or JsonArray, and stores it through the matching constructor. Callers then read
 * whichever side is set, getting null for the other. The raw-getter pair unwraps the held wrapper
 * to its org.json value, and toString delegates to the held wrapper.
 */
package com.ralrevio.common.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Can hold either a JSON object or an array
 */
public class JsonObjectOrArray {

    @NonNull
    private static final Logger L = new Logger("JsonObjectOrArray");

    /**
     * Exactly one of these two final fields is set by whichever constructor ran; the other stays
     * null for the object's lifetime.
     */
    @Nullable
    private final JsonObject mJsonObject;

    @Nullable
    private final JsonArray mJsonArray;

    ///////////////////////////////////////////////////////////////////////////
    //
    //      Constructor
    //
    ///////////////////////////////////////////////////////////////////////////

    public JsonObjectOrArray(@NonNull JsonObject jsonObject) {
        mJsonObject = jsonObject;
        mJsonArray = null;
    }

    public JsonObjectOrArray(@NonNull JsonArray jsonArray) {
        mJsonArray = jsonArray;
        mJsonObject = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //      Public API
    //
    ///////////////////////////////////////////////////////////////////////////

    @Nullable
    public JSONArray getJSONArray() {
        // Gives the underlying org.json array only for an array-backed holder; an object-backed
        // one returns null.
        return (mJsonArray != null) ? mJsonArray.getRaw() : null;
    }

    @Nullable
    public JSONObject getJSONObject() {
        return (mJsonObject != null) ? mJsonObject.getRaw() : null;
    }

    @Nullable
    public JsonArray getJsonArray() {
        return mJsonArray;
    }

    @Nullable
    public JsonObject getJsonObject() {
        return mJsonObject;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //      Object
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    @NonNull
    public String toString() {
        if (mJsonObject != null) {
            return mJsonObject.toString();

        } else if (mJsonArray != null) {
            return mJsonArray.toString();
        } else {
            // Both fields are null only if a constructor was given null, so this branch falls back
            // to an empty string.
            Logger.assert_();
            return "";
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //      Factory
    //
    ///////////////////////////////////////////////////////////////////////////

    @Nullable
    public static JsonObjectOrArray create(@NonNull String str) {
        try {
            // Leading whitespace is skipped, and '.' also matches line breaks, so array text is
            // detected even when it spans several lines. Anything else is parsed as an object.
            if (str.matches("(?s)^\\s*\\[.*")) {
                // For example "  [1,2]" takes this branch, while "{}" or "abc" goes to the object
                // branch, where "abc" throws and yields null.
                return new JsonObjectOrArray(new JsonArray(new JSONArray(str)));
            } else {
                return new JsonObjectOrArray(new JsonObject(new JSONObject(str)));
            }
        } catch (JSONException e) {
            L.e("fromStream JSONException", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

}
