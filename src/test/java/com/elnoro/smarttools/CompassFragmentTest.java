/*
 * Robolectric tests of the compass page in MainActivity. setUp resets the settings singleton,
 * grants fine location and registers an accelerometer, magnetometer and barometer before building
 * the activity, so the page finds them when it starts listening. Tests feed GPS fixes through
 * fix() and sensor events through the shadow sensor manager, then check text views, the settings
 * in AppManager, visibility and backgrounds. fix, faceEast, restartAppManager and
 * addCompassSensors are public statics that the camera tests also use.
 */
package com.elnoro.smarttools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoro.smarttools.utils.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.time.Duration;

/** The compass tool's Compass page, in MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class CompassFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The shadow of the application's SensorManager; tests send events through it to every
     * registered listener.
     */
    private ShadowSensorManager sensors;
    private Sensor accelerometer, magnetometer, barometer;

    /** A new process: the settings singleton is made again from what was saved. */
    public static void restartAppManager() throws Exception {
        // Clearing the static instance makes the next getInstance build the settings again.
        Field instance = AppManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A second later, the device's GPS reports a fix. */
    public static void fix(double lat, double lng, double alt, float speed, float bearing, float accuracy) {
        // Advancing the main looper one second before each fix spaces consecutive calls a second
        // apart, which the refresh test relies on to pass the hold-back on fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(alt);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAccuracy(accuracy);
        // Wall-clock and elapsed-realtime stamps from now make the fix look current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the location to every registered listener; the idle below then runs what those
        // listeners posted.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        restartAppManager();
        Context context = RuntimeEnvironment.getApplication();
        // Only fine location is granted here; the page needs nothing more for these tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sensors = shadowOf(context.getSystemService(SensorManager.class));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        // All three sensors exist before the activity is built, so it can register with each of
        // them.
        sensors.addSensor(barometer);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Gives the phone an accelerometer and a magnetometer; before a screen starts listening. */
    public static void addCompassSensors() {
        // Unlike setUp, this touches only the shared SensorManager and is meant to be called
        // before another screen starts.
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /**
     * A flat phone whose top points east: the field's horizontal part points to its left. The
     * compasses' filters start from zero and need about 23 readings before gravity is strong enough.
     */
    public static void faceEast(int readings) {
        SensorManager manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        for (int i = 0; i < readings; i++) {
            // Each reading is one gravity event for a flat phone (9.81 on z) followed by one
            // magnetometer event.
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 9.81f}).build());
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{-30, 0, -40})
                    .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        }
    }

    @Test
    public void fixShowsReadoutInMetricThenImperial() {
        // Speed 10 m/s shows as 36.0 km/h (10 × 3.6). In imperial, 5 m reads 16.4 ft, 4000 m reads
        // 13123 ft, and 10 m/s (about 22.37 mph) reads 22.3.
        fix(46.5, 7.25, 4000, 10, 45, 5);
        assertEquals("46°30'0'' N", text(R.id.txtLat));
        assertEquals(" 45.0°", text(R.id.txtCourse));
        assertEquals("+/- 5.0 METER", text(R.id.txtAccuracy));
        assertEquals("4000 M", text(R.id.txtAlt));
        assertEquals("36.0 KM/H", text(R.id.txtSpeed));
        assertEquals("LOW", text(R.id.txtDensity));

        // The unit toggle is stored in AppManager, and the readout is rewritten straight away.
        activity.findViewById(R.id.txtImperialMetric).performClick();
        assertFalse(AppManager.getInstance().isMetric);
        assertEquals("+/- 16.4 FEET", text(R.id.txtAccuracy));
        assertEquals("13123 FT", text(R.id.txtAlt));
        assertEquals("22.3 MPH", text(R.id.txtSpeed));
    }

    @Test
    public void coordinateFormatFollowsSettings() throws Exception {
        // cordType 2 prints decimal degrees, so -33.5 becomes -33.500000°. With 1, 151.25 becomes
        // 151°15'.
        AppManager.getInstance().cordType = 2;
        fix(-33.5, 151.25, 10, 0, 0, 5);
        assertEquals("-33.500000°", text(R.id.txtLat));
        AppManager.getInstance().cordType = 1;
        fix(-33.5, 151.25, 10, 0, 0, 5);
        assertEquals("151°15'", text(R.id.txtLng));
    }

    @Test
    public void dialTurnsWithHeadingAndTrueNorthAddsDeclination() {
        faceEast(30);
        assertEquals("90E", text(R.id.txtHeading));

        // A fix gives the page a position at which to compute declination.
        fix(47.6, -122.3, 50, 0, 0, 5);
        // Computes the expected declination with the same platform model, the same position and
        // about the same time.
        GeomagneticField field = new GeomagneticField(47.6f, -122.3f, 50, System.currentTimeMillis());
        activity.findViewById(R.id.txtMagneticTrue).performClick();
        assertTrue(AppManager.getInstance().isTrueNorth);
        // One more reading so the heading is redrawn with true north applied.
        faceEast(1);
        // Strips everything but digits from the heading and compares it with 90 plus the
        // declination, truncated to an int.
        assertEquals((int) (90 + field.getDeclination()), Integer.parseInt(text(R.id.txtHeading).replaceAll("\\D", "")));
    }

    @Test
    public void bubbleMovesWithTilt() {
        ImageView bubble = activity.findViewById(R.id.imgLeveler);
        int rest = bubble.getLeft();
        // Sixty readings of gravity partly along x let the filtered tilt settle so the bubble
        // moves right of its rest position.
        for (int i = 0; i < 60; i++)
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{4, 0, 8.9f}).build());
        assertTrue(((RelativeLayout.LayoutParams) bubble.getLayoutParams()).leftMargin > rest);
    }

    @Test
    public void pressureAndFieldStrengthFromSensors() {
        // A barometer reading of 1013.25 prints with three decimals and "mbar".
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[]{1013.25f}).build());
        assertEquals("1013.250 mbar", text(R.id.txtBarPres));

        View panel = activity.findViewById(R.id.layCalibration);
        // A field of (30, 40, 0) has a magnitude of √(900 + 1600) = 50 µT. Low accuracy also
        // raises the calibration panel.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                .setValues(new float[]{30, 40, 0}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW).build());
        assertEquals("50 \u03BCT", text(R.id.txtMagneticField));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back first closes the calibration panel instead of the activity.
        activity.onBackPressed();
        assertEquals("back closes the calibration panel first", View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pressureAndFieldStopWhileLeftAndGoOnAfterComingBack() {
        // While paused, the page should ignore both readings, so the old text stays.
        controller.pause();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[]{1013.25f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                .setValues(new float[]{30, 40, 0}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        assertFalse(text(R.id.txtBarPres).contains("1013"));
        assertFalse(text(R.id.txtMagneticField).startsWith("50"));

        // After resume the barometer listener is live again.
        controller.resume();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[]{1013.25f}).build());
        assertEquals("1013.250 mbar", text(R.id.txtBarPres));
    }

    @Test
    public void headingTrackerShowsArcFromStart() {
        faceEast(30);
        // Starting the tracker records the current heading, 90, as the start of the arc; a second
        // click hides the arc again.
        activity.findViewById(R.id.btnHeading).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.arcView).getVisibility());
        assertEquals("90", text(R.id.txtStartHeading));
        activity.findViewById(R.id.btnHeading).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.arcView).getVisibility());
    }

    @Test
    public void themeButtonCyclesTheme() {
        // One click moves themeType from its start value to 1, which shows as a plain black
        // background with no bitmap.
        activity.findViewById(R.id.btnThemes).performClick();
        assertEquals(1, AppManager.getInstance().themeType);
        ImageView bg = activity.findViewById(R.id.bgTheme);
        assertNull(((BitmapDrawable) bg.getDrawable()).getBitmap());
        assertEquals(Color.BLACK, ((ColorDrawable) bg.getBackground()).getColor());
    }

    @Test
    public void themePickedInSettingsShowsOnReturn() {
        activity.findViewById(R.id.btnSettings).performClick();
        // The main activity is paused while the settings screen, built from the captured intent,
        // picks the green theme.
        controller.pause();
        Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup()
                .get().findViewById(R.id.btnGreen).performClick();
        // Resume reloads the theme, so the new background colour shows without restarting the
        // activity.
        controller.resume();
        ImageView bg = activity.findViewById(R.id.bgTheme);
        assertEquals(Color.parseColor("#1a422c"), ((ColorDrawable) bg.getBackground()).getColor());
    }

    @Test
    public void settingsButtonOpensSettingsAndRefreshBlanksReadout() {
        activity.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        fix(46.5, 7.25, 400, 0, 0, 5);
        // Refresh blanks the readout. The first fix after it is still withheld, and only the next
        // one, a second later, shows again.
        activity.findViewById(R.id.btnRefresh).performClick();
        assertEquals("", text(R.id.txtLat));
        fix(46.5, 7.25, 400, 0, 0, 5);
        assertEquals("fixes are held back for 1.3 s", "", text(R.id.txtLat));
        fix(46.5, 7.25, 400, 0, 0, 5);
        assertEquals("46°30'0'' N", text(R.id.txtLat));
    }
}
