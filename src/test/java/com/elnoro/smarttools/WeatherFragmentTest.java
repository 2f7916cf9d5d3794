/*
 * Tests MainActivity's Weather page and the Compass page's pressure label against a local HTTP
 * weather server. The server is started on WeatherServer.PORT before the activity and stopped in
 * tearDown. setUp also restarts AppManager and the weather helper and grants fine location. Tests
 * report a fix through CompassFragmentTest.fix, then use waitFor to poll until labels are filled
 * from the server's answer. One test stops and restarts the server to show the failure panel and
 * the try-again path.
 */
package com.elnoro.smarttools;

import static com.elnoro.smarttools.CompassFragmentTest.fix;
import static com.elnoro.smarttools.weather.YahooWeatherHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elnoro.smarttools.stubserver.WeatherServer;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.weather.YahooWeatherHelperTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The compass tool's Weather page, and the Compass page's pressure on a phone without a barometer. */
@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * A test may replace this with a restarted server, so tearDown stops whichever one is current;
     * the null check covers a server that never started.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        CompassFragmentTest.restartAppManager();
        YahooWeatherHelperTest.restart();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Started before the activity is built, so the page's first request finds it listening.
        server = WeatherServer.start(WeatherServer.PORT);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        if (server != null) server.stop(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps the weather tab and idles so the fragment transaction completes. Calling it again after
     * a settings change redraws the page in the current units.
     */
    private void openWeatherPage() {
        activity.findViewById(R.id.btnWeather).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void weatherPageShowsTheServersWeatherForTheFixInMetricThenImperial() throws Exception {
        openWeatherPage();
        // Until a fix arrives, only the progress indicator shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        fix(46.95, 7.44, 540, 0, 0, 5);
        // waitFor polls until the city from the server's answer has been shown.
        waitFor(() -> text(R.id.txtCity).equals("Bern"));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertTrue(text(R.id.txtUpdatedDate), text(R.id.txtUpdatedDate).matches("Updated: \\w{3}, \\d+ \\w{3} \\d{4} \\d+:\\d\\d[ap]m Local Time"));
        assertEquals("Clouds", text(R.id.txtCondition));
        assertEquals("3°", text(R.id.txtTemp));
        assertEquals("C", text(R.id.txtTempType));
        assertEquals("L -1°", text(R.id.txtLow));
        assertEquals("H 5°", text(R.id.txtHigh));
        assertEquals("Wind: 11.1 km/h", text(R.id.txtSpeed));
        assertEquals("Dir.: W 250°", text(R.id.txtDir));
        assertEquals("Humidity: 81%", text(R.id.txtHumidity));
        assertEquals("Pressure: 1021.0 mb", text(R.id.txtPressure));
        assertEquals("Visibility: 10.0 km", text(R.id.txtVisibility));
        assertTrue(text(R.id.txtSunrise), text(R.id.txtSunrise).matches("Sunrise: \\d+:\\d\\d [AP]M"));
        assertTrue(text(R.id.txtSunset), text(R.id.txtSunset).matches("Sunset: \\d+:\\d\\d [AP]M"));

        // isMetric is changed directly on the singleton, not through the settings screen.
        AppManager.getInstance().isMetric = false;
        openWeatherPage();
        // The imperial values match the metric ones converted: 3°C is 37.4°F, shown as 37; 5°C is
        // 41°F; 11.1 km/h is 6.9 mph; 1021 mb is 30.150 in; 10 km is 6.2 miles.
        assertEquals("37°", text(R.id.txtTemp));
        assertEquals("F", text(R.id.txtTempType));
        assertEquals("H 41°", text(R.id.txtHigh));
        assertEquals("Wind: 6.9 mph", text(R.id.txtSpeed));
        assertEquals("Pressure: 30.150 in", text(R.id.txtPressure));
        assertEquals("Visibility: 6.2 mil", text(R.id.txtVisibility));
    }

    @Test
    public void clockTicksEverySecond() {
        openWeatherPage();
        TextView clock = activity.findViewById(R.id.txtDate);
        assertTrue(clock.getText().toString(), clock.getText().toString().matches("\\w{3}, \\d+ \\w{3} \\d{4} \\d+:\\d\\d [ap]m"));
        // Clearing the label shows that an update happens within one second of looper time.
        clock.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(clock.getText().length() > 0);
    }

    @Test
    public void afterAnAnswerAndAFailureTryAgainEndsInThePanelOrTheServersWeather() throws Exception {
        openWeatherPage();
        fix(46.95, 7.44, 540, 0, 0, 5);
        waitFor(() -> text(R.id.txtCity).equals("Bern"));
        // With the server down and ten minutes of looper time gone, the request started by the
        // next fix fails.
        server.stop(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        fix(46.95, 7.44, 540, 0, 0, 5);
        View panel = activity.findViewById(R.id.layNoInet);
        View weather = activity.findViewById(R.id.scrollView);
        // On failure the weather view is hidden and the panel is shown.
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, weather.getVisibility());

        // Retrying at once, with the server still down, leaves the panel up and no progress
        // indicator.
        activity.findViewById(R.id.btnTryAgain).performClick();
        assertEquals("within 5 s the failure is handed on again", View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // After a restart and a 5 s idle, a retry hides the panel and shows progress until the
        // weather view returns.
        server = WeatherServer.start(WeatherServer.PORT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.findViewById(R.id.btnTryAgain).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        waitFor(() -> weather.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void compassPressureComesFromTheWeatherServerWithoutABarometer() throws Exception {
        // No barometer is registered here, so the compass pressure label takes the server's 1021.0
        // value.
        fix(46.95, 7.44, 540, 0, 0, 5);
        waitFor(() -> text(R.id.txtBarPres).contains("mbar"));
        assertEquals("1021.0 mbar", text(R.id.txtBarPres));
    }
}
