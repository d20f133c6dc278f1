/*
 * Holds the outcome of a NetRequest: a NetResultType, an optional content object and the HTTP
 * status code and message when a response arrived. sync stores a JsonObjectOrArray or a File as
 * content, and the typed getters unwrap JSON content whether it is wrapped or raw. Shared
 * constants give ready results that carry no HTTP data. NetResultCallback is how async delivers a
 * result on both threads.
 */
package com.ralrevio.common.net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.io.JsonArray;
import com.ralrevio.common.io.JsonObject;
import com.ralrevio.common.io.JsonObjectOrArray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Encapsulates the result of a network request.
 */
public class NetResult {

    /**
     * sync never returns NOT_LOGGED_IN, INVALID_JSON or NETWORK_UNAVAILABLE; shown here, they
     * appear in the shared constants.
     */
    public enum NetResultType {
        SUCCESS,
        NOT_LOGGED_IN,
        MALFORMED_URL,
        PROTOCOL_ERROR,
        IO_ERROR,
        INVALID_RSP_CODE,
        INVALID_JSON,
        NETWORK_UNAVAILABLE,
        CANCELLED;

        public boolean success() {
            return this == SUCCESS;
        }
    }

    public static class NetResultCallback {

        /**
         * Called on the background thread that ran the request, before onComplete.
         *
         * @param result result.
         */
        public void onPreComplete(@NonNull NetResult result) {

        }

        /**
         * Called on the main/UI thread after onPreComplete.
         *
         * @param result result.
         */
        public void onComplete(@NonNull NetResult result) {

        }
    }

    /**
     * Carries an empty JSON object rather than null, so success() returns true for this constant.
     */
    @NonNull
    public static final NetResult SUCCESS = new NetResult(NetResultType.SUCCESS, new JsonObjectOrArray(new JsonObject(new JSONObject())), null, null);

    @NonNull
    public static final NetResult NOT_LOGGED_IN = new NetResult(NetResultType.NOT_LOGGED_IN, null, null, null);

    @NonNull
    public static final NetResult INVALID_JSON = new NetResult(NetResultType.INVALID_JSON, null, null, null);

    @NonNull
    public static final NetResult NETWORK_UNAVAILABLE = new NetResult(NetResultType.NETWORK_UNAVAILABLE, null, null, null);

    @NonNull
    private final NetResultType mResultType;

    // SUCCESS :
    // JSON request    =>  JsonObjectOrArray
    // File request    =>  File

    @Nullable
    private final Object mContent;

    /**
     * Null when the request failed before any response, for example IO_ERROR or CANCELLED.
     */
    @Nullable
    private final Integer mHttpRspCode;

    @Nullable
    private final String mHttpRspMsg;


    public NetResult(@NonNull NetResultType resultType, @Nullable Object content, @Nullable Integer httpRspCode, @Nullable String httpRspMsg) {
        mResultType = resultType;
        mContent = content;
        mHttpRspCode = httpRspCode;
        mHttpRspMsg = httpRspMsg;
    }

    @NonNull
    public NetResultType getResultType() {
        return mResultType;
    }

    /**
     * @return true if the HTTP request succeeded and the returned content is not null.
     */
    public boolean success() {
        // A SUCCESS result with null content still returns false, for example a 200 DELETE, which
        // reads no body.
        return mResultType.success() && mContent != null;
    }

    @Nullable
    public Integer getHttpRspCode() {
        return mHttpRspCode;
    }

    public int getHttpRspCode(int def) {
        Integer rspCode = getHttpRspCode();
        // Example: for an IO_ERROR result getHttpRspCode(-1) returns -1.
        return rspCode != null ? rspCode : def;
    }

    @Nullable
    public String getHttpRspMsg() {
        return mHttpRspMsg;
    }

    /**
     * @return true if this is a HTTP 401 Unauthorized response.
     */
    public boolean isUnauthorized401() {
        // Needs INVALID_RSP_CODE as well as the code, so the NOT_LOGGED_IN constant, which has no
        // code, returns false.
        return mResultType == NetResultType.INVALID_RSP_CODE //
                && mHttpRspCode != null && mHttpRspCode == HttpURLConnection.HTTP_UNAUTHORIZED; // 401
    }

    @Nullable
    public JSONObject getJSONObject() {
        // A JsonObjectOrArray holding an array, or a File from a file request, ends up with null
        // here.
        if (mContent instanceof JsonObjectOrArray)
            return ((JsonObjectOrArray) mContent).getJSONObject();
        else if (mContent instanceof JsonObject)
            return ((JsonObject) mContent).getRaw();
        else if (mContent instanceof JSONObject)
            return (JSONObject) mContent;
        else
            return null;
    }

    @Nullable
    public JsonObject getJsonObject() {
        if (mContent instanceof JsonObjectOrArray)
            return ((JsonObjectOrArray) mContent).getJsonObject();
        else if (mContent instanceof JsonObject)
            return (JsonObject) mContent;
        else if (mContent instanceof JSONObject)
            return new JsonObject((JSONObject) mContent);
        else
            return null;
    }

    @Nullable
    public JSONArray getJSONArray() {
        if (mContent instanceof JsonObjectOrArray)
            return ((JsonObjectOrArray) mContent).getJSONArray();
        else if (mContent instanceof JsonArray)
            return ((JsonArray) mContent).getRaw();
        else if (mContent instanceof JSONArray)
            return (JSONArray) mContent;
        else
            return null;
    }

    @Nullable
    public JsonArray getJsonArray() {
        if (mContent instanceof JsonObjectOrArray)
            return ((JsonObjectOrArray) mContent).getJsonArray();
        else if (mContent instanceof JsonArray)
            return (JsonArray) mContent;
        else if (mContent instanceof JSONArray)
            return new JsonArray((JSONArray) mContent);
        else
            return null;
    }

    @Override
    public String toString() {
        // Missing code and message print as "null", for example "NetResult [IO_ERROR null null]".
        return "NetResult [" + mResultType + ' ' + mHttpRspCode + ' ' + mHttpRspMsg + ']';
    }

}
