/*
 * Reads and writes the GPS test tool's seven coordinate toggles in a private preferences file
 * named "GpsTest", and gives the unit text from the app-wide metric flag. Every numbered getter
 * and setter goes through one key pattern, so toggle n is stored under "coordRadioBtn" followed by
 * n, for example "coordRadioBtn3".
 */
package com.elnoro.smarttools.gps_test.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.AppManager;

/**
 * The GPS test tool's settings: the seven coordinate format toggles, kept in its own preferences,
 * and the unit, which is the app's metric or imperial setting.
 */
public class ConfigSettings {
    private final Context context;
    private final SharedPreferences prefs;

    public ConfigSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("GpsTest", Context.MODE_PRIVATE);
    }

    private boolean getCoordRadioBtn(int number) {
        // A toggle that was never written reads as true, so on a first run all seven are on.
        return prefs.getBoolean("coordRadioBtn" + number, true);
    }

    private void setCoordRadioBtn(int number, boolean value) {
        // apply() changes the in-memory preferences at once and writes to disk in the background,
        // so a get right after it already sees the new value.
        prefs.edit().putBoolean("coordRadioBtn" + number, value).apply();
    }

    public boolean getCoordRadioBtnOne() { return getCoordRadioBtn(1); }
    public boolean getCoordRadioBtnTwo() { return getCoordRadioBtn(2); }
    public boolean getCoordRadioBtnThree() { return getCoordRadioBtn(3); }
    public boolean getCoordRadioBtnFour() { return getCoordRadioBtn(4); }
    public boolean getCoordRadioBtnFive() { return getCoordRadioBtn(5); }
    public boolean getCoordRadioBtnSix() { return getCoordRadioBtn(6); }
    public boolean getCoordRadioBtnSeven() { return getCoordRadioBtn(7); }

    public void setCoordRadioBtnOne(boolean value) { setCoordRadioBtn(1, value); }
    public void setCoordRadioBtnTwo(boolean value) { setCoordRadioBtn(2, value); }
    public void setCoordRadioBtnThree(boolean value) { setCoordRadioBtn(3, value); }
    public void setCoordRadioBtnFour(boolean value) { setCoordRadioBtn(4, value); }
    public void setCoordRadioBtnFive(boolean value) { setCoordRadioBtn(5, value); }
    public void setCoordRadioBtnSix(boolean value) { setCoordRadioBtn(6, value); }
    public void setCoordRadioBtnSeven(boolean value) { setCoordRadioBtn(7, value); }

    public String getUnit() {
        // The unit is not stored here: the flag is read from AppManager on each call, so a change
        // made elsewhere shows without reloading.
        return context.getString(AppManager.getInstance().isMetric ? R.string.metric : R.string.imperial);
    }
}
