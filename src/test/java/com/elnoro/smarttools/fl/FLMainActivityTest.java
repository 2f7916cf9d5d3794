/*
 * Tests FLMainActivity under Robolectric. Camera 0 and an accelerometer and magnetometer are
 * registered before the activity is built. Tests drag the slide switch and the roller with
 * synthetic touch events and read the torch mode from the shadow camera manager. torchBecomes only
 * sleeps and never idles the main looper, so it expects the torch to be switched off the main
 * thread. Other tests check the compass dial's rotation matrix and the two-press back exit.
 */
package com.elnoro.smarttools.fl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.elnoro.smarttools.CompassFragmentTest;
import com.elnoro.smarttools.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FLMainActivityTest {
    private ActivityController<FLMainActivity> controller;
    private FLMainActivity activity;
    /**
     * Kept so the torch mode of camera 0 can be read after the activity changes it.
     */
    private ShadowCameraManager cameras;
    private ShadowSensorManager sensors;
    private Sensor accelerometer, magnetometer;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        cameras = shadowOf(context.getSystemService(CameraManager.class));
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        sensors = shadowOf(context.getSystemService(SensorManager.class));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        controller = Robolectric.buildActivity(FLMainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Sends down, move and up events at times 0, 10 and 20 ms, with move and up at the same point,
     * so the view sees one straight swipe.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * getTorchMode throws NullPointerException while the mode for camera 0 has never been set;
     * this helper reads that as off.
     */
    private boolean torch() {
        try {
            return cameras.getTorchMode("0");
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    /**
     * Checks the torch every 10 ms of wall-clock time and returns true as soon as it matches on,
     * or false once millis have passed.
     */
    private boolean torchBecomes(boolean on, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
            if (torch() == on)
                return true;
        return false;
    }

    private void switchOn() {
        View laySwitch = activity.findViewById(R.id.laySwitch);
        // The drag starts 5 px above the switch's bottom and ends one height above its top, past
        // the upper end.
        drag(laySwitch, 10, laySwitch.getHeight() - 5, 10, -laySwitch.getHeight());
    }

    @Test
    public void slideSwitchTurnsTorchOnAndOff() throws Exception {
        View light = activity.findViewById(R.id.imgLight);
        View laySwitch = activity.findViewById(R.id.laySwitch);
        assertEquals(View.INVISIBLE, light.getVisibility());

        switchOn();
        // The knob ends at y 0, the top of its parent.
        assertEquals(0f, activity.findViewById(R.id.icKnob).getY(), 0.1f);
        assertEquals(View.VISIBLE, light.getVisibility());
        assertTrue("torch on", torchBecomes(true, 2000));

        // The drag runs from near the top to twice the height below it, pushing the switch back
        // down.
        drag(laySwitch, 10, 5, 10, 2 * laySwitch.getHeight());
        assertEquals(View.INVISIBLE, light.getVisibility());
        assertTrue("torch off", torchBecomes(false, 2000));
    }

    @Test
    public void rollerSetsStrobeAndBackToSteadyLight() throws Exception {
        switchOn();
        assertTrue(torchBecomes(true, 2000));
        RollerView roller = activity.findViewById(R.id.roll);

        // 300 px gives level 3: the torch toggles every 700 ms.
        drag(roller, 0, 10, 300, 10);
        // getStep reports the full 300 px dragged.
        assertEquals(300f, roller.getStep(), 0f);
        // Sampling for 1600 ms covers more than two 700 ms toggles, so both torch states must be
        // seen.
        Set<Boolean> seen = new HashSet<>();
        for (long end = System.currentTimeMillis() + 1600; System.currentTimeMillis() < end; Thread.sleep(10))
            seen.add(torch());
        assertEquals("the strobe switches the torch off and on", 2, seen.size());

        // Back to level 0: steady light.
        drag(roller, 300, 10, 0, 10);
        assertTrue(torchBecomes(true, 2000));
        Thread.sleep(900);
        assertTrue("steady light", torch());
    }

    @Test
    public void compassDialTurnsAgainstHeading() {
        CompassFragmentTest.faceEast(30);
        Animation rotation = activity.findViewById(R.id.imgCompass).getAnimation();
        // Gives the animation sizes of 100 px for the view and its parent, which getTransformation
        // needs before it can be sampled.
        rotation.initialize(100, 100, 100, 100);
        Transformation t = new Transformation();
        rotation.getTransformation(0, t);
        // The matrix is read at the point the rotation has reached after 1000 ms.
        rotation.getTransformation(1000, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        // atan2 of the matrix's sine entry (m[3]) and cosine entry (m[0]) gives the rotation
        // angle. Facing east (90°), the dial turns by -90°, within 1°.
        assertEquals(-90, Math.toDegrees(Math.atan2(m[3], m[0])), 1);
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        // The first press shows the toast and does not finish the activity.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // After 2.1 s the first press has expired, so this press counts as a new first press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse("the window closed after 2 s", activity.isFinishing());

        // A second press within two seconds of the previous one finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
