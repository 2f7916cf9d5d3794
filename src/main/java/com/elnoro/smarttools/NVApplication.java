/*
 * Sets up process-wide state when the app starts: it keeps the application context in a static
 * field for code that has no context of its own, and initialises the crash reporter, the image
 * loader and the ActiveAndroid database before any activity runs.
 */
package com.elnoro.smarttools;

import android.app.Application;
import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class NVApplication extends Application {

    // LocalBroadcastManager actions.
    public static final String SHOW_AD = "com.elnoro.smarttools.SHOW_AD";
    /**
     * Sent by the compass tool after each new location fix has been stored.
     */
    public static final String LOCATION_UPDATED = "com.elnoro.smarttools.LOCATION_UPDATED";

    public static FirebaseCrashlytics firebaseCrashlytics;

    private static Context context;

    public static Context getContext() {
        return context;
    }

    /**
     * The code hides two strings behind this call; it decodes nothing and hands its argument back
     * as given.
     */
    public static String bbb(String s) {
        return s;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        ActiveAndroid.initialize(this);
    }
}
