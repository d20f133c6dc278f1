/*
 * Abstract base for display items, holding a string key, a numeric binary key and a source number.
 * Only the string key travels through JSON; subclasses supply the versioned binary form and extend
 * populateFromJson and toJson.
 */
package com.ralrevio.common.display;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DisplayObject {

    @NonNull
    private String mKey = "";

    private int mBinaryKey;
    private int mSource = 0;

    public abstract byte[] binaryRepresentationForVersion(int version) throws Exception;

    public final int getBinaryKey() {
        return mBinaryKey;
    }

    @NonNull
    public String getKey() {
        return mKey;
    }

    public final int getSource() {
        return mSource;
    }

    public void populateFromJson(@NonNull JSONObject json) {
        // A missing key becomes the empty string, which keeps mKey non-null.
        mKey = json.optString("key", "");
    }

    public final void setBinaryKey(int binaryKey) {
        mBinaryKey = binaryKey;
    }

    public final void setKey(@NonNull String key) {
        mKey = key;
    }

    public final void setSource(int source) {
        mSource = source;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("key", mKey);
            return json;
        } catch (JSONException e) {
            // put with a non-null name and a String value is not expected to fail, so a
            // JSONException here is treated as impossible.
            throw new AssertionError("fromJson " + e.getMessage());
        }
    }
}
