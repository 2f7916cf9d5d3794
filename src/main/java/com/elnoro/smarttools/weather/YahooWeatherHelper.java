/*
 * Each fetch runs on its own thread, and its result is posted back to the main looper, where the
 * cached answer and the flags are updated and the listeners are told. updateWeather() uses the
 * last fetched location, the time of the last request and whether that request failed to decide
 * whether to fetch, to send the old result again, or to do nothing. get() downloads the body and
 * parse() turns it into a WeatherInfo; an exception from either counts as a failure.
 */
package com.elnoro.smarttools.weather;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.AppManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fetches the weather for a place from the weather server named by the setting
 * R.string.weather_server, keeps the last answer and hands it to every listener on the main thread.
 * Callers ask on every fix, so a place is fetched again only after REFRESH_INTERVAL, or when the fix
 * has moved REFRESH_DISTANCE; after a failure, after RETRY_INTERVAL, and a call dropped meanwhile
 * hands the failure on again.
 */
public class YahooWeatherHelper {
    private static final String TAG = "YahooWeatherHelper";
    /**
     * Ten minutes in milliseconds, the wait before a place that answered is fetched again.
     */
    private static final long REFRESH_INTERVAL = 10 * 60 * 1000;
    /**
     * Five seconds, the wait after a failure.
     */
    private static final long RETRY_INTERVAL = 5 * 1000;
    /**
     * In metres, as Location.distanceTo() returns; a fix this far from the last fetched one skips
     * the wait.
     */
    private static final float REFRESH_DISTANCE = 5000;

    private static YahooWeatherHelper instance;

    /**
     * Holds each listener once; adding and removing go by equals().
     */
    private final List<WeatherCallBack> listeners = new ArrayList<>();
    /**
     * Posts results to the main thread so that listeners can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WeatherInfo lastInfo;
    private Location lastLocation;
    private long lastRequestTime;
    /**
     * True from the start of a fetch until its result is posted back, so only one request runs at
     * a time.
     */
    private boolean loading = false;
    /**
     * Stays true until a fetch succeeds; lastInfo is not cleared on failure, so a null update
     * still hands on the older answer.
     */
    private boolean lastFailed = false;

    public static synchronized YahooWeatherHelper getInstance() {
        if (instance == null) {
            instance = new YahooWeatherHelper();
        }
        return instance;
    }

    public void addWeatherListener(WeatherCallBack listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeWeatherListener(WeatherCallBack listener) {
        listeners.remove(listener);
    }

    /**
     * A location fetches the weather there; null hands the last answer (or failure) on again
     * (after a unit change, or to a page that has just opened), or, before any, fetches for the
     * current location.
     */
    public void updateWeather(Location location) {
        if (location == null) {
            if (lastInfo != null) {
                notifyListeners(lastInfo);
                return;
            }
            if (lastFailed) {
                notifyFailed();
                return;
            }
            location = AppManager.getInstance().currentLocation;
            if (location == null) {
                return;
            }
        }
        // elapsedRealtime() is not moved by changes to the wall clock, so the intervals hold.
        long now = SystemClock.elapsedRealtime();
        // Skips while a fetch runs, or when the fix is under 5 km from the last one and the
        // interval has not passed: 10 minutes after a success, 5 seconds after a failure or before
        // any answer. Example: after a failure, a fix 100 m away 2 s later is skipped and the
        // failure is sent again; one 6 s later fetches.
        if (loading || (lastLocation != null && location.distanceTo(lastLocation) < REFRESH_DISTANCE
                && now - lastRequestTime < (lastInfo != null && !lastFailed ? REFRESH_INTERVAL : RETRY_INTERVAL))) {
            // During a fetch nothing is sent, because the fetch's own result will notify everyone.
            if (!loading && lastFailed) {
                notifyFailed();
            }
            return;
        }
        // Set before the thread starts, so a call that arrives meanwhile sees the fetch running.
        loading = true;
        lastLocation = location;
        lastRequestTime = now;
        // Locale.US keeps a dot as the decimal sign; %f rounds to six decimals.
        String url = String.format(Locale.US, "%s/weather?lat=%f&lon=%f",
                NVApplication.getContext().getString(R.string.weather_server), location.getLatitude(), location.getLongitude());
        // Android forbids network access on the main thread, so the download and parsing run here.
        new Thread(() -> {
            WeatherInfo info = null;
            try {
                info = parse(get(url));
            } catch (Exception e) {
                Log.w(TAG, "weather request failed: " + e);
            }
            // A final copy that the posted lambda can capture.
            WeatherInfo result = info;
            handler.post(() -> {
                loading = false;
                if (result != null) {
                    lastInfo = result;
                    lastFailed = false;
                    notifyListeners(result);
                } else {
                    lastFailed = true;
                    notifyFailed();
                }
            });
        }).start();
    }

    private void notifyListeners(WeatherInfo info) {
        // Iterates over a copy so a listener can remove itself inside its callback.
        for (WeatherCallBack listener : new ArrayList<>(listeners)) {
            listener.weatherUpdated(info);
        }
    }

    private void notifyFailed() {
        for (WeatherCallBack listener : new ArrayList<>(listeners)) {
            // A failure carries no info.
            listener.updateFailed(null, true);
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds each to connect and to read; a timeout throws and counts as a failure.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // getInputStream() throws for an HTTP error status, so such answers also count as
        // failures.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    static WeatherInfo parse(String body) throws Exception {
        // Any missing key or value of the wrong type throws a JSONException, which the caller
        // treats as a failure.
        JSONObject json = new JSONObject(body);
        WeatherInfo info = new WeatherInfo();
        info.locationCity = json.getString("locationCity");
        // The server sends seconds, and Date takes milliseconds.
        info.updatedDate = new Date(json.getLong("updatedDate") * 1000L);
        info.conditionText = json.getString("conditionText");
        info.conditionTemp = json.getString("conditionTemp");
        info.forecastLow = json.getString("forecastLow");
        info.forecastHigh = json.getString("forecastHigh");
        info.windSpeed = json.getString("windSpeed");
        info.windDirection = json.getString("windDirection");
        info.atmosphereHumidity = json.getString("atmosphereHumidity");
        info.atmospherePressure = json.getString("atmospherePressure");
        info.atmosphereVisibility = json.getString("atmosphereVisibility");
        // Sunrise and sunset stay in epoch seconds.
        info.astronomySunrise = json.getLong("astronomySunrise");
        info.astronomySunset = json.getLong("astronomySunset");
        return info;
    }
}
