/*
 * Keeps static handles on the private "Thermometer" preferences store and reads or writes one
 * boolean unit flag in it. initSharedPrefs must run before either accessor, because both use the
 * static fields it sets.
 */
package com.elnoro.smarttools.weather_app;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefHelper {

    private static final String MY_PREFS_NAME = "Thermometer";

    private static SharedPreferences.Editor editor;
    private static SharedPreferences prefs;

    public static void initSharedPrefs(Context context) {
        editor = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isMetric() {
        // On first run nothing is stored yet, so this returns false, which callers treat as
        // Fahrenheit.
        return prefs.getBoolean("isMetric", false);
    }

    public static void setIsMetric(boolean isMetric) {
        editor.putBoolean("isMetric", isMetric);
        // commit writes the change synchronously before returning.
        editor.commit();
    }

}
