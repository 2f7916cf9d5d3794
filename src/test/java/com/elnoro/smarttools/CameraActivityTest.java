/*
 * Robolectric tests that drive CameraActivity end to end on a simulated phone. setUp resets the
 * settings and file singletons by reflection, grants camera and location, points external storage
 * at the parent of Pictures, and registers a back camera whose Parameters object is kept so tests
 * can read the zoom, focus and flash the activity set. Each test arranges extra sensors, cameras,
 * flash or settings first and calls start() only after that. It then feeds GPS fixes, sensor
 * events, clicks and permission results, and checks views, saved files and started intents. The
 * static helpers are public so the other screen tests reuse the same phone.
 */
package com.elnoro.smarttools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elnoro.smarttools.ler.LerSettingsActivity;
import com.elnoro.smarttools.nightmode.GalleryActivity;
import com.elnoro.smarttools.nightmode.NightModePhotoViewActivity;
import com.elnoro.smarttools.utils.FileManager;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

/**
 * The geo camera, started as the speedometer's and ler's camera buttons start it, on a phone whose
 * back camera zooms to 4x and focuses; camera and location are allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Stays null until start() runs, which lets tearDown skip a test that failed before the
     * activity was built.
     */
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    /**
     * The back camera's Parameters from setUp; tests assert on it after the activity changes zoom,
     * focus mode or flash.
     */
    private Camera.Parameters parameters;

    @Before
    public void setUp() throws Exception {
        // Drops the settings singleton, and on the next line the album singleton, so that state
        // left by an earlier test in the same JVM does not leak into this one.
        CompassFragmentTest.restartAppManager();
        restartFileManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // As on a phone, Pictures lies in the shared storage that the FileProvider hands out from.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Offering both "auto" and "continuous-picture" lets the tap-to-focus test see the mode
        // switch to auto.
        parameters = backCamera("auto,continuous-picture");
    }

    /**
     * The phone's only camera: a back one with 1x, 2x and 4x zoom and these focus modes (the GPS-stamp
     * and night-mode tests' too). The parameters it returns stay the camera's for the next open.
     */
    public static Camera.Parameters backCamera(String focusModes) {
        // Removes cameras registered by earlier tests, such as the front camera added by the
        // switch test, so the phone starts with exactly one camera.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        // Three ratios are listed, so max-zoom 2 below is the index of the last one (100, 200, 400
        // are indexes 0, 1, 2).
        parameters.set("zoom-ratios", "100,200,400");
        parameters.set("max-zoom", "2");
        parameters.set("focus-mode-values", focusModes);
        // Released here because the activity opens camera 0 itself when it starts.
        camera.release();
        return parameters;
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** A new process: the album list is read again from the folder. */
    public static void restartFileManager() throws Exception {
        // Nulls the static instance, so the next getInstance builds a fresh one.
        Field instance = FileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Every camera added here gets orientation 90, whichever way it faces.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so it is visible and
        // listening when the test continues.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        // Runs the work the activity posted to the main thread while starting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, so a field inherited from
        // a superclass is not found here.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    private Camera camera() throws Exception {
        // Two reflective steps: the activity's mCamera holder first, then the android Camera
        // stored in its mCameraInstance.
        return field(field(activity, "mCamera"), "mCameraInstance");
    }

    /** Lets background work (saving, loading the thumbnail, geocoding) finish for up to 5 s. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms. Sleeping gives background threads time to run, and idling
        // delivers any results they posted to the main looper.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    private static ShadowSensorManager sensors() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    }

    private static Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Must be called before start() so the activity finds the sensor when it registers its
        // listeners.
        sensors().addSensor(sensor);
        return sensor;
    }

    /**
     * Depth-first search that checks the view itself first and returns the first match, or null
     * when the tree holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Shoots, types the description, answers OK; returns the album's one photo. */
    private File capture(String description) throws Exception {
        activity.findViewById(R.id.btnCapture).performClick();
        // The description dialog appears only after the shot, so the test waits for it instead of
        // reading it at once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(description);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the save that the OK button posts finish before the album folder is listed.
        shadowOf(Looper.getMainLooper()).idle();
        File[] album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "SAMPLESOFT_COMPASS").listFiles();
        // Assumes the album was empty before this shot; a second photo in the folder would fail
        // here.
        assertEquals(1, album.length);
        return album[0];
    }

    @Test
    public void captureOnFixWritesStampedPhotoAndThumbnail() throws Exception {
        start();
        // Arguments are lat, lng, alt, speed, bearing, accuracy. For example, 46.5 gives 46°30'
        // and 7.25 gives 7°15', which the stamp should show.
        CompassFragmentTest.fix(46.5, 7.25, 540, 0, 45, 5);
        File photo = capture("Summit");

        assertTrue(photo.getName().endsWith(".jpg"));
        assertEquals("46°30'0'' N 7°15'0'' E", text(R.id.txtLat1));
        assertEquals("540 M", text(R.id.lblAlt1));
        assertEquals("Summit", text(R.id.txtDescPort));
        // The photo is the screen-sized capture layout, the stamp's dark band standing out from
        // the picture (under Robolectric's drawing, a band of colour without its text).
        View stamped = activity.findViewById(R.id.layPort);
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        // The saved JPEG keeps the pixel size of layPort, which shows it is a render of that
        // layout.
        assertEquals(stamped.getWidth(), bitmap.getWidth());
        assertEquals(stamped.getHeight(), bitmap.getHeight());
        // The value is passed as the message so a failure shows the measured spread.
        assertTrue(String.valueOf(spread(bitmap)), spread(bitmap) > 10);

        ImageView thumbnail = activity.findViewById(R.id.imgGallery);
        // The thumbnail is loaded in the background, hence the wait.
        waitFor(() -> thumbnail.getDrawable() != null);
    }

    /** How far the lightest pixel of the photo's middle column is from the darkest (sum of R, G, B). */
    private static int spread(Bitmap bitmap) {
        // 765 is 3 × 255, the largest possible sum, so any pixel lowers darkest. For example, a
        // black band (0) beside a mid-grey picture (384) gives a spread of 384.
        int darkest = 765, lightest = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int pixel = bitmap.getPixel(bitmap.getWidth() / 2, y);
            darkest = Math.min(darkest, Color.red(pixel) + Color.green(pixel) + Color.blue(pixel));
            lightest = Math.max(lightest, Color.red(pixel) + Color.green(pixel) + Color.blue(pixel));
        }
        return lightest - darkest;
    }

    @Test
    public void withTheWatermarkOffInLersSettingsThePhotoIsThePictureAlone() throws Exception {
        // Switches the watermark off from ler's settings screen before the camera starts, so the
        // camera must read the saved choice when it is built.
        Robolectric.buildActivity(LerSettingsActivity.class).setup().get().findViewById(R.id.btnOff).performClick();
        start();
        CompassFragmentTest.fix(46.5, 7.25, 540, 0, 45, 5);
        Bitmap photo = BitmapFactory.decodeFile(capture("Summit").getPath());
        // A spread under 3 means the middle column is nearly one colour, so no dark band was
        // drawn.
        assertTrue(String.valueOf(spread(photo)), spread(photo) < 3);
    }

    @Test
    public void landscapeCaptureTurnsPictureOnlyOnce() throws Exception {
        // Added before start() so the activity picks up the accelerometer when it starts
        // listening.
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        start();
        // The phone is turned with its left side up.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{-9.81f, 0, 0}).build());
        // An empty description is enough here; only the orientation of the result is checked.
        Bitmap photo = BitmapFactory.decodeFile(capture("").getPath());
        assertTrue(photo.getWidth() > photo.getHeight());
        // The picture goes in as the portrait screen showed it; then the whole photo turns.
        Bitmap picture = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgLand)).getDrawable()).getBitmap();
        assertTrue(picture.getHeight() > picture.getWidth());
    }

    @Test
    public void galleryListsPhotoAndViewerSharesAndDeletesIt() throws Exception {
        start();
        File photo = capture("");
        // Opened again later, the camera shows the album's newest photo as the thumbnail.
        controller.pause().stop().destroy();
        restartFileManager();
        start();
        ImageView thumbnail = activity.findViewById(R.id.imgGallery);
        // The thumbnail only appears once the newest photo has been loaded from the folder.
        waitFor(() -> thumbnail.getDrawable() != null);
        thumbnail.performClick();
        // The click starts two activities. The first intent read here is the viewer's and the
        // second is the gallery grid's.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), grid.getComponent().getClassName());
        // Position 0 is the album's only photo.
        assertEquals(0, viewer.getIntExtra("pos", -1));

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, grid).setup().get();
        assertEquals(1, ((RecyclerView) gallery.findViewById(R.id.recView)).getAdapter().getItemCount());

        NightModePhotoViewActivity pages = Robolectric.buildActivity(NightModePhotoViewActivity.class, viewer).setup().get();
        assertEquals("1/1", ((TextView) pages.findViewById(R.id.txtTitle)).getText().toString());
        pages.findViewById(R.id.btnShare).performClick();
        // Share goes through a chooser, so the actual send intent is the one in EXTRA_INTENT.
        Intent share = shadowOf(pages).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI maps the Pictures folder to the provider's "pictures" path, which only
        // matches because setUp put external storage at the parent of Pictures.
        assertEquals("content://com.elnoro.smarttools.provider/pictures/SAMPLESOFT_COMPASS/" + photo.getName(), stream.toString());

        pages.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(photo.exists());
        assertEquals(0, FileManager.getInstance().getFilesCount());
        // With the last photo gone, the viewer closes itself.
        assertTrue(pages.isFinishing());
    }

    @Test
    public void previewZoomsUpTo30xAndBrightensWithExposure() throws Exception {
        start();
        SeekBar zoom = activity.findViewById(R.id.seekBarZoom);
        // Progress 39 shows X 4.0 while the camera is at index 1.
        zoom.setProgress(39);
        assertEquals("X 4.0", text(R.id.txtZoom));
        assertEquals(1, parameters.getZoom());
        // Progress 299 shows X 30.0, but the camera stops at index 2, the max-zoom from
        // backCamera.
        zoom.setProgress(299);
        assertEquals("X 30.0", text(R.id.txtZoom));
        assertEquals(2, parameters.getZoom());

        View button = activity.findViewById(R.id.btnNV);
        // The night-vision button opens the exposure controls and changes the preview filter.
        button.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layExp).getVisibility());
        ((SeekBar) activity.findViewById(R.id.seekBarExposure)).setProgress(20);
        // With exposure progress 20 the mid-grey frame comes out white (255); clicking the button
        // again brings it back to 128.
        assertEquals(255, previewGrey());
        button.performClick();
        assertEquals(128, previewGrey());
    }

    /** The middle of the filtered picture; the camera gives a mid-grey frame here. */
    private int previewGrey() throws Exception {
        // Reads the activity's GPUImageView by reflection and renders its current frame through
        // the active filter.
        Bitmap picture = ((GPUImageView) field(activity, "mGPUImageView")).getGPUImage().getBitmapWithFilterApplied();
        return Color.red(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
    }

    @Test
    public void tapOnPreviewFocusesWithMarker() throws Exception {
        start();
        // The camera preview is the first child of layRoot.
        View preview = ((ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0);
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 150, 0));
        // The finger moves 5 px between down and up, and the test expects that still to count as a
        // tap.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 105, 150, 0));
        ImageView marker = activity.findViewById(R.id.imgFocus);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(R.drawable.focus, shadowOf(marker.getDrawable()).getCreatedFromResId());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());

        // Reports a successful autofocus through the shadow, as the hardware would.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        assertEquals(R.drawable.focus_succeed, shadowOf(marker.getDrawable()).getCreatedFromResId());
        // One second later the marker hides itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, marker.getVisibility());
    }

    @Test
    public void torchButtonTurnsTorchOnAndOff() {
        // The flash feature must be declared before start(), because the torch button depends on
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start();
        View torch = activity.findViewById(R.id.btnFlash);
        torch.performClick();
        assertTrue(torch.isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        torch.performClick();
        assertFalse(torch.isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
    }

    @Test
    public void oneCameraWithoutFlashHidesSwitchAndSaysSo() {
        // setUp gives only a back camera and no flash feature, so the switch button is hidden and
        // the flash button only shows a toast.
        start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnSwitchCamera).getVisibility());
        activity.findViewById(R.id.btnFlash).performClick();
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReopensCameraWithZoomReset() throws Exception {
        start();
        Camera before = camera();
        ((SeekBar) activity.findViewById(R.id.seekBarZoom)).setProgress(299);
        activity.findViewById(R.id.btnRefresh).performClick();
        // Refresh releases the old camera and opens a new one, which shows up here as a different
        // instance.
        assertTrue(shadowOf(before).isReleased());
        assertNotSame(before, camera());
        assertEquals("X 1.0", text(R.id.txtZoom));
        // The zoom label and the camera index both go back to 1x and 0.
        assertEquals(0, parameters.getZoom());
    }

    @Test
    public void switchButtonTurnsToFrontCameraAndBack() {
        // A front camera with id 1 is added next to setUp's back camera, before start(), so the
        // switch button is shown.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        start();
        View button = activity.findViewById(R.id.btnSwitchCamera);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Each click reopens the other camera; getLastOpenedCameraId tells which one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        button.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void deniedStoragePanelClosesOnBackOrOpensSettings() {
        start();
        View panel = activity.findViewById(R.id.layPermissionInfo);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A denied storage result for request code 100 brings up the explanation panel.
        activity.onRequestPermissionsResult(100, storage, denied);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back first closes the panel instead of the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(100, storage, denied);
        ((ViewGroup) panel).getChildAt(1).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:com.elnoro.smarttools", settings.getDataString());
    }

    @Test
    public void closesWithoutCameraPermission() {
        // Denied before start(), so the activity finishes as it is created.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        start();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = MapFragmentTest.ShadowGeocoderWithoutService.class)
    public void withoutAGeocodingServiceTheEmptyAddressLineIsHidden() throws Exception {
        start();
        CompassFragmentTest.fix(46.5, 7.25, 540, 0, 45, 5);
        // Waits because the address lookup runs in the background.
        waitFor(() -> activity.findViewById(R.id.txtAddress).getVisibility() == View.GONE);
    }

    @Test
    public void overlayFollowsFixAddressCompassAndClock() throws Exception {
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        start();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Bundesplatz 3, Bern");
        // The geocoder is stubbed after start() but before the fix, so the lookup that the fix
        // triggers returns this address.
        shadowOf((Geocoder) field(activity, "geocoder")).setFromLocation(Collections.singletonList(address));

        CompassFragmentTest.fix(46.5, 7.25, 540, 0, 45, 5);
        assertEquals("46°30'0'' N 7°15'0'' E", text(R.id.txtLat));
        assertEquals("COURSE 45° GPS", text(R.id.txtGPSCourse));
        assertEquals("540 M", text(R.id.lblAlt));
        assertEquals("5.0 M", text(R.id.lblAccur));
        // The overlay shows the address in upper case.
        waitFor(() -> text(R.id.txtAddress).equals("BUNDESPLATZ 3, BERN"));

        // Thirty readings are enough for the compass filter to settle at east.
        CompassFragmentTest.faceEast(30);
        assertEquals("90°E", text(R.id.txtCourse));

        TextView clock = activity.findViewById(R.id.txtDateTime);
        // Blanking the clock and then advancing one second proves that a timer writes it again, in
        // HH:mm:ss, three spaces, then dd.MM.yyyy.
        clock.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d   \\d\\d\\.\\d\\d\\.\\d{4}"));
    }
}
