package com.elnoro.smarttools.utils;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A route as JSON: an array of [latitude, longitude] pairs; a list of objects, such as pins, as a
 * JSON array of them. A null route or array stands for an empty one.
 */
public class JsonUtils {

    public static JSONArray toJsonArray(List<LatLng> points) {
        JSONArray array = new JSONArray();
        if (points != null) {
            for (LatLng point : points) {
                array.put(new JSONArray().put((Object) point.latitude).put((Object) point.longitude));
            }
        }
        return array;
    }

    public static List<LatLng> toLatLngList(JSONArray array) throws JSONException {
        List<LatLng> points = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONArray pair = array.getJSONArray(i);
            points.add(new LatLng(pair.getDouble(0), pair.getDouble(1)));
        }
        return points;
    }

    public static ArrayList<JSONObject> toList(JSONArray array) throws JSONException {
        ArrayList<JSONObject> objects = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }
}
