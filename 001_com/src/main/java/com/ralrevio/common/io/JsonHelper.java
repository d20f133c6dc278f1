/*
 * Turns stream text into a JSONObject and reads nested values from parsed JSON by a
 * colon-separated path. Stream text comes from StreamHelper.fromStream, and parse or lookup
 * failures give null instead of throwing.
 */
package com.ralrevio.common.io;

import com.ralrevio.common.log.Logger;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    private final static Logger log = new Logger("JsonHelper");

    /**
     * close is passed on to StreamHelper, and bLog writes the raw text between two marker lines
     * before parsing.
     */
    public static JSONObject fromStream(InputStream stream, boolean close, boolean bLog) {
        final String str = StreamHelper.fromStream(stream, close);
        if (bLog) {
            log.i("======== fromStream ========");
            log.i(str);
            log.i("======== fromStream ========");
        }

        JSONObject json = null;
        try {
            json = new JSONObject(str);
        } catch (JSONException e) {
            log.e("fromStream JSONException", e.getMessage());
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject newJSONObject(String str) {
        try {
            JSONObject json = new JSONObject(str);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @param query a : delimited array string - i.e. Response:Feeds:0:Post:Votes
     * @return The indicated object or NULL on error
     */
    public static Object query(JSONObject json, String query) {
        // Each segment is used as a key while the current value is a JSONObject, and parsed with
        // Integer.parseInt as an index while it is a JSONArray. For "Response:Feeds:0" that means
        // key Response, then key Feeds, then element 0. A missing key, bad index or non-numeric
        // segment throws and lands in the catch, which returns null.
        try {
            final String[] split = query.split(":");

            Object tmp = json;

            for (String current : split) {
                if (tmp instanceof JSONObject) {
                    JSONObject j = (JSONObject) tmp;
                    tmp = j.get(current);
                } else if (tmp instanceof JSONArray) {
                    JSONArray array = (JSONArray) tmp;
                    int i = Integer.parseInt(current);
                    tmp = array.get(i);
                }
            }

            // An empty string result is reported as null, the same as a missing value.
            if ((tmp != null) && (tmp instanceof String) && tmp.toString().isEmpty()) {
                tmp = null;
            }

            return tmp;

        } catch (Exception e) {
            log.e("query", query, "FAILED");
            e.printStackTrace();
            return null;
        }
    }
}
