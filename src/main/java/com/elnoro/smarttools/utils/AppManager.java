/*
 * Holds app-wide settings in one lazily made instance: the constructor reads them from the private
 * preferences file "AppManager", and save() writes the public fields back, so a changed field
 * lasts past a restart only after save(). Beside the settings it carries runtime state that other
 * code fills in (the current fix, the magnetic field and the screen size) and two independent trip
 * clocks, each of which treats a start time of 0 as stopped.
 */
package com.elnoro.smarttools.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.elnoro.smarttools.NVApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The settings every tool shares, loaded on first use and stored by save(), the state of the
 * running app, and the two trip clocks: ler's and the speedometer's (sm*).
 */
public class AppManager {
    /**
     * Created on the first getInstance() call; the constructor needs NVApplication's context, so
     * that context must be available by then.
     */
    private static AppManager instance;

    /**
     * Defaults when nothing has been saved yet: metric and Celsius on, true north and bike off,
     * watermark included.
     */
    public boolean isMetric, isTrueNorth, isBike, isCelsius, includeWatermark;
    // cordType is the other tools' format (0 DMS, 1 DMM, 2 degrees); stampCordType the GPS stamp's 0-6.
    public int themeType, cordType, stampCordType, dateFormatType, timeFormatType;
    public boolean isTimeVisible, isGmtTimeVisible, isCoordinatesVisible, isAddressVisible, isDateVisible;

    /**
     * Set by other code, and null until there is a fix; YahooWeatherHelper falls back to it when
     * asked to update with no location.
     */
    public Location currentLocation;
    public GeomagneticField geomagneticField;
    /**
     * Stay 0 until initScreenWidthAndHeight() runs.
     */
    public int screenWidth, screenHeight;

    // Start times in milliseconds, 0 while no trip runs.
    private long startTime, smStartTime;
    /**
     * Subtracted from the elapsed time; the speedometer's value is summed by smAddPausedTime().
     */
    private long pausedTime, smPausedTime;
    /**
     * Kept so showAToast() can cancel the toast that is still on screen.
     */
    private Toast toast;

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    private AppManager() {
        SharedPreferences p = prefs();
        isMetric = p.getBoolean("isMetric", true);
        isTrueNorth = p.getBoolean("isTrueNorth", false);
        isBike = p.getBoolean("isBike", false);
        isCelsius = p.getBoolean("isCelsius", true);
        includeWatermark = p.getBoolean("includeWatermark", true);
        themeType = p.getInt("themeType", 0);
        cordType = p.getInt("cordType", 0);
        stampCordType = p.getInt("stampCordType", 0);
        dateFormatType = p.getInt("dateFormatType", 0);
        timeFormatType = p.getInt("timeFormatType", 0);
        isTimeVisible = p.getBoolean("isTimeVisible", true);
        isGmtTimeVisible = p.getBoolean("isGmtTimeVisible", true);
        isCoordinatesVisible = p.getBoolean("isCoordinatesVisible", true);
        isAddressVisible = p.getBoolean("isAddressVisible", true);
        isDateVisible = p.getBoolean("isDateVisible", true);
    }

    private static SharedPreferences prefs() {
        return NVApplication.getContext().getSharedPreferences("AppManager", Context.MODE_PRIVATE);
    }

    /**
     * apply() writes in the background and returns at once; a field that is changed but not saved
     * keeps its value only until the process ends.
     */
    public void save() {
        prefs().edit()
                .putBoolean("isMetric", isMetric)
                .putBoolean("isTrueNorth", isTrueNorth)
                .putBoolean("isBike", isBike)
                .putBoolean("isCelsius", isCelsius)
                .putBoolean("includeWatermark", includeWatermark)
                .putInt("themeType", themeType)
                .putInt("cordType", cordType)
                .putInt("stampCordType", stampCordType)
                .putInt("dateFormatType", dateFormatType)
                .putInt("timeFormatType", timeFormatType)
                .putBoolean("isTimeVisible", isTimeVisible)
                .putBoolean("isGmtTimeVisible", isGmtTimeVisible)
                .putBoolean("isCoordinatesVisible", isCoordinatesVisible)
                .putBoolean("isAddressVisible", isAddressVisible)
                .putBoolean("isDateVisible", isDateVisible)
                .apply();
    }

