package com.ralrevio.common.net;

import androidx.annotation.NonNull;

import com.ralrevio.common.io.JsonHelper;

import org.json.JSONObject;

/**
 * Sends mRequestJson as the body of PUT and POST and parses the response in memory as
 * REQ_JSON_STR.
 */
public class NetRequestJson extends NetRequest {

    @NonNull
    private JSONObject mRequestJson = new JSONObject();

    /**
     * Make a JSON based request.
     */
    public NetRequestJson(@NonNull NetRequestMethod method, @NonNull String url) {
        super(method, url, NetRequestType.REQ_JSON_STR);
    }

    /**
     * Add a field to the JSON request
     *
     * @return NetRequestJson.
     */
    @NonNull
    public NetRequestJson add(@NonNull String key, @NonNull Object value) {
        JsonHelper.put(mRequestJson, key, value);
        return this;
    }

    /**
     * Add a sub JSON object to the JSON request
     *
     * @return NetRequestJson.
     */
    @NonNull
    public NetRequestJson add(@NonNull String subJsonKey, @NonNull String key, @NonNull Object value) {
        // Reuses an existing sub-object. If the key holds a non-object value, optJSONObject
        // returns null and that value is replaced.
        JSONObject subJson = mRequestJson.optJSONObject(subJsonKey);
        if (subJson == null) {
            subJson = new JSONObject();
            JsonHelper.put(mRequestJson, subJsonKey, subJson);
        }

        JsonHelper.put(subJson, key, value);
        return this;
    }

    /**
     * Replace the complete request JSON.
     *
     * @return NetRequestJson.
     */
    @NonNull
    public NetRequestJson set(@NonNull JSONObject json) {
        // Keeps the caller's reference, so later add() calls change that same object.
        mRequestJson = json;
        return this;
    }

    /**
     * Override the request JSON with a new sub JSON object.
     *
     * @return NetRequestJson.
     */
    @NonNull
    public NetRequestJson set(@NonNull String subJsonKey, @NonNull JSONObject json) {
        JsonHelper.put(mRequestJson, subJsonKey, json);
        return this;
    }

    @NonNull
    @Override
    protected String getRequestContent() {
        // Not called for GET or DELETE, since those never enable output.
        return mRequestJson.toString();
    }
}
