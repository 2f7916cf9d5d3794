/*
 * Runs the thermometer screen end to end against the local weather server, which the app's HTTP
 * calls reach through the proxy system properties. setUp starts the server, sets the proxy, grants
 * fine location, places the device in Bern and builds the activity, waiting until a temperature is
 * shown. device moves the simulated location, so refresh and cancel rereads pick up the new place.
 * tearDown undoes each step so the next test starts with no server, no proxy and no activity.
 */
package com.elnoro.smarttools.weather_app;

import static com.elnoro.smarttools.weather.YahooWeatherHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.elnoro.smarttools.R;
import com.elnoro.smarttools.stubserver.WeatherServer;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** The thermometer; weatherlib reaches the weather server stand-in as its HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class WeatherMainActivityTest {
    private ActivityController<WeatherMainActivity> controller;
    private WeatherMainActivity activity;
    private HttpServer server;

    /** Where the device's location provider last put the phone. */
    private static void device(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Stamps the fix with the current time rather than leaving it at zero.
        location.setTime(System.currentTimeMillis());
        // Feeds the location through the shadow LocationManager, so the app reads it as its device
        // location.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private void start() throws InterruptedException {
        // setup() drives create, start and resume; the wait then covers the network round trip
        // that fills the temperature.
        controller = Robolectric.buildActivity(WeatherMainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> text(R.id.tempTxt).length() > 0);
    }

    @Before
    public void setUp() throws Exception {
        server = WeatherServer.start(WeatherServer.PORT);
        // Routes the app's plain HTTP requests to the local server on the same port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(WeatherServer.PORT));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device(46.95, 7.44);
        start();
    }

    @After
    public void tearDown() {
        // The activity is destroyed before the server stops and the proxy is cleared.
        controller.pause().stop().destroy();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheWeatherAtTheDevicesLocation() {
        // The city line is the city name followed by today's date in dd.MM.yyyy.
        assertEquals("Bern " + new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date()), text(R.id.cityTxt));
        assertEquals("37°F", text(R.id.tempTxt));
        assertEquals("Clouds", text(R.id.infoTxt));
        assertEquals("L 30°", text(R.id.tempLowTxt));
        assertEquals("H 41°", text(R.id.tempHighTxt));
        assertTrue(activity.findViewById(R.id.fahrenheitBtn).isSelected());

        // 37.4°F is 3°C: two dp a degree above the 100 dp of 0°C.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // dp convert to pixels as dp times xdpi / 160, so 106 dp here.
        assertEquals(Math.round(106 * activity.getResources().getDisplayMetrics().xdpi / 160),
                activity.findViewById(R.id.redPart).getLayoutParams().height);
    }

    @Test
    public void frostDrawsTheBarBelowZerosHeight() throws Exception {
        device(46.02, 7.75);
        // Refresh reads the device location again, now Zermatt.
        activity.findViewById(R.id.refreshBtn).performClick();
        waitFor(() -> text(R.id.cityTxt).startsWith("Zermatt"));
        // -4°C: two dp a degree below the 100 dp of 0°C.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // 92 dp converted the same way as in the Bern test.
        assertEquals(Math.round(92 * activity.getResources().getDisplayMetrics().xdpi / 160),
                activity.findViewById(R.id.redPart).getLayoutParams().height);
    }

    @Test
    public void celsiusSwitchConvertsAndIsRemembered() throws Exception {
        activity.findViewById(R.id.celsiusBtn).performClick();
        // The switch converts what is already shown, 37°F to 3°C and 41°F to 5°C.
        assertEquals("3°C", text(R.id.tempTxt));
        assertEquals("H 5°", text(R.id.tempHighTxt));

        controller.pause().stop().destroy();
        // Rebuilding the activity shows whether the unit choice was stored.
        start();
        assertTrue(activity.findViewById(R.id.celsiusBtn).isSelected());
        assertFalse(activity.findViewById(R.id.fahrenheitBtn).isSelected());
        assertEquals("asked in metric units", "3°C", text(R.id.tempTxt));
        // The low comes from a fresh request made in metric units.
        assertEquals("L -1°", text(R.id.tempLowTxt));
    }

    @Test
    public void citySearchThenCancelBackToTheDeviceThenRefreshRereadsIt() throws Exception {
        activity.findViewById(R.id.searchTxt).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutocompleteActivity.class.getName(), search.getComponent().getClassName());
        Address sydney = new Address(Locale.US);
        sydney.setFeatureName("Sydney");
        sydney.setLatitude(-33.87);
        sydney.setLongitude(151.21);
        // The search result comes back as an Address in the "place" extra, and its feature name
        // fills the search field.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("place", sydney));
        assertEquals("Sydney", text(R.id.searchTxt));
        waitFor(() -> text(R.id.cityTxt).startsWith("Sydney"));
        assertEquals("75°F", text(R.id.tempTxt));

        activity.findViewById(R.id.cancelBtn).performClick();
        // Cancel empties the search field and falls back to the device location.
        assertEquals("", text(R.id.searchTxt));
        waitFor(() -> text(R.id.cityTxt).startsWith("Bern"));

        device(47.37, 8.54);
        activity.findViewById(R.id.refreshBtn).performClick();
        waitFor(() -> text(R.id.cityTxt).startsWith("Zurich"));
        assertEquals("39°F", text(R.id.tempTxt));
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // 2.1 s is past the two-second window, so the next back only warns again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // A back within the window after a warning finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
