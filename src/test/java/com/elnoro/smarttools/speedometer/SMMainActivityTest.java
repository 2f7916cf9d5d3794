/*
 * Robolectric tests of the speedometer's main screen as a whole: tracking and saving trips, dials
 * and units, speed-limit alerts, tabs, compass, weather, the sideways panel, the sliding map, back
 * presses, and the permission and location-settings paths. setUp resets the shared app settings,
 * the weather helper and the alert-sound singleton, gives every media source a 400 ms length, adds
 * an accelerometer and a magnetometer, grants location and starts the screen. Fixes come from
 * CompassFragmentTest.fix. Its third value shows as the altitude in metres, and its fourth is a
 * speed in m/s: 10 shows as 36.0KM/H.
 */
package com.elnoro.smarttools.speedometer;

import static com.elnoro.smarttools.CompassFragmentTest.fix;
import static com.elnoro.smarttools.weather.YahooWeatherHelperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.elnoro.smarttools.CompassFragmentTest;
import com.elnoro.smarttools.PermissionsActivity;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.stubserver.WeatherServer;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.utils.JsonUtils;
import com.elnoro.smarttools.weather.YahooWeatherHelperTest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The speedometer's main screen, as its launcher entry starts it. */
@RunWith(RobolectricTestRunner.class)
public class SMMainActivityTest {
    ActivityController<SMMainActivity> controller;
    SMMainActivity activity;
    private ShadowSensorManager sensors;
    private Sensor accelerometer, magnetometer;

