/*
 * Robolectric tests that start the night-mode camera screen and drive it through clicks, held
 * buttons, sliders, touches and simulated accelerometer events. They check selected buttons, the
 * back camera's parameters, the middle pixel of the filtered preview and of saved photos, the
 * album folder and the intents the screen starts. setUp prepares shared state before any activity
 * exists. Each test then calls start() itself, after any set-up the screen must see at launch,
 * such as an extra camera, an album photo, the flash feature or an accelerometer. tearDown ends
 * the activity only when a test has built one.
 */
package com.elnoro.smarttools.nightmode;

import static com.elnoro.smarttools.CameraActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.elnoro.smarttools.CameraActivityTest;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.nightmode.utils.FilesManager;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The night-mode camera, started from its launcher entry on a phone whose back camera zooms to 4x
 * and focuses; the camera is allowed. The camera gives a mid-grey frame here.
 */
@RunWith(RobolectricTestRunner.class)
public class NightModeMainActivityTest {
    /**
     * Null until start() runs; tearDown checks it.
     */
    private ActivityController<NightModeMainActivity> controller;
    private NightModeMainActivity activity;
    /**
     * The back camera's parameters as returned by the set-up helper; tests read zoom, flash mode
     * and focus mode from it to see what the screen applied.
     */
    private Camera.Parameters parameters;

    @Before
    public void setUp() throws Exception {
        CameraActivityTest.restartFileManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // External storage becomes the parent of the public Pictures folder, so the album the
        // screen writes lands inside the folder these tests list.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // The FileProvider works its folders out once in a process; each test has its own storage.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it can only be reached and emptied by reflection, and
        // this happens before any activity asks the FileProvider for a URI.
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        // The supported focus modes are passed as one comma-separated string.
        parameters = CameraActivityTest.backCamera("auto,continuous-picture,continuous-video");
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy need the resumed state that start() leaves, so a test that
        // pauses must resume again before it ends.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private void start() {
        controller = Robolectric.buildActivity(NightModeMainActivity.class).setup();
        activity = controller.get();
        // Runs the work the activity posted to the main thread while starting, so the first
        // assertions see the set-up views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Camera camera() throws Exception {
        // cameraLoader is private. The camera is looked up on every call rather than kept, so a
        // test that switches cameras reads the one held now.
        Field loader = NightModeMainActivity.class.getDeclaredField("cameraLoader");
        loader.setAccessible(true);
        return ((com.elnoro.smarttools.gps_stamp.utils.CameraLoader) loader.get(activity)).getCamera();
    }

