/*
 * Robolectric tests for the track logger's main screen. setUp restarts the app manager and the
 * weather helper, clears VolleyRequestHelper's static "instance", grants location and starts the
 * activity. Location fixes are fed through CompassFragmentTest.fix, map markers, polylines and
 * listeners are read by reflection through field, and name dialogs are answered through
 * answerName. Weather and elevation come from the local WeatherServer, which a test starts only
 * around the steps that need it, so requests made before that fail. start() can be called again
 * after a test destroys the screen to set up new conditions, and tearDown takes down whatever is
 * still running.
 */
package com.elnoro.smarttools.ler;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.elnoro.smarttools.CompassFragmentTest.fix;
import static com.elnoro.smarttools.weather.YahooWeatherHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.RequestQueue;
import com.elnoro.smarttools.CameraActivity;
import com.elnoro.smarttools.CompassFragmentTest;
import com.elnoro.smarttools.MapFragmentTest;
import com.elnoro.smarttools.PermissionsActivity;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.ler.models.Track;
import com.elnoro.smarttools.speedometer.SMLibraryActivityTest;
import com.elnoro.smarttools.stubserver.WeatherServer;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.weather.VolleyRequestHelper;
import com.elnoro.smarttools.weather.YahooWeatherHelperTest;
import com.elnoro.smarttools.widgets.GridView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** The track logger's main screen, as its launcher entry starts it. */
@RunWith(RobolectricTestRunner.class)
public class LerMainActivityTest {
    private ActivityController<LerMainActivity> controller;
    private LerMainActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        CompassFragmentTest.restartAppManager();
        YahooWeatherHelperTest.restart();
        // Setting the static to null drops the helper an earlier test created.
        field(VolleyRequestHelper.class, "instance").set(null, null);
        // Location is granted before start, because without it the screen finishes and hands over
        // to PermissionsActivity, as the last permission test shows.
        shadowOf(getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        start();
    }

    private void start() {
        // setup() runs create, start and resume, so the screen is live when the test begins.
        controller = Robolectric.buildActivity(LerMainActivity.class).setup();
        activity = controller.get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idleFor(0);
    }

    @After
    public void tearDown() {
        // Several tests destroy the activity themselves, so it is torn down only if it is still
        // alive.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // The fields read here are private, so access is opened first.
        field.setAccessible(true);
        return field;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String started() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idleFor(0);
    }

    private List<?> drawn(String kind) throws Exception {
        // kind is the name of a GoogleMap list field, "markers" or "polylines".
        return (List<?>) field(GoogleMap.class, kind).get(map);
    }

    private Marker marker(String title) throws Exception {
        for (Object marker : drawn("markers"))
            if (((Marker) marker).getTitle().equals(title)) return (Marker) marker;
        // Returns null when no marker has the title; the pin removal test relies on this.
        return null;
    }

