/*
 * Robolectric tests of the GPS-stamp camera screen, driven through its views with a shadowed back
 * camera whose Camera.Parameters the tests read to see what the activity applied. setUp clears the
 * AppManager and FileManager singletons, grants camera and location permissions, and describes the
 * camera's focus, white balance and exposure options. Tests that need saved settings change them
 * in another screen, destroy it, clear AppManager with restart, and only then build this activity,
 * so the values are read back from storage. Location fixes come from CompassFragmentTest.fix, and
 * asynchronous work such as saving photos is awaited by polling or by advancing the main looper.
 */
package com.elnoro.smarttools.gps_stamp;

import static com.elnoro.smarttools.CameraActivityTest.addCamera;
import static com.elnoro.smarttools.CameraActivityTest.backCamera;
import static com.elnoro.smarttools.CameraActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnoro.smarttools.CompassFragmentTest;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.SettingsActivity;
import com.elnoro.smarttools.speedometer.SMMainActivity;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.utils.FileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/**
 * The GPS-stamp camera on a phone whose back camera zooms to 4x, focuses, and offers exposure and
 * white balance; camera, location and storage are allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsStampMainActivityTest {
    /**
     * Kept so tearDown and restartScreen can run the full pause, stop, destroy lifecycle; null
     * until start runs.
     */
    private ActivityController<GpsStampMainActivity> controller;
    private GpsStampMainActivity activity;
    /**
     * Parameters object of the shadowed back camera; its getters show what the activity set on the
     * camera.
     */
    private Camera.Parameters parameters;

    @Before
    public void setUp() throws Exception {
        restart(AppManager.class);
        restart(FileManager.class);
        // Storage is not granted here; deniedStorageShowsPanelAndBackTwiceLeaves reports the
        // denial to the activity itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The string lists the focus modes the back camera offers.
        parameters = backCamera("auto,continuous-picture");
        // The third value, cloudy-daylight, is the one the white balance list test selects as
        // "Cloudy".
        parameters.set("whitebalance-values", "auto,daylight,cloudy-daylight");
        // An exposure range of -4 to 4 lets the reset check that compensation rises back after the
        // light slider lowered it.
        parameters.set("min-exposure-compensation", "-4");
        parameters.set("max-exposure-compensation", "4");
    }

    @After
    public void tearDown() {
        // Tests that fail before start leave controller null, so there is nothing to destroy.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** A new process: the singleton is made again from what was saved. */
    static void restart(Class<?> singleton) throws Exception {
        // Every class passed here must declare a static field named instance, or getDeclaredField
        // throws NoSuchFieldException.
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        // The null receiver targets the static field; the next getInstance call builds a fresh
        // object.
        instance.set(null, null);
    }

    private void start() {
        // setup() drives create, start and resume; the idle after it runs work the activity posted
        // while starting.
        controller = Robolectric.buildActivity(GpsStampMainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void restartScreen() {
        // Used to check that overlay toggles survive a new activity instance.
        controller.pause().stop().destroy();
        start();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Camera camera() throws Exception {
        // cameraLoader is private, so reflection reaches the Camera whose shadow can fire the
        // autofocus callback.
        Field loader = GpsStampMainActivity.class.getDeclaredField("cameraLoader");
        loader.setAccessible(true);
        return ((com.elnoro.smarttools.gps_stamp.utils.CameraLoader) loader.get(activity)).getCamera();
    }

    private static void touch(View view, int action, float x) {
        // Down time 0 and the current uptime are enough here; y is the view's vertical middle, so
        // only x chooses the slider position.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void captureOnFixStampsCoordinatesInChosenFormat() throws Exception {
        // In the settings the user opens the coordinate formats and picks degrees, minutes, seconds.
        GpsStampSettingsActivity settings = Robolectric.buildActivity(GpsStampSettingsActivity.class).setup().get();
        ((View) settings.findViewById(R.id.btnSelectedCoordinates).getParent()).performClick();
        // The settings row starts the format picker; the recorded intent is replayed to build it.
        Intent formats = shadowOf(settings).getNextStartedActivity();
        DisplayingCoordinatesActivity picker = Robolectric.buildActivity(DisplayingCoordinatesActivity.class, formats).setup().get();
        RecyclerView list = picker.findViewById(R.id.recView);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 3 is the degrees, minutes, seconds row: 46.5 becomes 46°30'0.000" because 0.5 ×
        // 60 = 30 minutes.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();

        start();
        // Arguments used here: latitude 46.5, longitude 7.25, altitude 540 m, accuracy 5 m.
        CompassFragmentTest.fix(46.5, 7.25, 540, 0, 0, 5);
        assertEquals("46°30'0.000\"N", text(R.id.txtLat));
        assertEquals("7°15'0.000\"E", text(R.id.txtLng));
        view(R.id.btnCapture).performClick();
        // The newest photo becomes the gallery button's thumbnail.
        ImageView thumbnail = (ImageView) view(R.id.imgGallery);
        // Saving finishes off the click, so the test polls until the gallery button shows a
        // thumbnail.
        waitFor(() -> thumbnail.getDrawable() != null);
        // Exactly one file must exist in SMART_TOOLS after the single capture.
        File[] photos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SMART_TOOLS").listFiles();
        assertEquals(1, photos.length);

        // The photo is the capture layout: the picture with the stamp's panel over it.
        View stamp = view(R.id.layInfoSettings);
        // The stamp panel must be a direct child of the capture layout for it to appear in the
        // saved picture.
        assertTrue(((ViewGroup) view(R.id.captureLayout)).indexOfChild(stamp) >= 0);
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        // The saved photo has the capture layout's exact pixel size.
        assertEquals(view(R.id.captureLayout).getWidth(), photo.getWidth());
        assertEquals(view(R.id.captureLayout).getHeight(), photo.getHeight());
        // Samples 2 px inside the panel's top-left corner, and the picture near its bottom middle,
        // away from the panel.
        int panel = photo.getPixel(stamp.getLeft() + 2, stamp.getTop() + 2);
        int picture = photo.getPixel(photo.getWidth() / 2, photo.getHeight() - 2);
        // Blue values more than 10 apart show that the panel is drawn over the picture rather than
        // missing.
        assertTrue(Math.abs(Color.blue(panel) - Color.blue(picture)) > 10);

        thumbnail.performClick();
        // Tapping the thumbnail opens the gallery.
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photoThatCannotBeWrittenIsNotAddedToTheAlbum() throws Exception {
        start();
        view(R.id.btnCapture).performClick();
        // The filtered frame is written first; then a folder takes the stamped photo's name.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SMART_TOOLS");
        // Polls until the first file appears, since capture writes on its own schedule; listFiles
        // returns null while the folder is missing.
        File[] frames;
        while ((frames = album.listFiles()) == null || frames.length == 0)
            Thread.sleep(10);
        // The pause assumes the frame file is finished before it is swapped out.
        Thread.sleep(200);
        // Replacing the file with a directory of the same name makes the later write of the
        // stamped photo fail.
        assertTrue(frames[0].delete() && frames[0].mkdir());
        // Idle lets the failure's toast be posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to save the photo", ShadowToast.getTextOfLatestToast());
        // getPath(0) returns null: the failed photo never entered FileManager's list.
        assertEquals(null, FileManager.getInstance().getPath(0));
    }

    @Test
    public void fixesStillArriveAfterAPauseWithoutStop() {
        start();
        // A dialog covers the screen for a moment, then goes.
        controller.pause();
        // Idling between pause and resume lets any work queued by the pause run before resuming.
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        CompassFragmentTest.fix(46.5, 7.25, 540, 0, 0, 5);
        // Decimal degrees, the default format, show that the fix reached the screen after resume.
        assertEquals("46.500000°", text(R.id.txtLat));
    }

    @Test
    public void stampFormatStaysItsOwnWhileTheCompassAndSpeedometerChangeTheirs() throws Exception {
        RecyclerView formats = Robolectric.buildActivity(DisplayingCoordinatesActivity.class).setup().get().findViewById(R.id.recView);
        // Row 5 lies below the first screen, so the list is scrolled and laid out before its
        // holder is looked up.
        formats.scrollToPosition(5);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 5 is UTM; for 46.5°N 7.25°E the zone is floor((7.25 + 180) / 6) + 1 = 32 and the
        // latitude band is T, giving the "32T" prefix checked below.
        formats.findViewHolderForAdapterPosition(5).itemView.performClick();
        // The compass tool's settings pick DMM, then the speedometer's map page moves on to degrees.
        ActivityController<SettingsActivity> compass = Robolectric.buildActivity(SettingsActivity.class).setup();
        compass.get().findViewById(R.id.btnDegree2).performClick();
        compass.pause().stop().destroy();
        ActivityController<SMMainActivity> speedometer = Robolectric.buildActivity(SMMainActivity.class).setup();
        speedometer.get().findViewById(R.id.btnMap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        speedometer.get().findViewById(R.id.btnNextCord).performClick();
        speedometer.pause().stop().destroy();
        // Reloading AppManager from storage proves the other tools really saved cordType 2 before
        // the stamp screen starts.
        restart(AppManager.class);
        assertEquals(2, AppManager.getInstance().cordType);

        start();
        CompassFragmentTest.fix(46.5, 7.25, 540, 0, 0, 5);
        // The stamp still shows UTM, so its format is stored apart from cordType.
        assertEquals("UTM", text(R.id.lblLat));
        assertTrue(text(R.id.txtLat), text(R.id.txtLat).startsWith("32T"));
    }

    @Test
    public void settingsChangeStampLinesAndAreKept() throws Exception {
        ActivityController<GpsStampSettingsActivity> settings = Robolectric.buildActivity(GpsStampSettingsActivity.class).setup();
        // The stamp format starts as decimal degrees.
        assertEquals("Dec Degs", ((TextView) settings.get().findViewById(R.id.btnSelectedCoordinates)).getText().toString());
        ((ViewGroup) settings.get().findViewById(R.id.date_toggle)).getChildAt(1).performClick();
        ((ViewGroup) settings.get().findViewById(R.id.time_toggle)).getChildAt(1).performClick();
        settings.get().findViewById(R.id.displayingGmtTimeSwitch).performClick();
        settings.get().findViewById(R.id.displayingAddressSwitch).performClick();
        settings.pause().stop().destroy();
        // Destroying the settings screen and then clearing AppManager makes the camera read the
        // toggles back from storage.
        restart(AppManager.class);

        start();
        CompassFragmentTest.fix(46.5, 7.25, 540, 0, 0, 5);
        // The date toggle's second option gives weekday plus dd.MM.yyyy in upper case, e.g. MONDAY
        // 05.02.2024.
        String today = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.US).format(new Date()).toUpperCase(Locale.US);
        assertEquals(today, text(R.id.txtDate));
        // The time toggle's second option gives a 12-hour local time with AM or PM.
        assertTrue(text(R.id.txtTime), text(R.id.txtTime).matches("LOCAL \\d\\d:\\d\\d [AP]M"));
        assertEquals(View.GONE, view(R.id.txtGMTTime).getVisibility());
        assertEquals(View.GONE, view(R.id.txtAddress).getVisibility());
        // Turning off GMT time and address leaves the coordinate line unchanged.
        assertEquals("46.500000°", text(R.id.txtLat));
    }

    @Test
    public void slidersZoomAndExposeWhileHeldAndResetReturns() throws Exception {
        start();
        View zoom = view(R.id.zoomSlider);
        // Holding the zoom slider at its right end for 250 ms drives zoom to the top value, 4.0x.
        touch(zoom, MotionEvent.ACTION_DOWN, zoom.getWidth());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        touch(zoom, MotionEvent.ACTION_UP, zoom.getWidth());
        assertEquals("4.0x", text(R.id.txtZoom));
        // The camera receives zoom index 1 for 4.0x.
        assertEquals(1, parameters.getZoom());

        View light = view(R.id.lightSlider);
        // Holding the light slider at its left end for 50 ms moves exposure from 50% to 40%.
        touch(light, MotionEvent.ACTION_DOWN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(light, MotionEvent.ACTION_UP, 0);
        assertEquals("40%", text(R.id.txtExposure));
        // Stored to prove the reset raises compensation again.
        int darker = parameters.getExposureCompensation();

        ((ViewGroup) view(R.id.bottomViews)).getChildAt(1).performClick();
        // The reset button returns zoom to 1.0x at index 0 and exposure to 50%.
        assertEquals("1.0x", text(R.id.txtZoom));
        assertEquals(0, parameters.getZoom());
        assertEquals("50%", text(R.id.txtExposure));
        assertTrue(parameters.getExposureCompensation() > darker);
    }

    @Test
    public void whiteBalanceListSetsChosenLight() throws Exception {
        start();
        // The white balance list is placed inside dialogContainer rather than shown as a separate
        // dialog.
        view(R.id.txtLightMode).performClick();
        ListView list = (ListView) ((ViewGroup) view(R.id.dialogContainer)).getChildAt(0);
        // Row 2 is labelled "Cloudy" and maps to the third camera value, cloudy-daylight.
        assertEquals("Cloudy", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
        list.performItemClick(null, 2, 2);
        assertEquals("cloudy-daylight", parameters.getWhiteBalance());
        // Choosing an item empties the container, closing the list.
        assertEquals(0, ((ViewGroup) view(R.id.dialogContainer)).getChildCount());
    }

    @Test
    public void withAutoFocusOffTapFocusesThereOnNextTick() throws Exception {
        start();
        // One click turns autofocus off; the button then reads OFF.
        view(R.id.focusBtn).performClick();
        assertEquals("OFF", text(R.id.focusBtn));
        // The camera preview is the first child of the root layout.
        View preview = ((ViewGroup) view(R.id.layRoot)).getChildAt(0);
        // A down event at (100, 150) on the preview shows the focus marker there at once and sets
        // focus mode to auto.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 150, 0));
        ImageView marker = (ImageView) view(R.id.imgFocus);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());

        // A second after the tap the clock's next tick starts the focus pass; its result shows,
        // then the marker goes.
        Thread.sleep(1100);
        // Advancing the looper one second lets the clock's tick request autofocus; the callback
        // below then reports success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        // Success swaps the marker to the focus_succeed drawable.
        assertEquals(R.drawable.focus_succeed, shadowOf(marker.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second hides the marker.
        assertEquals(View.GONE, marker.getVisibility());
    }

    @Test
    public void compassTurnsAndOverlayTogglesAreKept() throws Exception {
        // The compass sensors must exist before the activity starts, so it can find them.
        CompassFragmentTest.addCompassSensors();
        start();
        CompassFragmentTest.faceEast(30);
        // The course reads 90E when the device faces east.
        assertEquals("90E", text(R.id.txtCourse));

        // Turns the road overlay and compass off and the grid on, then checks that all three
        // survive restartScreen.
        view(R.id.roadBtn).performClick();
        view(R.id.compassBtn).performClick();
        view(R.id.btnGrid).performClick();
        assertEquals(View.GONE, view(R.id.road).getVisibility());
        restartScreen();
        assertEquals(View.GONE, view(R.id.road).getVisibility());
        assertEquals(View.GONE, view(R.id.layCompass).getVisibility());
        assertTrue(view(R.id.btnGrid).isSelected());
        // The road toggle still works after the restart, turning the overlay back on.
        view(R.id.roadBtn).performClick();
        assertEquals(View.VISIBLE, view(R.id.road).getVisibility());
    }

    @Test
    public void torchGoesOffWhenSwitchingToFrontCamera() {
        // The flash button only turns the torch on when the device reports a camera flash.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Camera id 1 faces front; switching must open it.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        start();
        view(R.id.flashBtn).performClick();
        assertEquals("ON", text(R.id.txtFlash));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        view(R.id.btnSwitchCamera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The torch state reads OFF after the switch, since the front camera is now in use.
        assertEquals("OFF", text(R.id.txtFlash));
    }

    @Test
    public void deniedStorageShowsPanelAndBackTwiceLeaves() {
        start();
        // The denial is delivered directly, as if the system had answered the storage request.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The info panel shows the capture_permission message.
        assertEquals(View.VISIBLE, view(R.id.layInfo).getVisibility());
        assertEquals(activity.getString(R.string.capture_permission), text(R.id.txtInfo));
        // The first back only closes the panel.
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.layInfo).getVisibility());
        // The second back only warns; the activity must still be running.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        // The third back, right after the warning, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