    /** The middle pixel of the filtered preview. */
    private int preview() {
        // The filtered preview is the first child of the root layout. The centre pixel is read
        // because the frame is uniform grey and the centre keeps clear of the edges.
        GPUImageView view = (GPUImageView) ((ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0);
        Bitmap picture = view.getGPUImage().getBitmapWithFilterApplied();
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /** Shoots and returns the middle pixel of the saved photo. */
    private int photo() throws Exception {
        // The count is taken before the click, so the wait ends only once the new photo has
        // reached the manager.
        int count = FileManager.getInstance().getFilesCount();
        click(R.id.btnCapture);
        CameraActivityTest.waitFor(() -> FileManager.getInstance().getFilesCount() > count);
        // Index 0 is read as the photo just taken; the assertions depend on the newest file coming
        // first.
        Bitmap photo = BitmapFactory.decodeFile(FileManager.getInstance().getPath(0));
        return photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
    }

    private static void hold(View button, Duration time) {
        // The touch lands at 10,10, inside the button. Between down and up the main looper runs
        // for the given time, so every repeat the button posts while held is carried out.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(time);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // A further second lets any step still pending after the release finish before the text is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Sensor accelerometer() {
        // Must be added before start() so the activity finds an accelerometer when it registers
        // for one.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors().addSensor(sensor);
        return sensor;
    }

    private static ShadowSensorManager sensors() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    }

    private static void tilt(Sensor accelerometer, float x, float y) {
        // x and y are the gravity components: 9.8 on y is an upright phone, 9.8 on x a phone
        // turned on its side.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, 0}).build());
    }

    @Test
    public void redPhotoIsRedderThanStandardPhotoOfSameFrame() throws Exception {
        // The album's photo from an earlier day shows as the thumbnail at once.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                RuntimeEnvironment.getApplication().getString(R.string.folder_name));
        // The file name follows a date-and-time pattern and the content is a 4x4 JPEG, enough for
        // the screen to show a thumbnail.
        album.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(album, "20240101_120000.jpg"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        start();
        // The test waits for the thumbnail's drawable instead of asserting right after start().
        waitFor(() -> ((ImageView) activity.findViewById(R.id.imgGallery)).getDrawable() != null);
        assertTrue(activity.findViewById(R.id.btnNoColor).isSelected());
        int standard = photo();
        // With no colour filter the grey frame stays grey: red and green differ by less than 10.
        assertTrue(Math.abs(Color.red(standard) - Color.green(standard)) < 10);

        // Choosing red must deselect the no-colour button, since only one colour filter is
        // selected at a time.
        click(R.id.btnRed);
        assertTrue(activity.findViewById(R.id.btnRed).isSelected());
        assertFalse(activity.findViewById(R.id.btnNoColor).isSelected());
        int red = photo();
        // The same frame through the red filter gains more than 50 in red and loses more than 50
        // in green.
        assertTrue(Color.red(red) > Color.red(standard) + 50);
        assertTrue(Color.green(red) < Color.green(standard) - 50);
    }

    @Test
    public void recordingPausedOnceEndsAsOneVideoInGallery() throws Exception {
        start();
        click(R.id.btnPlay);
        // The gallery button is disabled while recording and enabled again after saving, which the
        // wait below relies on.
        assertFalse(activity.findViewById(R.id.imgGallery).isEnabled());
        click(R.id.btnPause);
        Thread.sleep(5);
        click(R.id.btnPlay);
        // What the recorder wrote into the two segments (Robolectric's writes nothing).
        List<String> segments = FilesManager.getExternalTempFilesStringList();
        // One pause gives two recorded segments, one before it and one after.
        assertEquals(2, segments.size());
        for (int i = 0; i < 2; i++)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(segments.get(i)),
                    MediaFormat.createVideoFormat("video/avc", 320, 568), new byte[]{(byte) (i + 1), 7});
        // The segments carry the sample bytes {1, 7} and {2, 7}, so the joined file shows both
        // their order and that nothing was dropped.
        click(R.id.btnStop);
        // Idling one second and then waiting for the gallery button to be enabled covers the
        // joining work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> activity.findViewById(R.id.imgGallery).isEnabled());

        File[] album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.folder_name)).listFiles();
        assertEquals(1, album.length);
        assertTrue(album[0].getName().endsWith(".mp4"));
        // The single mp4 holds the two segments' samples in order, {1, 7} then {2, 7}.
        assertArrayEquals(new byte[]{1, 7, 2, 7}, Files.readAllBytes(album[0].toPath()));
        // The segment files are gone once merged.
        assertTrue(FilesManager.getExternalTempFilesStringList().isEmpty());
        // The video is registered in the media store's video collection.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());

        // A duration of 125000 ms is 125 s, which the gallery cell shows as 02:05.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(FileManager.getInstance().getUriForPosition(0))), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        click(R.id.imgGallery);
        // The click starts two activities: the first intent opens the photo viewer, and the
        // second, read on the next line, opens the gallery.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        View cell = ((RecyclerView) gallery.findViewById(R.id.recView)).getChildAt(0);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.iconVideo).getVisibility());
        assertEquals("02:05", ((TextView) cell.findViewById(R.id.txtLength)).getText().toString());