    /** The info window the map draws for the marker (the stand-in keeps the adapter only). */
    private String window(Marker marker, int id) throws Exception {
        View window = ((GoogleMap.InfoWindowAdapter) field(GoogleMap.class, "infoWindowAdapter").get(map)).getInfoWindow(marker);
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    private void tapWindow(Marker marker) throws Exception {
        ((GoogleMap.OnInfoWindowClickListener) field(GoogleMap.class, "onInfoWindowClickListener").get(map)).onInfoWindowClick(marker);
        // Idling 400 ms lets the pin sheet finish appearing before its visibility and alpha are
        // read.
        idleFor(400);
    }

    /** Types the name into the open "Enter Name" dialog and presses OK. */
    private void answerName(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The wait lets the dialog lay out its EditText before it is searched for.
        idleFor(400);
        SMLibraryActivityTest.findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    @Test
    public void aWalkWithANamedPinIsSavedAndTheLibraryShowsItsDistanceRouteAndPin() throws Exception {
        click(R.id.btnStart);
        assertEquals(View.VISIBLE, visibility(R.id.btnAddPin));
        // Each fix is 0.0005° further north, about 55.6 m, so four fixes give three steps, 3 ×
        // 55.6 ≈ 166.8 m, the distance later saved.
        fix(46.95, 7.44, 540, 1.5f, 0, 5);
        fix(46.9505, 7.44, 545, 2, 0, 5);
        click(R.id.btnAddPin);
        answerName("Bridge");
        // The screen is paused and stopped, gets a fix while away and then comes back; that point
        // is still recorded, which is why four points are saved.
        controller.pause().stop();
        fix(46.951, 7.44, 550, 1.5f, 0, 5);
        controller.restart().resume();
        fix(46.9515, 7.44, 550, 1.5f, 0, 5);
        // 166.8 m is shown with one decimal while recording, as 0.2 km.
        assertEquals("0.2 km", text(R.id.txtDistance));
        // A real second passes as well as looper time, so the elapsed clock has to read between 1
        // and 59 seconds.
        Thread.sleep(1000);
        idleFor(1000);
        assertTrue(text(R.id.txtTimeElapsed), text(R.id.txtTimeElapsed).matches("00:00:(0[1-9]|[1-5]\\d)"));
        assertEquals("the route redrawn with the pin, then two more steps", 3, drawn("polylines").size());

        click(R.id.btnEnd);
        // Ending saves the track, resets the clock and clears every marker and polyline from the
        // map.
        assertEquals("Your track has been saved successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("00:00:00", text(R.id.txtTimeElapsed));
        assertEquals(0, drawn("markers").size() + drawn("polylines").size());
        List<Track> tracks = new Select().from(Track.class).execute();
        assertEquals(1, tracks.size());
        assertEquals(166.8, tracks.get(0).distanceInMeters, 0.5);
        assertEquals("with the point taken while the screen was away", 4, new JSONArray(tracks.get(0).arrPoints).length());
        assertEquals("Bridge", new JSONArray(tracks.get(0).arrPins).getJSONObject(0).getString("name"));

        click(R.id.btnLibrary);
        // The library is built from the intent that the Library button started.
        LerLibraryActivity library = Robolectric.buildActivity(LerLibraryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = library.findViewById(R.id.recyclerView);
        list.measure(320, 470);
        // Measuring and laying out by hand makes the RecyclerView create its rows so that they can
        // be read.
        list.layout(0, 0, 320, 470);
        assertEquals(tracks.get(0).name, ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        list.getChildAt(0).findViewById(R.id.layInfo).performClick();
        LerLibItemDetailActivity detail = Robolectric.buildActivity(LerLibItemDetailActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.mapLibDetail)).getMapAsync(m -> map = m);
        idleFor(1000);
        // The detail screen shows the same 166.8 m with two decimals, as 0.17 km.
        assertEquals("0.17 km", ((TextView) detail.findViewById(R.id.txtDistance)).getText().toString());
        assertEquals("End Point", ((Marker) drawn("markers").get(1)).getTitle());
        assertEquals("0", ((Marker) drawn("markers").get(2)).getTitle());
        assertEquals(1, drawn("polylines").size());
    }

    @Test
    public void leavingWhileRecordingStopsTheBlinkingDot() {
        click(R.id.btnStart);
        controller.pause().stop().destroy();
        TextView elapsed = activity.findViewById(R.id.txtTimeElapsed);
        elapsed.setText("");
        idleFor(2000);
        // The blanked clock stays blank for two seconds after destroy, so nothing keeps writing to
        // it.
        assertEquals("", elapsed.getText().toString());
    }

    @Test
    public void aFixShowsTheReadoutsInTheSetFormatWithClockAddressHeadingAndPressure() throws Exception {
        // The screen is rebuilt after the compass and pressure sensors are added so that it can
        // use them when it starts.
        controller.pause().stop().destroy();
        CompassFragmentTest.addCompassSensors();
        shadowOf(getApplication().getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        start();
        MapFragmentTest.answerAddressLookups(activity);
        fix(46.5, 7.25, 3500, 10, 0, 8);
        // A fix with 10 where the speed goes is shown as 36.0 km/h (10 m/s × 3.6), and the
        // accuracy of 8 as "8 M".
        assertEquals("36.0km/h", text(R.id.txtSpeed));
        assertEquals("3500.0 M", text(R.id.txtAltitude));
        assertEquals("8 M", text(R.id.txtGPSAccuracy));
        assertEquals("46°30'0'' N", text(R.id.txtLat));
        assertEquals("LOW", text(R.id.txtDensity));
        // cordType 1 shows only degrees and minutes, and cordType 2 shows decimal degrees with six
        // places.
        AppManager.getInstance().cordType = 1;
        fix(46.5, 7.25, 5600, 10, 0, 8);
        assertEquals("46°30'", text(R.id.txtLat));
        assertEquals("VERY LOW", text(R.id.txtDensity));
        // The maximum rises from 3500 to 5600, and the later fix at 100 sets the minimum.
        assertEquals("5600M", text(R.id.txtMaxAlt));
        AppManager.getInstance().cordType = 2;
        fix(46.5, 7.25, 100, 0, 0, 8);
        assertEquals("7.250000°", text(R.id.txtLng));
        assertEquals("100M", text(R.id.txtMinAlt));

        assertTrue(text(R.id.txtGMTTime), text(R.id.txtGMTTime).matches("GMT TIME \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.txtDate), text(R.id.txtDate).matches("\\w{3}  \\w{3} \\d\\d \\d{4}"));
        // The address lookup finishes in the background, so waitFor polls until the text fills in.
        waitFor(() -> text(R.id.txtAddress).length() > 0);
        assertEquals("Bundesplatz 3", text(R.id.txtAddress));
        CompassFragmentTest.faceEast(30);
        // Facing east gives a heading beginning at 90°, because true north is not chosen here.
        assertTrue(text(R.id.txtHeading), text(R.id.txtHeading).startsWith("90°"));
        SensorManager sensors = getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_PRESSURE)).setValues(new float[]{1013.25f}).build());
        // A barometer reading of 1013.25 is shown in mbar with three decimals.
        assertEquals("1013.250 mbar", text(R.id.txtBarometricPressure));
    }

    @Test
    public void weatherPanelAfterNoInternetThenTheUnitsButtonSwitchesAllToMphAndFeet() throws Exception {
        fix(46.95, 7.44, 540, 10, 0, 5);
        // Without the server, the weather request fails and the No Internet notice replaces the
        // weather panel.
        waitFor(() -> visibility(R.id.txtNoInet) == View.VISIBLE);
        assertEquals("No Internet Connection", text(R.id.txtNoInet));
        assertEquals(View.INVISIBLE, visibility(R.id.layWeather));
        HttpServer server = WeatherServer.start(WeatherServer.PORT);
        try {
            idleFor(5000);
            // This fix asks for the weather again, and now the stub server answers.
            fix(46.95, 7.44, 540, 10, 0, 5);
            waitFor(() -> visibility(R.id.layWeather) == View.VISIBLE);
        } finally {
            // The server is stopped in finally so that its port is freed even when a wait fails.
            server.stop(0);
        }
        assertEquals("3°", text(R.id.txtTemp));
        assertEquals("H 5°", text(R.id.txtHigh));
        assertEquals(View.GONE, visibility(R.id.txtNoInet));
        assertEquals("11.1 km/h", text(R.id.txtSpeedDir));
        assertEquals("10.0 km", text(R.id.txtVisibility));
        assertTrue(text(R.id.txtSunrise), text(R.id.txtSunrise).matches("\\d\\d:\\d\\d"));
        assertEquals("the weather's pressure, as there is no barometer", "1021.0 mbar", text(R.id.txtBarometricPressure));

        // Switching to imperial converts every readout: 540 m × 3.28084 = 1771.7 FT (1772FT
        // rounded for the maximum), 10 km visibility becomes 6.2 mil, 11.1 km/h wind becomes 6.9
        // mph and 1021 mbar × 0.02953 = 30.150 in.
        click(R.id.btnMetricImperial);
        assertFalse(AppManager.getInstance().isMetric);
        assertFalse(activity.findViewById(R.id.btnMetricImperial).isSelected());
        assertEquals("22.3mph", text(R.id.txtSpeed));
        assertEquals("1771.7 FT", text(R.id.txtAltitude));
        assertEquals("1772FT", text(R.id.txtMaxAlt));
        assertTrue(text(R.id.txtGridDistance), text(R.id.txtGridDistance).matches("\\d+ feet"));
        assertEquals("F", text(R.id.txtTempType));
        assertEquals("L 30°", text(R.id.txtLow));
        assertEquals("6.9 mph", text(R.id.txtSpeedDir));
        assertEquals("6.2 mil", text(R.id.txtVisibility));
        assertTrue(text(R.id.txtSunset), text(R.id.txtSunset).matches("\\d+:\\d\\d [AP]M"));
        assertEquals("30.150 in", text(R.id.txtBarometricPressure));
    }

    @Test
    public void aPinsWindowShowsItsNameAndPlaceAndItsSheetRenamesAndRemovesIt() throws Exception {
        click(R.id.btnStart);
        fix(46.5, 7.25, 1000, 0, 0, 5);
        click(R.id.btnAddPin);
        answerName("Hut");
        fix(46.51, 7.25, 1100, 0, 0, 5);
        click(R.id.btnAddPin);
        answerName("Peak");
        // Pins are titled by their index, "0" and "1". The window shows the pin's name, its
        // coordinates and its altitude with one decimal.
        assertEquals("Hut", window(marker("0"), R.id.txtName));
        // 7.25° gives 7°15'0'' because 0.25 × 60 = 15'.
        assertEquals("46°30'0'' N    7°15'0'' E", window(marker("0"), R.id.txtCoordinates));
        assertEquals("1000.0 m", window(marker("0"), R.id.txtAltitude));

        View sheet = activity.findViewById(R.id.laySheet);
        tapWindow(marker("0"));
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(1, sheet.getAlpha(), 0);
        click(R.id.btnRename);
        // Renaming through the sheet updates the window at once, and the sheet hides after a
        // further 400 ms.
        answerName("Lodge");
        assertEquals("Lodge", window(marker("0"), R.id.txtName));
        idleFor(400);
        assertEquals(View.INVISIBLE, sheet.getVisibility());

        tapWindow(marker("0"));
        click(R.id.btnRemovePin);
        // After "Hut" is removed, "Peak" is retitled "0", so no marker "1" is left.
        assertEquals(null, marker("1"));
        assertEquals("Peak", window(marker("0"), R.id.txtName));
    }

    @Test
    public void placeSearchDropsAPinWhoseWindowShowsTheServersElevationAskedOnce() throws Exception {
        fix(46.95, 7.44, 540, 0, 0, 5);
        click(R.id.btnTracking);
        click(R.id.btnSearch);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutocompleteActivity.class.getName(), search.getComponent().getClassName());
        Address place = new Address(Locale.US);
        place.setFeatureName("Zermatt");
        place.setLatitude(46.02);
        place.setLongitude(7.75);
        // The search result comes back as an Address in the "place" extra; the map centres on it
        // and following stops.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("place", place));
        idleFor(0);
        assertEquals(46.02, map.getCameraPosition().target.latitude, 1e-9);
        assertFalse("following stops", activity.findViewById(R.id.btnTracking).isSelected());

        // Counts the requests queued and finished on the helper's Volley queue, to check that the
        // elevation is asked for only once.
        AtomicInteger asked = new AtomicInteger(), answered = new AtomicInteger();
        ((RequestQueue) field(VolleyRequestHelper.class, "queue").get(VolleyRequestHelper.getInstance())).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) asked.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) answered.incrementAndGet();
        });
        Marker pin = marker("SearchPin");
        HttpServer server = WeatherServer.start(WeatherServer.PORT);
        try {
            // The altitude stays blank until the server answers, and the window drawn next time
            // shows it.
            assertEquals("", window(pin, R.id.txtAltitude));
            waitFor(() -> answered.get() > 0);
            assertEquals("1608.0 m", window(pin, R.id.txtAltitude));
            // 46.02° gives 46°1'12'' because 0.02 × 60 = 1.2' and 0.2' is 12''.
            assertEquals("46°1'12'' N    7°45'0'' E", window(pin, R.id.txtCoordinates));
            assertEquals("Zermatt", window(pin, R.id.txtName));
            // The extra wait gives any second request a chance to be queued before the count is
            // checked.
            Thread.sleep(200);
            idleFor(0);
        } finally {
            server.stop(0);
        }
        assertEquals(1, asked.get());
    }

    @Test
    public void mapButtonsZoomCycleTypesToggleGridFollowAndCentre() throws Exception {
        fix(46.95, 7.44, 540, 0, 0, 5);
        // The first fix brings the map to zoom 16. One zoom in gives 17, and six zooms out give
        // 11, where the grid scale switches to km.
        assertEquals(16, map.getCameraPosition().zoom, 0);
        assertTrue(text(R.id.txtGridDistance), text(R.id.txtGridDistance).matches("\\d+ m"));
        click(R.id.btnZoomIn);
        assertEquals(17, map.getCameraPosition().zoom, 0);
        for (int i = 0; i < 6; i++) click(R.id.btnZoomOut);
        assertEquals(11, map.getCameraPosition().zoom, 0);
        assertTrue(text(R.id.txtGridDistance), text(R.id.txtGridDistance).matches("\\d+(\\.\\d+)? km"));
        int[] types = {GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL};
        for (int type : types) {
            // Each press of the map mode button moves through hybrid, satellite, terrain and
            // normal in turn.
            click(R.id.mapModeButton);
            assertEquals(type, map.getMapType());
        }
        click(R.id.gridButton);
        assertTrue(MapFragmentTest.showsOnlyTarget((GridView) activity.findViewById(R.id.gridView)));

        click(R.id.btnTracking);
        fix(46.96, 7.45, 540, 0, 0, 5);
        // While following, each fix recentres the map at zoom 18; after the second press, fixes no
        // longer move the camera.
        assertEquals(18, map.getCameraPosition().zoom, 0);
        assertEquals(46.96, map.getCameraPosition().target.latitude, 1e-9);
        click(R.id.btnTracking);
        fix(46.97, 7.45, 540, 0, 0, 5);
        assertEquals("not followed", 46.96, map.getCameraPosition().target.latitude, 1e-9);
        click(R.id.myLocationButton);
        // My location recentres on the latest fix at zoom 16.
        assertEquals(16, map.getCameraPosition().zoom, 0);
        assertEquals(46.97, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void refreshBlanksTheReadoutsUntilTheNextFixAndShareSendsTheMapsLink() {
        fix(46.95, 7.44, 540, 0, 0, 5);
        click(R.id.btnRefreshGPS);
        assertEquals("", text(R.id.txtLat));
        fix(46.96, 7.44, 540, 0, 0, 5);
        // Only the second fix after the refresh fills in the readouts again.
        assertEquals("fixes wait 1.3 s", "", text(R.id.txtLat));
        fix(46.96, 7.44, 540, 0, 0, 5);
        assertEquals("46°57'36'' N", text(R.id.txtLat));

        click(R.id.btnShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The link gives the last fix with six decimals.
        assertEquals("http://www.google.com/maps/place/46.960000,7.440000",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cameraAsksForItsPermissionExplainsARefusalAndOpensOnceAllowed() {
        click(R.id.btnCamera);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PERMISSION_DENIED. The refusal opens a dialog whose Got it button closes it and
        // asks for the camera again.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.gotItBtn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // 0 is PERMISSION_GRANTED, and the grant opens the camera screen.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(CameraActivity.class.getName(), started());
    }

    @Test
    public void trueNorthChosenInTheSettingsAddsThePlacesDeclinationToTheHeading() {
        controller.pause().stop().destroy();
        CompassFragmentTest.addCompassSensors();
        // True north is chosen on the settings screen before the main screen is started again, so
        // the main screen starts with it.
        Robolectric.buildActivity(LerSettingsActivity.class).setup().get().findViewById(R.id.btnTrue).performClick();
        start();
        fix(46.5, 7.25, 540, 0, 0, 5);
        CompassFragmentTest.faceEast(30);
        GeomagneticField field = new GeomagneticField(46.5f, 7.25f, 540, System.currentTimeMillis());
        // The expected heading is 90 plus the declination for that place and moment, cut to an
        // int; the shown text is compared after every non-digit is stripped.
        assertEquals((int) (90 + field.getDeclination()), Integer.parseInt(text(R.id.txtHeading).replaceAll("\\D", "")));
    }

    @Test
    public void withoutLocationItAsksForItAndWithLocationOffItOpensTheSettings() {
        controller.pause().stop().destroy();
        shadowOf(getApplication()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        start();
        // Without location permission the screen finishes at once and starts PermissionsActivity,
        // passing its own class as TOOL.
        assertTrue(activity.isFinishing());
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(LerMainActivity.class, asked.getSerializableExtra(PermissionsActivity.TOOL));

        controller.pause().stop().destroy();
        shadowOf(getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager location = getApplication().getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, the screen opens the location settings and waits for a result.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void settingsAndLibraryOpenFixesShowAgainOnComingBackAndBackExitsOnASecondPress() {
        click(R.id.btnSettings);
        assertEquals(LerSettingsActivity.class.getName(), started());
        controller.pause().stop();
        // Coming back from settings, a fresh fix is shown again.
        controller.restart().resume();
        idleFor(0);
        fix(46.96, 7.44, 540, 0, 0, 5);
        assertEquals("46°57'36'' N", text(R.id.txtLat));
        click(R.id.btnLibrary);
        assertEquals(LerLibraryActivity.class.getName(), started());
        activity.onBackPressed();
        // The first Back only shows a toast, and only the second Back finishes the screen.
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