    @Before
    public void setUp() throws Exception {
        // Settings kept in the shared app manager, such as units and dial type, would otherwise
        // carry over from earlier tests.
        CompassFragmentTest.restartAppManager();
        YahooWeatherHelperTest.restart();
        // The alert sound's static instance is cleared so that its state from an earlier test does
        // not carry over.
        field(AudioManager.class, "instance").set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        // Both sensors are added before the screen starts, so the compass can register for them.
        sensors.addSensor(accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(SMMainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves; it is only torn down here if still alive.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The gauge's views: 0 low, 1 high and 2 speed needle, 3 the readouts. */
    private View gauge(int child) {
        return ((ViewGroup) activity.findViewById(R.id.gaugeView)).getChildAt(child);
    }

    private float needleAngle() {
        // The needle turns with an animation; 600 ms lets it reach its final angle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return gauge(2).getRotation();
    }

    private int dial() {
        // The dial image is identified by the resource it was created from.
        return shadowOf(((ImageView) activity.findViewById(R.id.imgSpeedometer)).getDrawable()).getCreatedFromResId();
    }

    private boolean alertPlaying() throws Exception {
        // player is private; no player yet means no alert is playing.
        MediaPlayer player = (MediaPlayer) field(AudioManager.class, "player").get(AudioManager.getInstance());
        return player != null && player.isPlaying();
    }

    private void turnOnAlert(int nth, int speed) {
        // Alert nth has its checkbox group at child 1 + 2·nth and its seekbar at 2 + 2·nth, so
        // alert 1 uses children 3 and 4; the limit is set before the box is ticked.
        ViewGroup panel = activity.findViewById(R.id.speedLimitView);
        ((SeekBar) panel.getChildAt(2 + 2 * nth)).setProgress(speed);
        ((CheckBox) ((ViewGroup) panel.getChildAt(1 + 2 * nth)).getChildAt(0)).performClick();
    }

    @Test
    public void fixesAtKnownSpeedsShowOnTheGaugeAndEndSavesTheTripWithTheirDistance() throws Exception {
        click(R.id.btnStart);
        assertEquals("TRACKING ON", text(R.id.btnTrackingState));
        // 10 m/s is 36.0 km/h, shown alike on the gauge readout, the speed label and the head-up
        // label.
        fix(46.95, 7.44, 540, 10, 0, 5);
        assertEquals("36.0KM/H", ((TextView) ((ViewGroup) gauge(3)).getChildAt(0)).getText().toString());
        assertEquals("36.0KM/H", text(R.id.txtSpeed));
        assertEquals("36.0KM/H", text(R.id.txtHudSpeed));
        // On the car dial in km/h the needle's rotation is 49 degrees plus the speed: 49 + 36 =
        // 85.
        assertEquals(49 + 36, needleAngle(), 0.01);
        fix(46.951, 7.44, 540, 20, 0, 5);
        assertEquals("72.0KM/H", text(R.id.txtSpeed));
        assertEquals(49 + 72, needleAngle(), 0.01);

        // This press pauses tracking and the next, 1.1 s later, resumes it, so at least 1000 ms is
        // recorded as paused.
        click(R.id.btnStart);
        assertEquals("TRACKING PAUSED", text(R.id.btnTrackingState));
        Thread.sleep(1100);
        click(R.id.btnStart);
        fix(46.952, 7.44, 540, 0, 0, 5);
        // Latitude 46.95 to 46.952 is 0.002 degrees, about 222.4 m, shown as 0.22 KM; the max
        // speed keeps the earlier 20 m/s as 72.0 KM/H.
        assertEquals("0.22 KM", text(R.id.txtDistance));
        assertEquals("72.0 KM/H", text(R.id.txtMaxSpeed));
        assertEquals("540 METER", text(R.id.txtAltitude));

        click(R.id.btnEnd);
        assertEquals("Your track has been saved successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("TRACKING OFF", text(R.id.btnTrackingState));
        List<Trip> trips = new Select().from(Trip.class).execute();
        assertEquals(1, trips.size());
        // The stored trip keeps metres and m/s, 222.4 and 20, and all three fixes are kept as
        // route points.
        assertEquals(222.4, trips.get(0).distanceInMeters, 0.5);
        assertEquals(20, trips.get(0).maxSpeed, 0);
        assertTrue(trips.get(0).pausedTimeInMilliSeconds >= 1000);
        assertEquals(3, JsonUtils.toLatLngList(new JSONArray(trips.get(0).arrPoints)).size());

        click(R.id.btnTabLibrary);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMLibraryActivity.class.getName(), opened.getComponent().getClassName());
        RecyclerView list = Robolectric.buildActivity(SMLibraryActivity.class, opened).setup().get().findViewById(R.id.recyclerView);
        // The list in this second activity is measured and laid out by hand so its first row
        // exists as a child.
        list.measure(320, 470);
        list.layout(0, 0, 320, 470);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("0.22km", ((TextView) list.getChildAt(0).findViewById(R.id.txtDistance)).getText().toString());
    }

    @Test
    public void endWhilePausedCountsThePauseAsPausedNotAsTravel() throws Exception {
        click(R.id.btnStart);
        click(R.id.btnStart);
        Thread.sleep(1100);
        click(R.id.btnEnd);
        Trip trip = new Select().from(Trip.class).executeSingle();
        // Ending while paused adds the pause to paused time and leaves the travel time equal to
        // the elapsed time.
        assertTrue(trip.pausedTimeInMilliSeconds >= 1000);
        assertEquals(trip.timeElapsed, trip.timeTravel);
    }

    @Test
    public void leavingDuringATripStopsTheClockAndDisconnects() throws Exception {
        click(R.id.btnStart);
        controller.pause().stop().destroy();
        TextView elapsed = activity.findViewById(R.id.txtTimeElapsed);
        // The elapsed-time text is blanked after destroy; if it is still blank two seconds later,
        // nothing updates it any more.
        elapsed.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", elapsed.getText().toString());
        // mGoogleApiClient is private and read by reflection.
        assertFalse(((GoogleApiClient) field(SMMainActivity.class, "mGoogleApiClient").get(activity)).isConnected());
    }

    @Test
    public void carAndBikeDialsInKmhAndMphAreKept() throws Exception {
        fix(46.95, 7.44, 540, 10, 0, 5);
        assertEquals(R.drawable.sm_car_kmh, dial());
        click(R.id.btnBike);
        assertEquals(R.drawable.sm_bike_kmh, dial());
        // The bike dial in km/h scales the speed by 2.5: 49 + 36 × 2.5 = 139 degrees.
        assertEquals(49 + 36 * 2.5, needleAngle(), 0.01);
        click(R.id.btnImperial);
        // In imperial units 10 m/s shows as 22.3MPH, and 540 m as 1771 FEET, cut rather than
        // rounded from 1771.65.
        assertEquals("22.3MPH", text(R.id.txtSpeed));
        assertEquals("1771 FEET", text(R.id.txtAltitude));
        assertEquals(R.drawable.sm_bike_mph, dial());
        // The bike dial in mph scales by 5 and the car dial in mph by 2.
        assertEquals(49 + 22.3 * 5, needleAngle(), 0.01);
        click(R.id.btnCar);
        assertEquals(R.drawable.sm_car_mph, dial());
        assertEquals(49 + 22.3 * 2, needleAngle(), 0.01);

        // Reloading the app manager shows that the last choices, car and imperial, were stored.
        CompassFragmentTest.restartAppManager();
        assertFalse(AppManager.getInstance().isBike);
        assertFalse(AppManager.getInstance().isMetric);
    }

    @Test
    public void hudShowsTheSpeedMirrored() {
        TextView hud = activity.findViewById(R.id.txtHudSpeed);
        click(R.id.btnHud);
        assertEquals(View.VISIBLE, hud.getVisibility());
        // A vertical scale of -1 shows the text mirrored top to bottom.
        assertEquals(-1, hud.getScaleY(), 0);
        click(R.id.btnHud);
        assertEquals(View.GONE, hud.getVisibility());
    }

    @Test
    public void speedLimitAlertsSoundOutsideTheLimitsAndBackClosesThePanel() throws Exception {
        click(R.id.btnSpeedLimit);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speedLimitView).getVisibility());
        // Alert 1 is the upper limit: its marker, gauge child 1, shows while the lower marker
        // stays hidden.
        turnOnAlert(1, 50);
        assertTrue(activity.findViewById(R.id.btnSpeedLimit).isSelected());
        assertEquals(View.VISIBLE, gauge(1).getVisibility());
        assertEquals(View.INVISIBLE, gauge(0).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // For a 50 km/h limit the upper marker turns to 49 + 50 + 1 = 100 degrees.
        assertEquals(49 + 50 + 1, gauge(1).getRotation(), 0.01);

        // 20 m/s is 72 km/h, over the 50 limit.
        fix(46.95, 7.44, 540, 20, 0, 5);
        assertTrue("72 km/h is over 50", alertPlaying());
        fix(46.95, 7.44, 540, 10, 0, 5);
        assertFalse(alertPlaying());
        // Alert 0 is the lower limit; 5 m/s is 18 km/h, under 30.
        turnOnAlert(0, 30);
        fix(46.95, 7.44, 540, 5, 0, 5);
        assertTrue("18 km/h is under 30", alertPlaying());
        fix(46.95, 7.44, 540, 0, 0, 5);
        assertFalse("standing still sounds no alert", alertPlaying());

        // Back first closes the open limit panel instead of leaving.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.speedLimitView).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tabsSwitchThePanels() {
        click(R.id.btnTabCompass);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layCompass).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layTrack).getVisibility());
        click(R.id.btnTabWeather);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layWeather).getVisibility());
        assertTrue(activity.findViewById(R.id.btnTabWeather).isSelected());
        click(R.id.btnTabTrack);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layTrack).getVisibility());
        assertFalse(activity.findViewById(R.id.btnTabWeather).isSelected());
    }

    @Test
    public void compassHeadingWithMagneticOrTrueNorthAndGpsLabels() {
        // Facing east gives a heading of 90E.
        CompassFragmentTest.faceEast(30);
        assertEquals("90E", text(R.id.txtHeading));

        fix(47.5, -122.25, 50, 0, 45, 5);
        // 47.5 is 47°30'0'' and -122.25 is 122°15'0'' W; the fifth fix value, 45, is the GPS
        // course.
        assertEquals("LAT:47°30'0'' N", text(R.id.txtLat));
        assertEquals("LON:122°15'0'' W", text(R.id.txtLng));
        assertEquals("COURSE 45.0°GPS", text(R.id.txtGPSCourse));
        click(R.id.btnTrueNorth);
        assertTrue(AppManager.getInstance().isTrueNorth);
        assertTrue(activity.findViewById(R.id.btnTrueNorth).isSelected());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                .setValues(new float[]{-30, 0, -40}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        // The expected heading is 90 plus the declination at the fix's position and the current
        // time, cut to an int. Every non-digit is stripped from the label before comparing.
        float declination = new GeomagneticField(47.5f, -122.25f, 50, System.currentTimeMillis()).getDeclination();
        assertEquals((int) (90 + declination), Integer.parseInt(text(R.id.txtHeading).replaceAll("\\D", "")));
    }

    @Test
    public void weatherPanelShowsTheServersWeatherInCelsiusThenFahrenheit() throws Exception {
        // A local stub server answers the weather requests; it is stopped in finally so the port
        // is free for other tests.
        HttpServer server = WeatherServer.start(WeatherServer.PORT);
        try {
            click(R.id.btnTabWeather);
            fix(46.95, 7.44, 540, 0, 0, 5);
            // The weather shows after a fix; the wait ends once the server's city, Bern, is
            // displayed.
            waitFor(() -> text(R.id.txtCity).equals("Bern"));
            assertEquals("Clouds", text(R.id.txtCondition));
            assertEquals("3°", text(R.id.txtTemp));
            assertEquals("C", text(R.id.txtTempType));
            assertEquals("L -1°", text(R.id.txtLow));
            assertEquals("WIND: 11.1 km/h    DIR.: W 250°", text(R.id.txtSpeedDir));
            assertEquals("VISIBILITY: 10.00 km", text(R.id.txtVisibility));
            assertTrue(text(R.id.txtSunriseSunset), text(R.id.txtSunriseSunset).matches("SUNRISE: \\d+:\\d\\d [AP]M   SUNSET: \\d+:\\d\\d [AP]M"));
            click(R.id.btnFaren);
            // The temperature type changes only after a wait, and the choice is stored in the
            // settings.
            waitFor(() -> text(R.id.txtTempType).equals("F"));
            assertEquals("H 41°", text(R.id.txtHigh));
            assertFalse(AppManager.getInstance().isCelsius);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void phoneHeldSidewaysShowsTheTurnedTripPanel() throws Exception {
        // The orientation listener is private, so it is called directly with angles instead of
        // through sensors.
        OrientationEventListener listener = (OrientationEventListener) field(SMMainActivity.class, "myOrientationEventListener").get(activity);
        click(R.id.btnStart);
        // Three seconds of tracking give the elapsed-time label a value to compare with its
        // sideways copy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // 85 degrees counts as sideways: the landscape panel shows, turned 270 degrees, with the
        // same elapsed time.
        listener.onOrientationChanged(85);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layLandRoot).getVisibility());
        assertEquals(270, activity.findViewById(R.id.layLand).getRotation(), 0);
        assertEquals(text(R.id.txtTimeElapsed), text(R.id.txtTimeElapsed1));
        // 5 degrees counts as upright and hides the panel again.
        listener.onOrientationChanged(5);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layLandRoot).getVisibility());
    }

    @Test
    public void mapSlidesInAndBackClosesItThenExitsOnASecondPress() {
        View map = activity.findViewById(R.id.fragContainer);
        // The map container starts one width to the right, off screen, and slides to 0 within 400
        // ms.
        assertEquals(map.getWidth(), map.getX(), 0);
        click(R.id.btnMap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, map.getX(), 0);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(map.getWidth(), map.getX(), 0);
        // With the map closed, back first warns with a toast and only the next press finishes.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutLocationItAsksForItAndComesBackOnceAllowed() {
        controller.pause().stop().destroy();
        // Location is denied once the first screen is gone, and a new screen is then built.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(SMMainActivity.class).setup();
        activity = controller.get();
        // Without location the screen finishes and starts the permission screen instead.
        assertTrue(activity.isFinishing());
        Intent asked = shadowOf(activity).getNextStartedActivity();
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, asked).setup().get();
        permissions.btnAllow_Click(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Request code 100 with both results 0, PERMISSION_GRANTED, starts the speedometer again
        // and finishes the permission screen.
        permissions.onRequestPermissionsResult(100, new String[0], new int[]{0, 0});
        assertEquals(SMMainActivity.class.getName(), shadowOf(permissions).getNextStartedActivity().getComponent().getClassName());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void locationSwitchedOffOpensItsSettings() {
        controller.pause().stop().destroy();
        // With both the GPS and network providers off, the screen opens the location settings for
        // a result.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        controller = Robolectric.buildActivity(SMMainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void alertKeepsFollowingFixesAfterLeavingAndAgainAfterComingBack() throws Exception {
        click(R.id.btnSpeedLimit);
        turnOnAlert(1, 50);
        // While only paused, fixes still reach the alert.
        controller.pause();
        fix(46.95, 7.44, 540, 20, 0, 5);
        assertTrue(alertPlaying());
        // Once stopped, 5 m/s (18 km/h) is within the 50 upper limit, the only limit on, so the
        // alert goes quiet.
        controller.stop();
        fix(46.95, 7.44, 540, 5, 0, 5);
        assertFalse("18 km/h is within the limit", alertPlaying());
        // After coming back the speed label follows fixes again, and 36 km/h sounds no alert.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        fix(46.95, 7.44, 540, 10, 0, 5);
        assertEquals("36.0KM/H", text(R.id.txtSpeed));
        assertFalse(alertPlaying());
    }
}
