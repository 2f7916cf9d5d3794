/*
 * Robolectric tests of the GPS test screen: its satellite plot, map, coordinate, GPS info and
 * pressure pages, fed by simulated location fixes, GNSS status and compass sensors. setUp clears
 * the AppManager and weather helper state, registers Picasso's provider and grants fine location.
 * A local weather stub server is started only in tests that need a pressure reply, and tearDown
 * stops it together with the activity. The last two tests check that location updates end with the
 * screen, and that a failed pressure request is sent again on a later fix.
 */
package com.elnoro.smarttools.gps_test;

import static com.elnoro.smarttools.CompassFragmentTest.fix;
import static com.elnoro.smarttools.weather.YahooWeatherHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elnoro.smarttools.CompassFragmentTest;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.stubserver.WeatherServer;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.weather.YahooWeatherHelperTest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.squareup.picasso.PicassoProvider;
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

import java.lang.reflect.Field;
import java.time.Duration;

/** The GPS test tool, started from its launcher entry with location allowed. */
@RunWith(RobolectricTestRunner.class)
public class GpsTestMainActivityTest {
    private ActivityController<GpsTestMainActivity> controller;
    private GpsTestMainActivity activity;
    /**
     * Null unless a test starts the stub server; tearDown stops it only when it is set.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        CompassFragmentTest.restartAppManager();
        YahooWeatherHelperTest.restart();
        // Registers Picasso's content provider, from which Picasso gets its context before the
        // activity loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void start() {
        controller = Robolectric.buildActivity(GpsTestMainActivity.class).setup();
        activity = controller.get();
        // Idle runs work posted while the activity starts, so views are filled in before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // stop(0) closes the server at once, without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String clipboard() {
        // Reads the first item of the primary clip as text; it fails if nothing has been copied.
        return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }


    @Test
    public void gnssStatusPutsHeardSatellitesOfEnabledConstellationsOnThePlot() {
        start();
        // With Galileo disabled, satellite 11 must stay off the plot even though it is heard and
        // used.
        activity.galileoEnabled = false;
        // Type, number, C/N0, elevation, azimuth, ephemeris, almanac, used in the fix, carrier, baseband.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 45, 60, 150, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 7, 8, 20, 210, true, true, false, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 0, 30, 40, true, true, false, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 25, 50, 300, true, true, true, false, 0, false, 0).build();
        // Sends the status through the shadowed LocationManager to the listener the activity
        // registered.
        shadowOf(activity.getSystemService(LocationManager.class)).sendGnssStatus(status);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup plot = activity.findViewById(R.id.mapInsertSatelsLyt);
        // Two satellites remain: GPS 5 and GLONASS 7; GPS 9 has C/N0 0 and is left out as not
        // heard, and Galileo 11 is filtered.
        assertEquals(2, plot.getChildCount());
        TextView gps = plot.getChildAt(0).findViewById(R.id.satelLiteCompassViewNumber);
        assertEquals("5", gps.getText().toString());
        assertEquals("GPS", ((TextView) plot.getChildAt(0).findViewById(R.id.satelLiteCompassViewName)).getText().toString());
        // GPS 5, used in the fix, has black text; GLONASS 7, not used, has white text.
        assertEquals(Color.BLACK, gps.getCurrentTextColor());
        TextView glonass = plot.getChildAt(1).findViewById(R.id.satelLiteCompassViewNumber);
        assertEquals("7", glonass.getText().toString());
        assertEquals("GLO", ((TextView) plot.getChildAt(1).findViewById(R.id.satelLiteCompassViewName)).getText().toString());
        assertEquals(Color.WHITE, glonass.getCurrentTextColor());
    }

    @Test
    public void plotTurnsAgainstTheHeading() throws Exception {
        CompassFragmentTest.addCompassSensors();
        start();
        CompassFragmentTest.faceEast(30);
        // mToDegrees is private in RotateAnimation, so reflection reads the target angle of the
        // plot's running animation.
        Field toDegrees = RotateAnimation.class.getDeclaredField("mToDegrees");
        toDegrees.setAccessible(true);
        // Facing east (heading 90) turns the plot to -90, within half a degree.
        assertEquals(-90, (float) toDegrees.get(activity.findViewById(R.id.mapCompassLyt).getAnimation()), 0.5);
    }

    @Test
    public void mapCentresOnTheFixAndBackLeaves() {
        start();
        // A one-element array lets the lambda hand the map back to the test.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapFragment)).getMapAsync(m -> map[0] = m);
        fix(46.95, 7.44, 540, 0, 0, 5);
        assertEquals(46.95, map[0].getCameraPosition().target.latitude, 1e-9);
        // The map centres on the fix at zoom level 16.
        assertEquals(16, map[0].getCameraPosition().zoom, 0);

        activity.findViewById(R.id.mapIcon).performClick();
        // The map icon leaves the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void coordinatesPageShowsTheFixInSevenFormatsAndCopiesAndSharesThem() {
        start();
        fix(46.95, 7.44, 540, 0, 0, 5);
        assertEquals("COORDINATES", text(R.id.mapTitle));
        // Line one is decimal degrees; line three pads longitude to three degree digits, giving
        // 00726.4000E, because 0.44° × 60 = 26.4'.
        assertEquals("46.950000°    7.440000°", text(R.id.coordinatesOne));
        assertEquals("46.950000N    7.440000E", text(R.id.coordinatesTwo));
        assertEquals("4657.0000N    00726.4000E", text(R.id.coordinatesThree));
        // 0.95° × 60 = 57', and 0.44° = 26.4' = 26' plus 0.4 × 60 = 24".
        assertEquals("46°57'0.000\"N    7°26'24.000\"E", text(R.id.coordinatesFour));
        assertEquals("465700.000N    0072624.000E", text(R.id.coordinatesFive));
        // 7.44°E lies in UTM zone 32 and 46.95°N in band T.
        assertEquals("32T 381290E  5200788N", text(R.id.coordinatesSix));
        assertEquals("32T LT 81290 00788", text(R.id.coordinatesSeven));

        activity.findViewById(R.id.mapCopyLyt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The copied text alternates a format label and its value line, from Dec Degs first to
        // MGRS,USNG last.
        assertTrue(clipboard().startsWith("Dec Degs\n46.950000°    7.440000°\nDec Degs Micro\n"));
        assertTrue(clipboard().endsWith("MGRS,USNG\n32T LT 81290 00788\n"));
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.mapShareLyt).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text equals the copied text.
        assertEquals(clipboard(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void formatTogglesAreRemembered() {
        start();
        RadioButton utm = activity.findViewById(R.id.coordinatesRadioBtnSix);
        // UTM starts checked; the click unchecks it before the screen is destroyed.
        assertTrue(utm.isChecked());
        utm.performClick();
        assertFalse(utm.isChecked());
        controller.pause().stop().destroy();

        start();
        assertFalse(((RadioButton) activity.findViewById(R.id.coordinatesRadioBtnSix)).isChecked());
        // After rebuilding, UTM stays unchecked while the first format is still checked.
        assertTrue(((RadioButton) activity.findViewById(R.id.coordinatesRadioBtnOne)).isChecked());
    }

    @Test
    public void gpsInfoPageShowsSunTimesAltitudeSpeedAndTheServersPressureInEitherUnit() throws Exception {
        // The stub starts before the activity so the first fix's pressure request succeeds.
        server = WeatherServer.start(WeatherServer.PORT);
        start();
        ((ViewPager) activity.findViewById(R.id.mapViewPager)).setCurrentItem(1);
        assertEquals("GPS INFO", text(R.id.mapTitle));
        // The right arrow is hidden on page index 1.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mapRightArrow).getVisibility());
        assertTrue(text(R.id.gpsInfoGMTInfo), text(R.id.gpsInfoGMTInfo).matches("GMT  \\d\\d:\\d\\d:\\d\\d/ \\d\\d\\.\\d\\d\\.\\d{4}"));

        // Speed 10 m/s shows as 36.0 KPH (10 × 3.6).
        fix(46.95, 7.44, 540, 10, 0, 5);
        assertTrue(text(R.id.gpsInfoSunsetOfficial), text(R.id.gpsInfoSunsetOfficial).matches("SUNSET: \\d+:\\d\\d [ap]m"));
        assertTrue(text(R.id.gpsInfoSunRiseAstron), text(R.id.gpsInfoSunRiseAstron).matches("SUNRISE: \\d+:\\d\\d [ap]m"));
        assertEquals("540 M ± 5 M", text(R.id.gpsInfoAltitude));
        assertTrue(text(R.id.gpsInfoSpeed), text(R.id.gpsInfoSpeed).startsWith("36.0 KPH"));
        // Pressure arrives from the stub server later, so the test polls for the unit.
        waitFor(() -> text(R.id.gpsInfoPressure).contains("mbar"));
        assertEquals("1021.0 mbar", text(R.id.gpsInfoPressure));

        AppManager.getInstance().isMetric = false;
        controller.pause().resume();
        // Pause and resume redraw in imperial units: 1021.0 mbar is about 30.15 inch hg, shown as
        // 30.1.
        assertEquals("30.1 inch hg", text(R.id.gpsInfoPressure));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fix(46.95, 7.44, 540, 10, 0, 5);
        activity.findViewById(R.id.mapCopyLyt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Imperial values are cut, not rounded: 540 m = 1771.6 ft gives 1771, 5 m = 16.4 ft gives
        // 16, and 10 m/s = 22.37 mph gives 22.3.
        assertTrue(clipboard(), clipboard().contains("ALTITUDE 1771 FT ± 16 FT\nSPEED 22.3 MPH"));
        assertTrue(clipboard(), clipboard().contains("BAROMETRIC PRESSURE --> 30.1 inch hg\n"));
    }

    @Test
    public void leavingTheScreenTurnsTheGpsOff() {
        start();
        LocationManager manager = activity.getSystemService(LocationManager.class);
        // Starting the screen registers a GPS_PROVIDER listener.
        assertFalse(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        controller.pause().stop().destroy();
        // Set to null so tearDown does not destroy the activity a second time.
        controller = null;
        // Destroying the screen removes every GPS listener.
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void pressureIsAskedForAgainAfterTheServerFailed() throws Exception {
        start();
        // With no server running, the pressure request triggered by this fix fails.
        fix(46.95, 7.44, 540, 0, 0, 5);
        // The refused connection fails at once.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // A failed request leaves the pressure shown as "--".
        assertEquals("--", text(R.id.gpsInfoPressure));

        server = WeatherServer.start(WeatherServer.PORT);
        // Five seconds of looper time pass before the next fix, which sends the pressure request
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        fix(46.95, 7.44, 540, 0, 0, 5);
        waitFor(() -> text(R.id.gpsInfoPressure).contains("mbar"));
        // The retry gets the stub's 1021.0 mbar.
        assertEquals("1021.0 mbar", text(R.id.gpsInfoPressure));
    }
}