        NightModePhotoViewActivity pages = Robolectric.buildActivity(NightModePhotoViewActivity.class, viewer).setup().get();
        ViewGroup page = (ViewGroup) ((ViewGroup) pages.findViewById(R.id.viewPager)).getChildAt(0);
        // The page's second child is the play control; it starts a generic video viewer with
        // ACTION_VIEW.
        page.getChildAt(1).performClick();
        Intent play = shadowOf(pages).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void whiteBalanceFollowsButtonsAndSwitchedCamera() throws Exception {
        // Camera 1 is added as a front camera before start, so the switch button has a second
        // camera to open.
        CameraActivityTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        start();
        assertTrue(activity.findViewById(R.id.btnAuto).isSelected());
        click(R.id.btnCloudy);
        assertTrue(activity.findViewById(R.id.btnCloudy).isSelected());
        assertFalse(activity.findViewById(R.id.btnAuto).isSelected());
        assertEquals(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT, camera().getParameters().getWhiteBalance());

        click(R.id.btnSwitchCamera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The white balance chosen before switching is applied again to the newly opened camera.
        assertEquals(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT, camera().getParameters().getWhiteBalance());
        click(R.id.btnSwitchCamera1);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void holdingZoomAndAmplificationStepsFasterAndFaster() throws Exception {
        start();
        assertEquals("1.00X", text(R.id.txtZoom));
        // Held 0.65 s: six steps of 0.1, 0.2, ... 0.6, to 3.1x: the camera's 2x and the rest scaled.
        hold(activity.findViewById(R.id.btnZoomPlus), Duration.ofMillis(650));
        assertEquals("3.10X", text(R.id.txtZoom));
        // The camera's own zoom index is 1 while the label shows 3.10X; the rest comes from
        // scaling the preview.
        assertEquals(1, parameters.getZoom());

        assertEquals("28.57%", text(R.id.txtExp));
        int before = preview();
        hold(activity.findViewById(R.id.btnAmpPlus), Duration.ofMillis(250));
        assertEquals("37.14%", text(R.id.txtExp));
        // A 0.25 s hold raises amplification from 28.57% to 37.14% and brightens the grey preview
        // by more than 50 in red.
        assertTrue(Color.red(preview()) > Color.red(before) + 50);
    }

    @Test
    public void slidersSetContrastAndSaturation() {
        start();
        // Red is chosen first so the contrast and saturation changes act on a coloured preview.
        click(R.id.btnRed);
        ((SeekBar) activity.findViewById(R.id.contrastSeekBar)).setProgress(0);
        int flat = preview();
        // With contrast at its lowest, the red channel sits between 180 and 200.
        assertTrue(Color.red(flat) > 180 && Color.red(flat) < 200);
        ((SeekBar) activity.findViewById(R.id.saturationSeekBar)).setProgress(0);
        int grey = preview();
        // Saturation at its lowest then brings red and green within 3 of each other, a grey image.
        assertTrue(Math.abs(Color.red(grey) - Color.green(grey)) < 3);
    }

    @Test
    public void torchTurnsOnAndOffWhenLeaving() {
        // The flash feature is reported before start, so it is in place when the screen launches.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start();
        click(R.id.btnFlash);
        assertTrue(activity.findViewById(R.id.btnFlash).isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        // Leaving the screen switches the torch off.
        controller.pause();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
        // Resumed again so that tearDown's pause is valid.
        controller.resume();
    }

    @Test
    public void crossHairColourAndFocusSettingsKeptAfterRestart() {
        start();
        click(R.id.btnTarget);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgTarget).getVisibility());
        click(R.id.btnGreen);
        click(R.id.focusButton);

        // The activity is torn down and built again; anything still shown as chosen after this was
        // stored and read back.
        controller.pause().stop().destroy();
        start();
        assertFalse(activity.findViewById(R.id.btnTarget).isSelected());
        // The horizontal crosshair line stays hidden while the target is off.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewHorizontal).getVisibility());
        assertTrue(activity.findViewById(R.id.btnGreen).isSelected());
        assertFalse(activity.findViewById(R.id.focusButton).isSelected());
        click(R.id.btnTarget);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgTarget).getVisibility());
    }

    @Test
    public void tapFocusesWhenAutoFocusIsOffAndMovingRefocusesWhenOn() throws Exception {
        Sensor accelerometer = accelerometer();
        start();
        // Turns continuous auto focus off, so a tap on the preview focuses at that point.
        click(R.id.focusButton);
        View preview = ((ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0);
        // A tap at 100,150 shows the focus marker and sets the focus mode to auto.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 150, 0));
        ImageView marker = activity.findViewById(R.id.imgFocus);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        // The focus starts once the phone has kept still for a second.
        Camera camera = camera();
        waitFor(() -> shadowOf(camera).hasRequestedAutoFocus());
        // A successful focus result swaps the marker to the success image.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(R.drawable.focus_succeed, shadowOf(marker.getDrawable()).getCreatedFromResId());

        // With auto focus back on, two readings that differ by 2 on x count as the phone moving,
        // which leads to a new focus request.
        click(R.id.focusButton);
        tilt(accelerometer, 0, 9.8f);
        tilt(accelerometer, 2, 9.8f);
        waitFor(() -> shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void turningPhoneTurnsIconsAndLabels() {
        Sensor accelerometer = accelerometer();
        start();
        // Gravity along x is a phone on its side; icons and labels turn by 90 degrees, so the
        // looper runs a second before they are read.
        tilt(accelerometer, 9.8f, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(90, activity.findViewById(R.id.btnFlash).getRotation(), 0);
        assertEquals(90, activity.findViewById(R.id.txtZoom).getRotation(), 0);
        tilt(accelerometer, 0, 9.8f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, activity.findViewById(R.id.btnFlash).getRotation(), 0);
    }

    @Test
    public void deniedPermissionPanelOpensSettingsAndBackTwiceLeaves() {
        start();
        // A refused storage permission under request code 200 shows the info panel with the
        // recording-permission text.
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layInfo).getVisibility());
        assertEquals(activity.getString(R.string.record_permission), text(R.id.txtInfo));
        // Turning on hides the panel and opens this app's details page in the system settings.
        click(R.id.btnTurnOn);
        assertEquals(View.GONE, activity.findViewById(R.id.layInfo).getVisibility());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The first back press only warns with a toast; the second finishes the activity.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
