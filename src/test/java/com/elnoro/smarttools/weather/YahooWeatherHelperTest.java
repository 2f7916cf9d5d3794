/*
 * Tests YahooWeatherHelper's parsing, its rules on when to fetch again, and its failure handling
 * against the local weather server. setUp resets the singleton and registers one listener that
 * appends each result to results: a WeatherInfo on success, the serverFailed flag on failure.
 * Tests then call updateWeather and wait with waitFor or answered, and advance the main looper's
 * clock to cross the helper's time limits. waitFor and place are shared with the other weather
 * tests.
 */
package com.elnoro.smarttools.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.elnoro.smarttools.stubserver.WeatherServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class YahooWeatherHelperTest {
    private HttpServer server;
    private YahooWeatherHelper helper;
    private final List<Object> results = new ArrayList<>();

    /** A new process: the helper forgets its listeners, last answer and request times. */
    public static void restart() throws Exception {
        Field instance = YahooWeatherHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds; the requests answer on another thread. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give about 5 s of real time before giving up; the condition is not
        // asserted here.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Location place(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Before
    public void setUp() throws Exception {
        restart();
        helper = YahooWeatherHelper.getInstance();
        helper.addWeatherListener(new WeatherCallBack() {
            @Override
            public void weatherUpdated(WeatherInfo weatherInfo) {
                // Callbacks must be delivered on the main thread even though the request completes
                // elsewhere.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                results.add(weatherInfo);
            }

            @Override
            public void updateFailed(WeatherInfo weatherInfo, boolean serverFailed) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                // A failure never carries weather data, only the flag.
                assertNull(weatherInfo);
                results.add(serverFailed);
            }
        });
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** Waits a while and says whether another answer came. */
    private boolean answered(int before) throws InterruptedException {
        // About 300 ms of real time with the looper idled, long enough for a request that was sent
        // to come back.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.size() > before;
    }

    @Test
    public void parseReadsTheServersFieldsAndRejectsAnIncompleteAnswer() throws Exception {
        WeatherInfo info = YahooWeatherHelper.parse("{\"locationCity\":\"Sion\",\"updatedDate\":1700000000,"
                + "\"conditionText\":\"Clear\",\"conditionTemp\":\"41\",\"forecastLow\":\"28\",\"forecastHigh\":45,"
                + "\"windSpeed\":\"3.4\",\"windDirection\":\"60\",\"atmosphereHumidity\":\"65\",\"atmospherePressure\":\"1024.0\","
                + "\"atmosphereVisibility\":\"16093\",\"astronomySunrise\":1699944000,\"astronomySunset\":1699978000}");
        assertEquals("Sion", info.locationCity);
        // updatedDate arrives in seconds and is kept as a Date in milliseconds.
        assertEquals(1700000000000L, info.updatedDate.getTime());
        // A numeric forecastHigh is read back as the string "45".
        assertEquals("45", info.forecastHigh);
        assertEquals("16093", info.atmosphereVisibility);
        // astronomySunset stays in seconds as a long, unlike updatedDate.
        assertEquals(1699978000L, info.astronomySunset);
        try {
            YahooWeatherHelper.parse("{\"locationCity\":\"Sion\"}");
            throw new AssertionError("an answer without the weather was taken");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void fetchesAgainOnlyAfterTenMinutesOrFiveKilometres() throws Exception {
        server = WeatherServer.start(WeatherServer.PORT);
        helper.updateWeather(place(46.95, 7.44));
        waitFor(() -> results.size() == 1);
        assertEquals("Bern", ((WeatherInfo) results.get(0)).locationCity);

        helper.updateWeather(place(46.96, 7.45));
        // 46.95,7.44 to 46.96,7.45 is roughly 1 km, under the distance that triggers a new
        // request.
        assertTrue("a fix 1 km away asks nothing", !answered(1));
        helper.updateWeather(null);
        // The very same WeatherInfo object is passed on, not a re-parsed copy.
        assertSame("null hands the last answer on again", results.get(0), results.get(1));

        // Zurich lies far beyond the distance limit, so this call fetches.
        helper.updateWeather(place(47.37, 8.54));
        waitFor(() -> results.size() == 3);
        assertEquals("Zurich", ((WeatherInfo) results.get(2)).locationCity);

        // Advancing the looper clock ten minutes makes the same place due again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        helper.updateWeather(place(47.37, 8.54));
        waitFor(() -> results.size() == 4);
        assertTrue(results.get(3) != results.get(2));
    }

    @Test
    public void failureIsHandedOnUntilARetryAfterFiveSecondsSucceeds() throws Exception {
        helper.updateWeather(place(46.95, 7.44));
        waitFor(() -> results.size() == 1);
        // No server is running, so the first call fails with serverFailed true.
        assertEquals(true, results.get(0));

        helper.updateWeather(place(46.95, 7.44));
        // The repeated failure is delivered synchronously, since the list already holds both
        // entries without waiting.
        assertEquals("a call right after a failure asks nothing and hands the failure on", Arrays.asList(true, true), results);
        helper.updateWeather(null);
        assertEquals("null hands the failure on again", 3, results.size());
        server = WeatherServer.start(WeatherServer.PORT);
        // Five seconds on the looper clock make a retry due after the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        helper.updateWeather(place(46.95, 7.44));
        waitFor(() -> results.size() == 4);
        assertEquals("Bern", ((WeatherInfo) results.get(3)).locationCity);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        helper.updateWeather(place(46.95, 7.44));
        assertTrue("a success clears the failure: nothing more for ten minutes", !answered(4));
    }
}
