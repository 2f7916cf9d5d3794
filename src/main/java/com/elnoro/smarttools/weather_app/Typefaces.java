/*
 * Loads fonts from the assets "fonts/" folder and caches each one under the path it was asked for.
 * After the first successful call, later calls with the same path return the stored Typeface
 * instead of reading the asset again.
 */
package com.elnoro.smarttools.weather_app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 *
 * Class Typeface helper
 *
 */
public class Typefaces {
    private static final String TAG = "Info";

    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context c, String assetPath) {
        // The check and the load run under one lock on the cache, so two threads asking for the
        // same new path do not both create it.
        synchronized (cache) {
            // A null or empty path returns null at once and logs nothing.
            if (assetPath == null || assetPath.length() == 0)
                return null;

            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(),
                            "fonts/" + assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath
                            + "' because " + e.getMessage());
                    // A failed load is not cached, so a later call with the same path tries the
                    // asset again.
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
