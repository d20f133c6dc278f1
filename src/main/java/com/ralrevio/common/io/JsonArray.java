/*
 * Wraps an org.json JSONArray, giving its length and raw array directly and returning elements as
 * JsonObject through JsonHelper.
 */
package com.ralrevio.common.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;

/**
 * Lightweight wrapper for JSONArray to simplify integration.
 */
public class JsonArray {

    @NonNull
    private final JSONArray mArray;

    public JsonArray(@NonNull JSONArray array) {
        mArray = array;
    }

    @Nullable
    public JsonObject getJsonObject(int index) {
        // Delegates to JsonHelper with the wrapped array and may return null.
        return JsonHelper.getJsonObject(mArray, index);
    }

    @NonNull
    public JSONArray getRaw() {
        return mArray;
    }

    public int length() {
        return mArray.length();
    }

    @NonNull
    @Override
    public String toString() {
        return "JsonArray [" + mArray + ']';
    }
}
