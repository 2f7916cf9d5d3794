/*
 * Drives MainActivity's Map page under Robolectric. setUp grants fine location, registers an
 * accelerometer and a magnetometer, builds the activity, taps the map tab and captures the
 * GoogleMap from getMapAsync, idling the main looper after each step so that both have run. Tests
 * then report locations through CompassFragmentTest.fix and check the camera, the labels, the
 * address panel's slide, the SMS and share buttons, and the grid. The public static helpers take
 * an activity, page or grid as a parameter rather than reading this class's fields, so they work
 * on another screen's views too.
 */
package com.elnoro.smarttools;

import static com.elnoro.smarttools.CompassFragmentTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elnoro.smarttools.widgets.GridView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The compass tool's Map page, opened from MainActivity's tab. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    /**
     * Owns the activity's lifecycle, so tearDown can pause, stop and destroy it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MapFragment page;
    /**
     * Set only by the getMapAsync callback in setUp, so it stays null until the main looper has
     * idled after that call.
     */
    private GoogleMap map;
    private ShadowSensorManager sensors;
    /**
     * Both sensors are added to the shadow sensor manager in setUp before the activity is built,
     * so they are already registered when it is created.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    @Before
    public void setUp() throws Exception {
        // Each test starts from a freshly restarted AppManager, as the other test classes in this
        // package do.
        CompassFragmentTest.restartAppManager();
        // Granted before the activity is built, so the permission is already held when the page
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        // setup() runs the activity through create, start and resume, so its views exist for
        // findViewById.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The fragment swap after the tap is posted to the main looper, so findFragmentById finds
        // the MapFragment only after the idle.
        activity.findViewById(R.id.btnMap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        page = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragContainer);
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Reads a view's current text; it throws ClassCastException if the id is not a TextView.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the address lookup, on a background thread, has answered. */
    public static String addressWhenLoaded(Activity activity) throws InterruptedException {
        TextView label = activity.findViewById(R.id.lblAddress);
        // Polls at most 100 times with 20 ms sleeps, about 2 s in all, and stops once the label
        // has any text. Each idle runs results the background lookup posted to the main looper. On
        // timeout the label's current text is returned, possibly empty.
        for (int i = 0; i < 100 && label.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return label.getText().toString();
    }

    /** The page's Geocoder finds one address wherever it is asked (the li map tool's and ler's screen's too). */
    public static void answerAddressLookups(Object page) throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Bundesplatz 3");
        address.setCountryName("Switzerland");
        // Reads the page's private geocoder field by reflection. getDeclaredField does not search
        // superclasses, so an inherited field throws NoSuchFieldException.
        Field geocoder = page.getClass().getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        // From here the shadow answers getFromLocation with this single address, whatever the
        // coordinates.
        shadowOf((Geocoder) geocoder.get(page)).setFromLocation(Collections.singletonList(address));
    }

    /** A phone without a geocoding service: Geocoder answers null, as its documentation allows. */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderWithoutService {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowGeocoderWithoutService.class)
    public void withoutAGeocodingServiceTheAddressSaysNoResults() throws Exception {
        // The page turns the null answer into the no-results message shown in lblAddress.
        fix(46.5, 7.25, 500, 0, 0, 5);
        assertEquals("Sorry no results found", addressWhenLoaded(activity));
    }

    @Test
    public void firstFixCentresMapAndShowsCentreCoordinatesScaleAndAddress() throws Exception {
        // Set before the fix, so the lookup that the fix starts already gets the address.
        answerAddressLookups(page);
        fix(46.5, 7.25, 500, 0, 0, 5);
        // The first fix centres the camera on the reported latitude at zoom 16.
        assertEquals(46.5, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16, map.getCameraPosition().zoom, 0);
        // 46.5° in degrees, minutes and seconds: 0.5 × 60 = 30 minutes and 0 seconds.
        assertEquals("46°30'0'' N", text(R.id.latDmsTextView));
        // Longitude is shown in decimal degrees with six places; the degree sign is removed before
        // comparing.
        assertEquals("7.250000", text(R.id.lonDTextView).replace("°", ""));
        assertEquals("46°30'", text(R.id.latDmTextView));
        // Only the form, digits followed by " m", is checked, not the value.
        assertTrue(text(R.id.txtDistance), text(R.id.txtDistance).matches("\\d+ m"));
        // The address line and the country name are joined with a comma and a space.
        assertEquals("Bundesplatz 3, Switzerland", addressWhenLoaded(activity));
    }

    @Test
    public void clocksAndCompassRun() {
        // One second of looper time lets the clocks' scheduled updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(text(R.id.localTimeTextView).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.gmtTimeTextView).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.dateTextView).matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        assertEquals(text(R.id.txtDayOfWeek).toUpperCase(), text(R.id.txtDayOfWeek));

        // After faceEast, the azimuth label starts with 90°, the bearing of east.
        CompassFragmentTest.faceEast(30);
        assertTrue(text(R.id.azimuthTextView), text(R.id.azimuthTextView).startsWith("90°"));
    }

    @Test
    public void addressPanelSlidesOutAndBack() {
        assertAddressPanelSlidesOutAndBack(activity);
    }

    /** The same panel in the li map tool. */
    public static void assertAddressPanelSlidesOutAndBack(Activity activity) {
        View panel = activity.findViewById(R.id.layAddress);
        float hidden = panel.getX();
        assertTrue("pushed left after the first layout", hidden < 0);
        activity.findViewById(R.id.btnArrow).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(panel.getX() > hidden);
        activity.findViewById(R.id.btnArrow).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(hidden, panel.getX(), 0.5f);
    }

    @Test
    public void smsAndShareSendThePlaceLink() {
        assertSmsAndShareSendThePlaceLink(activity);
    }

    /** The same buttons in the li map tool. */
    public static void assertSmsAndShareSendThePlaceLink(Activity activity) {
        fix(46.5, 7.25, 500, 0, 0, 5);
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.smsButton).performClick();
        assertEquals("SMS application not found", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).checkActivities(false);
        activity.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.google.com/maps/place/46.500000,7.250000",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Whether the grid over the map is down to its target mark (the li map tool's grid too). */
    public static boolean showsOnlyTarget(GridView grid) throws Exception {
        // Reads GridView's private showOnlyTarget flag by reflection; renaming that field makes
        // this throw NoSuchFieldException.
        Field onlyTarget = GridView.class.getDeclaredField("showOnlyTarget");
        onlyTarget.setAccessible(true);
        return (Boolean) onlyTarget.get(grid);
    }

    @Test
    public void gridZoomMapTypeAndCentreOnMe() throws Exception {
        fix(46.5, 7.25, 500, 0, 0, 5);
        // One tap on the grid button leaves only the target mark.
        activity.findViewById(R.id.gridButton).performClick();
        assertTrue(showsOnlyTarget(activity.findViewById(R.id.gridView)));

        // Zoom steps one level from the fix's 16: in to 17, then out twice to 15.
        activity.findViewById(R.id.btnZoomIn).performClick();
        assertEquals(17, map.getCameraPosition().zoom, 0);
        activity.findViewById(R.id.btnZoomOut).performClick();
        activity.findViewById(R.id.btnZoomOut).performClick();
        assertEquals(15, map.getCameraPosition().zoom, 0);

        // Each tap moves to the next map type: hybrid first, then satellite.
        activity.findViewById(R.id.mapModeButton).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        activity.findViewById(R.id.mapModeButton).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // Centre-on-me goes back to the last fix and to zoom 16.
        activity.findViewById(R.id.myLocationButton).performClick();
        assertEquals(16, map.getCameraPosition().zoom, 0);
        assertEquals(7.25, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void placeSearchMovesTheMap() {
        // The search button starts the places autocomplete screen, which the recorded intent
        // names.
        activity.findViewById(R.id.btnSearch).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutocompleteActivity.class.getName(), search.getComponent().getClassName());

        Address place = new Address(Locale.US);
        place.setAddressLine(0, "Eiffel Tower, Paris");
        place.setLatitude(48.8584);
        place.setLongitude(2.2945);
        // The result carries an Address under the key place; the page moves the camera there and
        // shows its first address line.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("place", place));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.8584, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("Eiffel Tower, Paris", text(R.id.lblAddress));
        // The coordinate labels are filled from the chosen place instead of showing --:--.
        assertNotEquals("--:--", text(R.id.latDmsTextView));
    }
}
