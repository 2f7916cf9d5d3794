package com.elnoro.smarttools.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads JSON without checked exceptions. A null input, a missing key or a value of another type
 * gives null, "" or 0, so calls can be chained.
 */
public class JsonParser {

    public static JSONObject createObject(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONArray getArray(JSONObject object, String key) {
        return object == null ? null : object.optJSONArray(key);
    }

    public static JSONObject getObject(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }

    public static String getString(JSONObject object, String key) {
        return object == null ? "" : object.optString(key);
    }

    public static double getDouble(JSONObject object, String key) {
        return object == null ? 0 : object.optDouble(key, 0);
    }
}
