/*
 * Robolectric tests of MGMainActivity, the camera magnifier. setUp resets FileManager, grants the
 * camera and registers camera 0 with preset zoom, focus, white balance and exposure values and an
 * 8x8 preview. Later assertions read the same `parameters` object to see what the activity has set
 * on the camera, so a test that changes it must do so before start(). hold() drives the sliders by
 * time, showPicture() feeds preview frames, and camera() and preview() reach private fields by
 * reflection. Every test calls start() before using these helpers, because tearDown destroys the
 * controller that start() creates.
 */
package com.elnoro.smarttools.magnifier;

import static com.elnoro.smarttools.CameraActivityTest.field;
import static com.elnoro.smarttools.CameraActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnoro.smarttools.CameraActivityTest;
import com.elnoro.smarttools.CameraPermissionActivity;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.nightmode.GalleryActivity;
import com.elnoro.smarttools.utils.FileManager;

import jp.co.cyberagent.android.gpuimage.GPUImageViewCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The magnifier on a phone whose back camera zooms to 4x, focuses, sets white balance and exposure
 * and gives 8x8 pictures; the camera is allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class MGMainActivityTest {
    private ActivityController<MGMainActivity> controller;
    private MGMainActivity activity;
    private Camera.Parameters parameters;

    @Before
    public void setUp() throws Exception {
        // A fresh FileManager keeps photos counted in an earlier test from showing up in this one.
        CameraActivityTest.restartFileManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Clearing the list leaves only camera 0 unless a test adds a camera of its own.
        ShadowCamera.clearCameraInfo();
        // A camera whose pictures come upright (Robolectric's bitmaps don't turn).
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The camera is opened here only to fill in its parameters before the activity opens it.
        Camera camera = Camera.open(0);
        parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        // Ratios are in hundredths, so the camera offers 1x, 2x and 4x, and max-zoom 2 is the
        // index of the 4x ratio.
        parameters.set("zoom-ratios", "100,200,400");
        parameters.set("max-zoom", "2");
        parameters.set("focus-mode-values", "auto,continuous-picture,continuous-video");
        parameters.set("whitebalance-values", "auto,daylight,cloudy-daylight");
        parameters.set("whitebalance", "auto");
        // Exposure compensation runs in whole steps from -4 to 4, with 0 as neutral.
        parameters.set("min-exposure-compensation", "-4");
        parameters.set("max-exposure-compensation", "4");
        // The 8x8 preview size matches the frames that showPicture builds.
        parameters.setPreviewSize(8, 8);
        // Released so that the activity can open the same camera itself.
        camera.release();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void start() {
        controller = Robolectric.buildActivity(MGMainActivity.class).setup();
        activity = controller.get();
        // The idle lets camera setup posted during start run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Holds the slider at a point (0 left end, 1 right end) while it reports so many times. */
    private void hold(int id, float at, int reports) {
        View slider = activity.findViewById(id);
        // The touch point is a fraction of the slider's width, so 1 is the right end and 0 the
        // left.
        float x = slider.getWidth() * at;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The slider reports once on the press and again every 100 ms while held. Three reports
        // therefore need 200 ms between down and up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100 * (reports - 1)));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
    }

    private Camera camera() throws Exception {
        // Reflection on the private fields cameraLoader and camera, so renaming either of them
        // breaks every test that uses this helper.
        return field(field(activity, "cameraLoader"), "camera");
    }

    /** The camera's next picture: a white frame round a black middle, its colour pushed to red by v. */
    private void showPicture(int v) throws Exception {
        // A YUV 4:2:0 frame needs 8*8*3/2 = 96 bytes: 64 for brightness and 32 for colour. All of
        // them start at v.
        byte[] frame = new byte[8 * 8 * 3 / 2];
        Arrays.fill(frame, (byte) v);
        // i%8%7 is 0 in columns 0 and 7 and i/8%7 is 0 in rows 0 and 7. The outer ring of the
        // first 64 bytes is set to 255 and the inner 6x6 to 0, while the 32 colour bytes keep v; v
        // of 128 leaves the picture grey.
        for (int i = 0; i < 64; i++)
            frame[i] = (byte) (i % 8 % 7 == 0 || i / 8 % 7 == 0 ? 255 : 0);
        shadowOf(camera()).invokePreviewCallback(frame);
    }

    private Bitmap preview() throws Exception {
        // The bitmap is read with the filter applied, so changes to the saturation slider show up
        // in it.
        return ((GPUImageViewCamera) field(activity, "mGPUImageView")).getGPUImage().getBitmapWithFilterApplied();
    }

    @Test
    public void withoutCameraPermissionScreenAsksAndGrantReturnsToMagnifier() {
        // Denial overrides the grant made in setUp, so the magnifier sees no camera permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        start();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        CameraPermissionActivity screen = Robolectric.buildActivity(CameraPermissionActivity.class, next).setup().get();
        // The permission screen's first content child is the message and its second is the button
        // that asks for the permission.
        ViewGroup content = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.camera_permission), ((TextView) content.getChildAt(0)).getText().toString());

        content.getChildAt(1).performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
        // Request code 100 with a denial keeps the screen open; the grant that follows starts the
        // magnifier again and finishes the screen.
        screen.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(screen.isFinishing());
        screen.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MGMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void photoAt2xLandsInAlbumAndGalleryListsIt() throws Exception {
        // A camera without zoom: the picture is scaled.
        parameters.set("zoom-supported", "false");
        // The parameter change comes before start(), since the activity reads the camera's
        // features when it opens it.
        start();
        showPicture(128);
        // One report raises the zoom from 1.0x to 2.0x.
        hold(R.id.zoomSlider, 1, 1);
        assertEquals("2.0x", text(R.id.txtZoom));
        activity.findViewById(R.id.btnCapture).performClick();
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "APPGOZILLA_MAGNIFIER");
        // The photo is saved off the calling thread, so waitFor polls until FileManager counts it.
        waitFor(() -> FileManager.getInstance().getFilesCount() == 1);
        assertEquals(1, album.list().length);
        // The white frame lies outside the magnified middle.
        Bitmap photo = BitmapFactory.decodeFile(album.listFiles()[0].getPath());
        // At 2x only the centre 4 by 4 pixels of the 8x8 frame fill the photo, and those all lie
        // in the black middle.
        assertTrue(Color.red(photo.getPixel(0, 0)) < 64);

        // Opened again later, the magnifier reads the album and shows its newest photo.
        controller.pause().stop().destroy();
        // FileManager is restarted so that the new activity has to find the photo in the album
        // again.
        CameraActivityTest.restartFileManager();
        start();
        ImageView thumbnail = activity.findViewById(R.id.imgGallery);
        // The thumbnail loads asynchronously, so the click waits until it has a drawable.
        waitFor(() -> thumbnail.getDrawable() != null);
        thumbnail.performClick();
        // The viewer opens at the newest photo over the grid; the last started comes first.
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("pos", -1));
        Intent grid = shadowOf(activity).getNextStartedActivity();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, grid).setup().get();
        // The grid intent, built into a real GalleryActivity, lists exactly the one photo.
        assertEquals(1, ((RecyclerView) gallery.findViewById(R.id.recView)).getAdapter().getItemCount());
    }

    @Test
    public void zoomStopsAt30xBeyondCameraAndResetBringsBackZoomLightAndColour() {
        start();
        // Forty reports would reach 41x, but the shown zoom stops at 30.0x while the camera's own
        // zoom stops at index 2, its 4x ratio.
        hold(R.id.zoomSlider, 1, 40);
        assertEquals("30.0x", text(R.id.txtZoom));
        assertEquals(2, parameters.getZoom());
        // Light goes to its maximum and colour to zero so that the reset has both to undo.
        hold(R.id.lightSlider, 1, 10);
        ((SeekBar) activity.findViewById(R.id.saturationSlider)).setProgress(0);

        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.layTools)).getChildAt(5)).getChildAt(0).performClick();
        assertEquals("1.0x", text(R.id.txtZoom));
        assertEquals(0, parameters.getZoom());
        assertEquals("50%", text(R.id.txtExposure));
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.saturationSlider)).getProgress());
    }

    @Test
    public void lightSliderStepsExposureBothWays() {
        start();
        assertEquals("50%", text(R.id.txtExposure));
        // Three reports at the left end take 10% each, 50% to 20%. That maps to -4 + 8*0.2 = -2.4
        // on the -4 to 4 range, which the camera gets as -2.
        hold(R.id.lightSlider, 0, 3);
        assertEquals("20%", text(R.id.txtExposure));
        assertEquals(-2, parameters.getExposureCompensation());
        // Twenty reports would pass 100%, so the reading stops there and the compensation reaches
        // the camera's maximum of 4.
        hold(R.id.lightSlider, 1, 20);
        assertEquals("100%", text(R.id.txtExposure));
        assertEquals(4, parameters.getExposureCompensation());
    }

    @Test
    public void colourSliderTakesColourOut() throws Exception {
        start();
        // Colour bytes of 255 push the picture toward red, so red leads green by more than 50.
        showPicture(255);
        Bitmap coloured = preview();
        assertTrue(Color.red(coloured.getPixel(0, 0)) > Color.green(coloured.getPixel(0, 0)) + 50);
        ((SeekBar) activity.findViewById(R.id.saturationSlider)).setProgress(0);
        Bitmap grey = preview();
        // At saturation 0 the same pixel's red and green differ by at most 1.
        assertEquals(Color.red(grey.getPixel(0, 0)), Color.green(grey.getPixel(0, 0)), 1);
    }

    @Test
    public void videoModeRecordsIntoAlbumWithClock() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        // Switching to video hides the photo button and puts the camera in continuous-video focus.
        activity.findViewById(R.id.layChangeCameraType).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnCapture).getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, parameters.getFocusMode());

        View record = activity.findViewById(R.id.btnRecord);
        record.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timerLayout).getVisibility());
        // The clock is driven off the main looper, so the test polls until it shows one second.
        waitFor(() -> text(R.id.txtDuration).equals("00:00:01"));
        record.performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.timerLayout).getVisibility());
        // Stopping the recording hides the timer and sets its clock back to zero.
        assertEquals("00:00:00", text(R.id.txtDuration));
        // getNewPhotoUri holds the latest file's path: a VID_ name made of date and time digits,
        // in the magnifier's album.
        assertTrue(FileManager.getInstance().getNewPhotoUri().matches(".*/APPGOZILLA_MAGNIFIER/VID_\\d{8}_\\d{6}\\.mp4"));
        // The video is registered once, with the videos.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // One insert only: a second registration of the same video would make this count 2.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
    }

    @Test
    public void leavingWhileRecordingKeepsVideoAndStopsClock() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        activity.findViewById(R.id.layChangeCameraType).performClick();
        activity.findViewById(R.id.btnRecord).performClick();
        waitFor(() -> text(R.id.txtDuration).equals("00:00:01"));
        // Pausing while recording stops the clock and keeps the recording as one counted file.
        controller.pause();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.timerLayout).getVisibility());
        assertEquals("00:00:00", text(R.id.txtDuration));
        assertEquals(1, FileManager.getInstance().getFilesCount());
        // Resumed again so that tearDown's pause starts from a resumed state.
        controller.resume();
    }

    @Test
    public void torchGoesOnAndOffWithScreen() {
        // The flash feature is declared before start(), since the torch depends on the device
        // reporting one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start();
        View torch = activity.findViewById(R.id.txtFlash);
        torch.performClick();
        assertTrue(torch.isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        controller.pause();
        // Pausing turns the torch off in the camera's parameters.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
        controller.resume();
    }

    @Test
    public void switchButtonTurnsToFrontCamera() {
        // Adds a front camera with id 1 beside back camera 0, so the switch has somewhere to go.
        CameraActivityTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        start();
        activity.findViewById(R.id.btnSwitchCamera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void whiteBalanceListNamesCameraValuesAndSetsPick() {
        start();
        activity.findViewById(R.id.txtLightMode).performClick();
        // The white balance list is the first child of dialogContainer, and row 2 matches the
        // third value in whitebalance-values.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.dialogContainer)).getChildAt(0);
        assertEquals("Cloudy", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
        list.performItemClick(null, 2, 2);
        assertEquals("cloudy-daylight", parameters.getWhiteBalance());
        // A pick both sets the camera's value and empties the container, which closes the list.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.dialogContainer)).getChildCount());
    }

    @Test
    public void gridFocusModeAndZoomKeptForNextStart() {
        start();
        activity.findViewById(R.id.btnGrid).performClick();
        activity.findViewById(R.id.txtAutoFocus).performClick();
        // Two reports take the zoom from 1.0x to 3.0x, and the fresh activity below must come back
        // at that zoom with both buttons in the states the clicks left.
        hold(R.id.zoomSlider, 1, 2);
        controller.pause().stop().destroy();
        start();
        assertFalse(activity.findViewById(R.id.btnGrid).isSelected());
        assertFalse(activity.findViewById(R.id.txtAutoFocus).isSelected());
        assertEquals("3.0x", text(R.id.txtZoom));
    }

    @Test
    public void tapFocusesWhereTouchedWhenAutofocusIsOff() throws Exception {
        start();
        // Autofocus is turned off so that a touch sets a focus point and the camera switches to
        // auto focus mode.
        activity.findViewById(R.id.txtAutoFocus).performClick();
        // The preview is found as the first child of layRoot, and the touch goes to it at x 100, y
        // 150.
        View preview = ((ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0);
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 150, 0));
        ImageView marker = activity.findViewById(R.id.imgFocus);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());

        Camera camera = camera();
        // The focus request is made asynchronously, so the test waits until the shadow camera has
        // it before answering.
        waitFor(() -> shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(R.drawable.mg_focus_succeed, shadowOf(marker.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second after success the marker is gone, removed with GONE rather than INVISIBLE.
        assertEquals(View.GONE, marker.getVisibility());
    }

    @Test
    public void deniedMicrophonePanelClosesOnBackOrOpensSettings() {
        start();
        View panel = activity.findViewById(R.id.layInfo);
        // Request code 200 with a denial of the microphone shows the info panel with the recording
        // message.
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(activity.getString(R.string.record_permission), text(R.id.txtInfo));
        // While the panel is open, back closes it rather than counting toward leaving.
        activity.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());

        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        ((ViewGroup) panel).getChildAt(1).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.elnoro.smarttools", settings.getDataString());
    }

    @Test
    public void backTwiceLeaves() {
        start();
        activity.onBackPressed();
        // The first back press only shows a toast, and the second press that follows finishes the
        // activity.
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
