/*
 * Robolectric tests of LIMainActivity, whose content view holds an LIMapFragment, which in turn
 * holds a SupportMapFragment. start() grants fine location, sets up the activity, finds both
 * fragments and asks for the GoogleMap, then idles the main looper so that map is filled before
 * any assertion. Every test calls start(), because tearDown pauses and destroys the controller it
 * creates. Location fixes come from CompassFragmentTest.fix and the compass from faceEast. Address
 * answers and the shared panel, SMS and grid checks come from MapFragmentTest, so this screen is
 * held to the same behaviour as the other map screen.
 */
package com.elnoro.smarttools.li;

import static com.elnoro.smarttools.CompassFragmentTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnoro.smarttools.CompassFragmentTest;
import com.elnoro.smarttools.MapFragmentTest;
import com.elnoro.smarttools.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

/** The li map tool, started from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class LIMainActivityTest {
    /**
     * Taken when the test object is built, so a test can switch providers on or off before start()
     * runs.
     */
    private final LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    private ActivityController<LIMainActivity> controller;
    private LIMainActivity activity;
    private LIMapFragment page;
    private GoogleMap map;

    private void start() {
        // The permission is granted before setup, so the activity can begin listening for fixes at
        // once instead of asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(LIMainActivity.class).setup();
        activity = controller.get();
        // The map fragment sits directly in android.R.id.content, so a changed container id makes
        // this cast return null.
        page = (LIMapFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        mapFragment().getMapAsync(m -> map = m);
        // getMapAsync hands over the map on the main looper, so without this idle the map field
        // would still be null.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private SupportMapFragment mapFragment() {
        return (SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map);
    }

    /** The map's own zoom buttons: 0 is out, 1 is in. */
    private View zoomButton(int index) {
        // The buttons are found by position, as children of the first child of the map fragment's
        // view, so any change in the map's own view tree moves them.
        return ((ViewGroup) ((ViewGroup) mapFragment().getView()).getChildAt(0)).getChildAt(index);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstFixCentresMapWithZoomControlsAndShowsCentreCoordinatesScaleAndAddress() throws Exception {
        start();
        // Address answers are installed before the first fix so that the lookup the fix sets off
        // gets them.
        MapFragmentTest.answerAddressLookups(page);
        // The fourth argument is the speed in m/s and the sixth the accuracy in metres, as the
        // readout test shows: 10 and 5 read 36.0KMH and +/- 5.0M.
        fix(46.5, 7.25, 420, 0, 0, 5);
        assertEquals(46.5, map.getCameraPosition().target.latitude, 1e-9);
        // The first fix both centres the map on it and sets zoom 16.
        assertEquals(16, map.getCameraPosition().zoom, 0);
        // 46.5 degrees becomes 46°30'0'' N, and 7.25 becomes 7.250000° in decimal and 7°15' in
        // degrees and minutes.
        assertEquals("46°30'0'' N", text(R.id.latDmsTextView));
        assertEquals("7.250000°", text(R.id.lonDTextView));
        assertEquals("7°15'", text(R.id.lonDmTextView));
        // The scale distance depends on the view size, so only its shape, a whole number of
        // metres, is checked.
        assertTrue(text(R.id.txtDistance), text(R.id.txtDistance).matches("\\d+ m"));
        assertEquals("Bundesplatz 3, Switzerland", MapFragmentTest.addressWhenLoaded(activity));

        zoomButton(1).performClick();
        // One tap on zoom in moves from 16 to 17.
        assertEquals(17, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void bothProvidersOffAsksToEnableLocationServices() {
        // Both providers are off before start(), so the check that raises the dialog runs while
        // the screen is set up.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please enable Location Services!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // button1 is the dialog's positive button; the idle lets its click run and open the
        // location settings.
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void fixShowsReadoutInMetricThenImperial() {
        start();
        fix(46.5, 7.25, 420, 10, 0, 5);
        // 10 m/s times 3.6 gives 36.0 km/h, with 420 m of altitude and 5 m of accuracy.
        assertEquals("36.0KMH", text(R.id.lblSpeed));
        assertEquals("420.0M", text(R.id.lblAlt));
        assertEquals("GPS ACCUR +/- 5.0M", text(R.id.accurTxt));

        // Switching units re-formats the last fix without a new one: 420 m reads 1378.0 feet and 5
        // m reads 16.4 feet.
        activity.findViewById(R.id.btnImperial).performClick();
        assertEquals("22.3MPH", text(R.id.lblSpeed));
        assertEquals("1378.0F", text(R.id.lblAlt));
        assertEquals("GPS ACCUR +/- 16.4F", text(R.id.accurTxt));
        assertTrue(text(R.id.txtDistance), text(R.id.txtDistance).matches("\\d+ feet"));

        activity.findViewById(R.id.btnMetric).performClick();
        // Switching back to metric restores the km/h reading from the same fix.
        assertEquals("36.0KMH", text(R.id.lblSpeed));
    }

    @Test
    public void afterPauseNoProviderUpdatesTheReadout() {
        // A network provider is enabled so that a second source exists that could still deliver
        // fixes after the pause.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start();
        fix(46.5, 7.25, 420, 10, 0, 5);
        controller.pause();
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(47);
        network.setSpeed(20);
        // This fix at 20 m/s would read 72.0KMH if the screen were still listening, so the
        // unchanged 36.0KMH shows that listening stopped.
        shadowOf(locationManager).simulateLocation(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("36.0KMH", text(R.id.lblSpeed));
        // Resumed again so that tearDown's pause starts from a resumed state.
        controller.resume();
    }

    @Test
    public void clocksRunAndCompassOverlayShowsHeading() {
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensors are added before start(), so the activity finds both when it registers for
        // them.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        start();
        // One second of main-looper time lets the clock update at least once before its fields are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(text(R.id.localTimeTextView).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.gmtTimeTextView).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.dateTextView).matches("\\d\\d\\.\\d\\d\\.\\d{4}"));

        View overlay = activity.findViewById(R.id.layCompass);
        // The overlay starts INVISIBLE, not GONE, and each tap on btnCompass toggles between those
        // two states.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        activity.findViewById(R.id.btnCompass).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        CompassFragmentTest.faceEast(30);
        // Facing east reads as 90°E in the heading and as 90° in the azimuth.
        assertEquals("90°E", text(R.id.txtHeading));
        assertEquals("90°", text(R.id.azimuthTextView));
        activity.findViewById(R.id.btnCompass).performClick();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    @Test
    public void addressPanelSlidesOutAndBack() {
        start();
        MapFragmentTest.assertAddressPanelSlidesOutAndBack(activity);
    }

    @Test
    public void smsAndShareSendThePlaceLink() {
        start();
        MapFragmentTest.assertSmsAndShareSendThePlaceLink(activity);
    }

    @Test
    public void gridMapTypeAndCentreOnMe() throws Exception {
        start();
        fix(46.5, 7.25, 420, 0, 0, 5);
        // The grid button shows the grid view with only the target in it.
        activity.findViewById(R.id.gridButton).performClick();
        assertTrue(MapFragmentTest.showsOnlyTarget(activity.findViewById(R.id.gridView)));

        activity.findViewById(R.id.mapModeButton).performClick();
        // One tap on the map mode button goes to hybrid.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

        zoomButton(0).performClick();
        // Zoom out takes the map from the first fix's 16 to 15; centre-on-me then restores 16 and
        // the fix's longitude of 7.25.
        assertEquals(15, map.getCameraPosition().zoom, 0);
        activity.findViewById(R.id.myLocationButton).performClick();
        assertEquals(16, map.getCameraPosition().zoom, 0);
        assertEquals(7.25, map.getCameraPosition().target.longitude, 1e-9);
    }
}
