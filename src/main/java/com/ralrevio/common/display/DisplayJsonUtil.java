/*
 * Static helpers that move display settings between org.json objects and flat string-to-string
 * maps. jsonToMap and mapToJson convert in opposite directions, and optMap adds a fallback for a
 * key that is absent or not an object. parseButtonCfg passes the raw buttons value to
 * DisplayButtonCfg.fromJson and turns a null result into a JSONException.
 */
package com.ralrevio.common.display;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * INTERNAL USE.
 */
class DisplayJsonUtil {

    /**
     * A missing buttons key yields a new default DisplayButtonCfg rather than an error.
     */
    public static DisplayButtonCfg parseButtonCfg(JSONObject json) throws JSONException {
        if (json.has("buttons")) {
            final Object buttonsJson = json.get("buttons");
            
            final DisplayButtonCfg buttonCfg = DisplayButtonCfg.fromJson(buttonsJson);

            if (buttonCfg == null) {
                throw new JSONException("buttons FAILED");
            } else {
                return buttonCfg;
            }
        } else {
            return new DisplayButtonCfg();
        }
    }

    public static Map<String, String> jsonToMap(JSONObject json) {
        final Map<String, String> map = new HashMap<String, String>();

        final Iterator<?> iter = json.keys();
        
        while (iter.hasNext()) {
            final String key = (String) iter.next();
            // Values are flattened with optString, so a number such as 5 becomes "5"; the HashMap
            // keeps no key order.
            final String value = json.optString(key);

            map.put(key, value);
        }

        return map;
    }

    public static Map<String, String> optMap(JSONObject json, String key, Map<String, String> defaultValue) {
        final JSONObject obj = json.optJSONObject(key);

        if (obj != null) {
            return DisplayJsonUtil.jsonToMap(obj);
        }

        return defaultValue;
    }

    public static JSONObject mapToJson(Map<String, String> map) throws JSONException {
        final JSONObject json = new JSONObject();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }

        return json;
    }

}
