/*
 * Static helpers that read and write single typed values in one private SharedPreferences file
 * named by PREFS_NAME, so a value written here is read back by the getter of the same type and
 * key. Each call looks the file up again through the given Context, and writers save with apply(),
 * so changes are visible in memory at once and reach disk in the background.
 */
package com.elnoro.smarttools.gps_stamp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility class for accessing preferences through static helpers
 */
public class UserDefaults {

    /**
     * Every method opens this same file; changing the name leaves earlier saved values unreachable
     * through these helpers.
     */
    private static final String PREFS_NAME = "Binoculars";

    private UserDefaults() {
        // all static methods
    }


    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // apply() returns without waiting for the disk write, yet a getter called right after
        // already sees the new value.
        editor.apply();
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // A null value puts nothing, so the key keeps whatever it held before; use removeKey to
        // clear it.
        if (value != null) {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putFloat(Context context, String key, float value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        editor.apply();
    }


    /**
     * delete key from shared preferences
     *
     * @param context Context
     * @param key     Key
     */
    public static void removeKey(Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Removing a key that was never stored does nothing.
        editor.remove(key);
        editor.apply();
    }

    //-------------------------------------------------------------------------
    // GETTERS
    //-------------------------------------------------------------------------


    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // Each getter returns its last argument when the key has not been stored; a key stored
        // under another type makes the platform throw ClassCastException.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    /**
     * The third argument is the default returned for a missing key, not a value to write.
     */
    public static int getInt(Context context, String key, int value) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, value);
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static long getLong(Context context, String key, long value) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(key, value);
    }

    public static float getFloat(Context context, String key, float value) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getFloat(key, value);
    }

}