    public float pxFromDp(float dp) {
        // Multiplies by the display density: 10 dp on a density of 2.0 gives 20 px.
        return dp * NVApplication.getContext().getResources().getDisplayMetrics().density;
    }

    public float spToPx(float sp) {
        // Unlike pxFromDp, applyDimension with SP units also follows the user's font-size setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                NVApplication.getContext().getResources().getDisplayMetrics());
    }

    /**
     * A new toast replaces the one still showing.
     */
    public void showAToast(String message) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(NVApplication.getContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void initScreenWidthAndHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills in the default display's width and height in pixels for the activity's current
        // orientation, so the values swap when the screen is rotated.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    // ler's trip clock: the time since startDate(), less the paused time.

    public void startDate() {
        startTime = System.currentTimeMillis();
    }

    public void releaseDate() {
        startTime = 0;
    }

    public void resetPausedTime() {
        pausedTime = 0;
    }

    public long elapsedTimeInMilliSeconds() {
        // Returns 0 while stopped; releaseDate() stops the clock but leaves pausedTime in place,
        // and only resetPausedTime() clears it.
        return startTime == 0 ? 0 : System.currentTimeMillis() - startTime - pausedTime;
    }

    public String elapsedTime() {
        return formatElapsed(elapsedTimeInMilliSeconds());
    }

    public float elapsedTimeHours() {
        return getHours(elapsedTimeInMilliSeconds());
    }

    public String currentDate() {
        // With no trip running, this formats the current time instead.
        return formatDate(startTime);
    }

    public float getHours(long elapsedMilliSeconds) {
        // Example: 5,400,000 ms gives 1.5 hours.
        return elapsedMilliSeconds / 3600000f;
    }

    // The speedometer's trip clock: smElapsedTimeInMilliSeconds() counts from smStartDate(), pauses
    // included; the shown time and the hours leave the paused time out.

    public void smStartDate() {
        smStartTime = System.currentTimeMillis();
    }

    public void smReleaseDate() {
        smStartTime = 0;
    }

    public void smResetPausedTime() {
        smPausedTime = 0;
    }

    public void smAddPausedTime(long milliSeconds) {
        smPausedTime += milliSeconds;
    }

    public long getSmPausedTime() {
        return smPausedTime;
    }

    public long smElapsedTimeInMilliSeconds() {
        // Includes the paused time; callers that want the moving time subtract getSmPausedTime(),
        // as smElapsedTime() does.
        return smStartTime == 0 ? 0 : System.currentTimeMillis() - smStartTime;
    }

    public String smElapsedTime() {
        // Example: a trip started 90 s ago with 30 s paused gives 60,000 ms, shown as "00:01:00".
        return formatElapsed(smElapsedTimeInMilliSeconds() - smPausedTime);
    }

    public float smElapsedTimeHours() {
        return smGetHours(smElapsedTimeInMilliSeconds(), smPausedTime);
    }

    public float smGetHours(long elapsedMilliSeconds, long pausedMilliSeconds) {
        return getHours(elapsedMilliSeconds - pausedMilliSeconds);
    }

    public String smCurrentDate() {
        return formatDate(smStartTime);
    }

    public String smTime24() {
        // Empty while stopped; Locale.US keeps the digits Western and, in smTimeAMP, keeps the
        // AM/PM marker in English.
        return smStartTime == 0 ? "" : new SimpleDateFormat("HH:mm", Locale.US).format(new Date(smStartTime));
    }

    public String smTimeAMP() {
        return smStartTime == 0 ? "" : new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(smStartTime));
    }

    private static String formatElapsed(long milliSeconds) {
        // Negative input, such as more paused time than elapsed time, shows as zero; hours do not
        // wrap, so 3,725,000 ms is "01:02:05" and 100 hours is "100:00:00".
        long seconds = Math.max(0, milliSeconds) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String formatDate(long time) {
        // A time of 0 means no trip, so the current time is shown.
        return new SimpleDateFormat("MM.dd.yyyy HH:mm", Locale.US).format(new Date(time == 0 ? System.currentTimeMillis() : time));
    }
}
