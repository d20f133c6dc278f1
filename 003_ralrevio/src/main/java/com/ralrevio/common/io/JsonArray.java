/*
 * Wraps an org.json JSONArray, exposing its length, the raw array and per-index object lookup
 * delegated to JsonHelper.
 */
package com.ralrevio.common.io;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;

public class JsonArray {

    private final @NonNull JSONArray mArray;

    public JsonArray(@NonNull JSONArray array) {
        // Keeps the caller's array itself, not a copy, so later changes to it show through this
        // wrapper and getRaw.
        mArray = array;
    }

    public @Nullable JsonObject getJsonObject(int i) {
        return JsonHelper.getJsonObject(mArray, i);
    }

    public @NonNull JSONArray getRaw() {
        return mArray;
    }

    public int length() {
        return mArray.length();
    }

    @Override
    public @NonNull String toString() {
        return "JsonArray [" + mArray + ']';
    }
}
