/*
 * Base for display records. It holds a string key that round-trips through JSON, plus a source and
 * a binary key that are set only through setters, which subclasses write into the byte records
 * they build for a protocol version.
 */
package com.ralrevio.common.display;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DisplayObject {

    public abstract byte[] binaryRepresentationForVersion(int version) throws Exception;

    /** A unique Key for this object. */
    @NonNull
	private String mKey = "";

    /** Where this object came from. */
	private int mSource = 0;

    /** The binary key used by this object. */
	private int mBinaryKey;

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
        // A missing key becomes the empty string.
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

    /**
     * Only the key is written; source and binary key never appear in the JSON.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();

            json.put("key", mKey);

            return json;
        } catch (JSONException e) {
            throw new AssertionError("fromJson " + e.getMessage());
        }
    }
}
