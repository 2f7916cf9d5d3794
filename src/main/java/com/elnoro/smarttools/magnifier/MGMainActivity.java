/*
 * Runs a magnifier camera screen. A live camera preview is drawn through a GPUImage filter chain
 * of zoom transform, saturation and movie writer, with tap and motion-triggered focus, exposure,
 * white balance, torch, grid, and photo and video capture into a Pictures subfolder. onCreate
 * wires views and listeners and restores saved settings. onResume checks the camera permission,
 * builds the preview view, opens the camera through CameraLoader and installs the filters; onPause
 * tears this down and saves settings. Focus requests come from the accelerometer or a tap through
 * the shared needFocus and lastNeedFocus fields, and a 500 ms timer acts on them.
 */
package com.elnoro.smarttools.magnifier;

import android.Manifest;
import android.animation.Animator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnoro.smarttools.CameraPermissionActivity;
import com.elnoro.smarttools.nightmode.GalleryActivity;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.nightmode.NightModePhotoViewActivity;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.FileManager;
import com.elnoro.smarttools.gps_stamp.whiteballance.EffectItem;
import com.elnoro.smarttools.gps_stamp.whiteballance.EffectsContainer;
import com.elnoro.smarttools.gps_stamp.whiteballance.EffectsDialog;
import com.elnoro.smarttools.gps_stamp.utils.CameraGridView;
import com.elnoro.smarttools.gps_stamp.utils.CameraLoader;
import com.elnoro.smarttools.gps_stamp.utils.UserDefaults;
import com.elnoro.smarttools.gps_stamp.widgets.StartPointSeekBar;
import com.elnoro.smarttools.nightmode.widgets.VerticalSeekBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageViewCamera;

public class MGMainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {

    /**
     * Selects the "IMG_" .jpg or "VID_" .mp4 name in getOutputMediaFile; any other value makes
     * that method return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Upper bound for currentZoom, enforced in zoomIn; the lower bound there is 1.
     */
    private static final float TOTAL_ZOOM = 30f;
    /**
     * Set by the first back press and cleared by a runnable posted 2 s later, so only a second
     * press inside that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;
    //User Interface elements
    private boolean autoFocusEnabled;
    private View timerLayout;
    private View redDotIndicator;
    private TextView txtDuration;
    private View layInfo;
    private TextView txtInfo;
    private RelativeLayout layRoot;
    private ImageView imgFocus;
    private ImageView imgGallery;
    private ImageView btnCapture;
    private ImageView btnRecord;
    private View btnGrid;
    private View layChangeCameraType;
    private ImageView bgPV;
    private ImageView imgPV;
    private CameraGridView cameraGrid;
    private TextView txtExposure;
    private StartPointSeekBar zoomSlider;
    private StartPointSeekBar lightSlider;
    private VerticalSeekBar saturationSlider;
    private TextView txtZoom;
    private TextView txtLightMode;
    private TextView txtAutoFocus;
    private ImageView btnSwitchCamera;
    private RelativeLayout dialogContainer;
    private View viewAnim;

    private CameraLoader cameraLoader;
    private View txtFlash;
    /**
     * Read once in onCreate from the FEATURE_CAMERA_FLASH system feature; false if the query
     * throws.
     */
    private boolean hasFlash;
    /**
     * Changed only after setParameters succeeds in turnOnFlash or turnOffFlash, so it follows the
     * torch state the camera accepted.
     */
    private boolean isFlashOn;
    private boolean showGrid = true;
    /**
     * Device rotation rounded to 0, 90, 180 or 270 by the orientation listener; passed to
     * saveToPictures and to the movie writer when a recording starts.
     */
    private int screenDegree = 0;

    private GPUImageViewCamera mGPUImageView;
    private OrientationEventListener myOrientationEventListener;
    /**
     * Focus poll timer; null whenever it is stopped, which is how startTimer avoids creating a
     * second one.
     */
    private Timer timer;
    private float zoomValue;

    private long lastCapture;
    /**
     * Raised by needFocus() and cleared only when autoFocus actually issues an autofocus call in
     * auto or macro mode.
     */
    private boolean needFocus;

    /**
     * Saturation Filter
     */
    private GPUImageSaturationFilter saturationFilter;

    /**
     * Zoom Filter
     */
    private GPUImageTransformFilter scaleFilter;

    /**
     * Last filter of the group, created only on API 18 and above; the record button and the video
     * mode switch are gated by the same version check.
     */
    private GPUImageMovieWriter mMovieWriter;

    /**
     * Screen width in pixels, used for the preview view width and as the recording width.
     */
    private int previewWidth;

    /**
     * Always previewWidth * 16 / 9, used for the preview height and the recording height.
     */
    private int previewHeight;
    private File recordFile;
    private boolean isRecording;

    private boolean isActivityPaused;
    /**
     * One Timer for the activity's whole life, cancelled in onDestroy; each recording schedules a
     * new tick task on it.
     */
    private Timer timerVideo;
    private TimerTask tTask;
    /**
     * Elapsed recording seconds, incremented on the timer thread and reset to 0 in stopVideoTimer.
     */
    private long duration = 0;
    /**
     * Previous accelerometer reading per axis; mInitialized makes the first event seed these so it
     * produces no delta.
     */
    private float mLastX = 0;
    private float mLastY = 0;
    private float mLastZ = 0;
    private boolean mInitialized;
    private SensorManager mSensorManager;
    private Sensor mAccel;
    /**
     * Total magnification in the range 1 to TOTAL_ZOOM; updateZoom splits it into a hardware zoom
     * step and currentScale.
     */
    private float currentZoom = 1.0f;
    /**
     * Part of the zoom applied by the transform filter as a uniform scale; 1 means the filter does
     * not magnify.
     */
    private float currentScale = 1.0f;
    /**
     * Exposure as a percentage from 0 to 100, mapped onto the camera's compensation range in
     * setExposure.
     */
    private float exposureValue;
    /**
     * Time in milliseconds of the latest focus request; the poll timer waits until more than a
     * second has passed since it.
     */
    private long lastNeedFocus;
    private Handler focusHandler = new Handler();
    /**
     * Hides the focus indicator; posted 1 s after a focus result and removed when a new tap
     * starts, so a stale hide cannot remove a fresh indicator.
     */
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Tries a direct MediaStore insert with the given values; only if that throws does it fall
     * back to a media scan of the file's path. Failures of both are swallowed, so the file stays
     * on disk either way.
     */
    private void addToGallery(Uri table, File photo, ContentValues values) {
        boolean success = false;
        try {
            getContentResolver().insert(table, values);
            success = true;
        } catch (Exception ex) {

        }

        if (!success) {
            try {
                MediaScannerConnection.scanFile(this, new String[]{photo.getAbsolutePath()}, null,
                        (path, uri) -> {
                            // nothing
                        });
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Only auto and macro focus modes get an autofocus call. In other modes needFocus stays true,
     * so the 500 ms timer keeps coming back here. The callback shows the success or failure icon
     * and hides it 1 s later. A missing camera or any camera error is ignored.
     */
    private void autoFocus() {
        if (getCamera() == null) return;
        try {

            Camera.Parameters parameters = getCamera().getParameters();
            String mode = parameters.getFocusMode();
            if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || mode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                getCamera().autoFocus((success, camera) -> {
                    imgFocus.setImageResource(success ? R.drawable.mg_focus_succeed : R.drawable.mg_focus_failed);
                    focusHandler.postDelayed(focusRunnable, 1000);
                });
                needFocus = false;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The permission check comes first; if it fails, a request with code 100 is sent, and
     * onRequestPermissionsResult retries capture after 1 s. While recording, the frame is saved at
     * once with no autofocus. Continuous-picture mode also skips autofocus. Otherwise the shot is
     * taken when autofocus completes, whether it succeeded or not, and any exception falls back to
     * an immediate shot.
     */
    private void capture() {
        if (!checkPermissionsForCapture()) return;

        if (getCamera() == null) return;
        lastCapture = System.currentTimeMillis();
        if (isRecording) {
            takePicture();
            return;
        }

        try {

            Camera.Parameters parameters = getCamera().getParameters();
            if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                takePicture();
            } else {
                getCamera().autoFocus((success, camera) -> {
                    takePicture();
                });
            }
        } catch (Exception e) {
            takePicture();
        }
    }

    private boolean checkPermissionsForCapture() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // From Android 11 an app writes its own photos and videos into Pictures without this
        // permission, which is no longer granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is matched in onRequestPermissionsResult to retry capture.
            ActivityCompat.requestPermissions(this, permissions, 100);
            return false;
        }
        return true;
    }

    private boolean checkPermissionsForRecord() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        };
        // From API 30 only RECORD_AUDIO is requested, matching the storage rule stated above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            permissions = new String[]{Manifest.permission.RECORD_AUDIO};
        // Since && binds tighter than ||, this reads as (below API 30 and no storage permission)
        // or no audio permission, so audio is needed on every version. Code 200 retries
        // toggleRecording once granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 200);
            return false;
        }
        return true;
    }

    /**
     * Loads the newest file's URI, if FileManager has one, into the gallery thumbnail. With
     * animate set, the viewAnim overlay fades in over 200 ms and jumps back to transparent at the
     * end as a shutter flash.
     */
    private void displayImage(boolean animate) {
        String photoUri = FileManager.getInstance().getNewPhotoUri();
        if (photoUri != null) {
            ImageLoader.getInstance().displayImage(photoUri, imgGallery);
        }

        if (animate) {
            viewAnim.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    viewAnim.setAlpha(0);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        }
    }

    private Camera getCamera() {
        return cameraLoader.getCamera();
    }

    /**
     * Ratios are percentages, as the camera reports them (100 means 1x). Returns the first i whose
     * pair ratio[i]..ratio[i+1] contains currentZoom, else the last index. For example, with
     * [100,150,200,400], 1.7 gives 1, a boundary value of 2.0 matches index 1 first, and 5.0 gives
     * 3. A one-element list always gives 0.
     */
    private int getCurrentZoomIndex(List<Integer> ratios) {
        for (int i = 0; i < ratios.size() - 1; i++) {
            if (ratios.get(i) / 100.0 <= currentZoom && currentZoom <= ratios.get(i + 1) / 100.0) {
                return i;
            }
        }
        return ratios.size() - 1;
    }

    /**
     * Create a File for saving an image or video
     */
    private File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), FileManager.getInstance().folderName);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * Builds a new preview view on every resume, because onPause removes the old one. It is
     * inserted at index 0, so it sits under the other controls, at previewWidth by previewHeight
     * and 40 dp from the top. The camera loader is handed the view so it can render into it.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageViewCamera(this);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(previewWidth, previewHeight);
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        layRoot.addView(mGPUImageView, 0, layoutParams);
        cameraLoader.setGpuImageView(mGPUImageView);

        // On touch-down with automatic focus off, a rect the size of the touch ellipse around the
        // view-local point becomes the focus area, and the raw screen point places the indicator.
        // Returning false leaves the event unconsumed.
        mGPUImageView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!autoFocusEnabled) {
                    float x = event.getRawX();
                    float y = event.getRawY();
                    float px = event.getX();
                    float py = event.getY();

                    float touchMajor = event.getTouchMajor();
                    float touchMinor = event.getTouchMinor();

                    Rect touchRect = new Rect((int) (px - touchMajor / 2), (int) (py - touchMinor / 2),
                            (int) (px + touchMajor / 2), (int) (py + touchMinor / 2));

                    touchFocus(touchRect, new Point((int) x, (int) y));
                }
            }
            return false;
        });
    }

    /**
     * Integer math; for example a width of 1080 gives a height of 1080 * 16 / 9 = 1920.
     */
    public void initScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        previewWidth = displayMetrics.widthPixels;

        previewHeight = previewWidth * 16 / 9;
    }

    /**
     * Each call pushes lastNeedFocus forward, so continuous motion keeps postponing autofocus
     * until the device has been still for over a second.
     */
    private void needFocus() {
        needFocus = true;
        lastNeedFocus = new Date().getTime();
    }

    /**
     * Keys must match those read at the end of onCreate; camera-specific state is saved by the
     * loader itself.
     */
    private void saveUserDefaults() {
        UserDefaults.putFloat(this, "currentZoom", currentZoom);
        UserDefaults.putFloat(this, "currentScale", currentScale);
        UserDefaults.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
        UserDefaults.putBoolean(this, "show_grid", showGrid);
        cameraLoader.saveState(this);
    }

    /**
     * The chain runs transform, then saturation, then movie writer, so recordings contain the
     * zoomed and saturated image. New filter objects replace the fields, and updateZoom reapplies
     * the current scale to the new transform.
     */
    private void setBWFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);
        saturationFilter = new GPUImageSaturationFilter();
        filters.add(saturationFilter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mMovieWriter = new GPUImageMovieWriter();
            filters.add(mMovieWriter);
        }
        GPUImageFilterGroup group = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(group);
        updateZoom();
    }

    // update CAMERA Exposure
    private void setExposure() {
        txtExposure.setText(String.format(Locale.US, "%d%%", (int) exposureValue));
        try {
            Camera.Parameters params = getCamera().getParameters();
            int min = params.getMinExposureCompensation();
            int max = params.getMaxExposureCompensation();
            int current = params.getExposureCompensation();
            // The span is |max - min - 1| and the int cast truncates toward zero. With min -4 and
            // max 4, 0% gives -4, 50% gives -0.5, which truncates to 0 and is then bumped to 1,
            // and 100% gives 3, which is bumped to 4. Any non-negative result is shifted up by
            // one.
            int newExposure = (int) (min + exposureValue / 100f * (Math.abs(max - min - 1)));
            if (newExposure > -1)
                newExposure++;

            // A result of 0 is never written to the camera; equal values are skipped to avoid a
            // redundant setParameters.
            if (current != newExposure && newExposure != 0) {
                params.setExposureCompensation(newExposure);
                cameraLoader.setCurrentExposure(newExposure);
                getCamera().setParameters(params);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Same chain as setBWFilter without the saturation stage, so output carries only the zoom
     * transform.
     */
    private void setFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mMovieWriter = new GPUImageMovieWriter();
            filters.add(mMovieWriter);
        }
        GPUImageFilterGroup group = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(group);
        updateZoom();
    }

    /**
     * Progress is divided by 50, so 50 gives saturation 1.0, which GPUImage treats as unchanged,
     * and 0 gives grayscale. onResume and the reset button set the slider to 50.
     */
    private void setSaturationValue(int value) {
        if (saturationFilter == null) return;
        saturationFilter.setSaturation(value / 50f);
    }

    /**
     * Show or hide the WB dialog
     */
    private void showWBDialog() {
        if (dialogContainer.getChildCount() > 0) {
            dialogContainer.removeAllViews();
            txtLightMode.setTextColor(Color.WHITE);
            return;
        }

        if (getCamera() == null) return;
        txtLightMode.setTextColor(0xffffd200);
        final Camera.Parameters parameters;

        try {
            parameters = getCamera().getParameters();
        } catch (Exception ex) {
            return;
        }

        List<String> list = parameters.getSupportedWhiteBalance();
        String currentWB = parameters.getWhiteBalance();
        if (list != null && !list.isEmpty()) {
            List<EffectItem> values = new ArrayList<>();
            for (String item : list) {
                // Each mode name is looked up as a string resource with '-' replaced by '_', for
                // example "cloudy-daylight" becomes cloudy_daylight; the raw name is shown if no
                // resource exists.
                int resID = getResources().getIdentifier(item.replace('-', '_'), "string", getPackageName());
                if (resID == 0)
                    values.add(new EffectItem(item, item));
                else
                    values.add(new EffectItem(item, getResources().getString(resID)));
            }
            // The initial selection is indexOf the current mode, which is -1 if the camera reports
            // a mode not in its own list.
            EffectsContainer effectsContainer = new EffectsContainer(values, list.indexOf(currentWB));
            EffectsDialog dialog = new EffectsDialog();
            dialog.setParentView(dialogContainer, effectsContainer);
            // The chosen mode is written into the parameter snapshot taken when the dialog opened,
            // recorded in the loader so it can be restored, then applied; errors are ignored.
            dialog.setOnDismissListener(item -> {
                txtLightMode.setTextColor(Color.WHITE);
                try {
                    parameters.setWhiteBalance(item.getName());
                    cameraLoader.setCurrentWhiteBalance(item.getName());
                    getCamera().setParameters(parameters);
                } catch (Exception ignored) {
                }
            });
        }
    }

    /**
     * Guard order matters: the permission check may send request 200, which retries later, before
     * the recording and camera checks. Mode switch, gallery and camera switch are disabled for the
     * whole recording and re-enabled in stopRecording. Size and rotation are fixed at start.
     */
    private void startRecording() {
        if (!checkPermissionsForRecord()) return;
        if (isRecording) return;
        if (getCamera() == null) return;
        // Create output media file in external storage
        recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        if (recordFile == null) {
            // Toast notification
            Toast.makeText(this, "Unable to start recording. Could not create a file.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        layChangeCameraType.setEnabled(false);
        isRecording = true;
        mMovieWriter.startRecording(recordFile.getAbsolutePath(), previewWidth, previewHeight, screenDegree);

        imgGallery.setEnabled(false);
        btnSwitchCamera.setEnabled(false);
        startVideoTimer();
    }

    /**
     * Creates the poll only when none is running. The task hops to the UI thread every 500 ms
     * because autoFocus touches both the camera and views.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        long cur = new Date().getTime();
                        if (needFocus) {
                            if (cur - lastNeedFocus > 1000) {
                                autoFocus();
                            }
                        }
                    });
                }
            };
            timer.schedule(task, 0, 500);
        }
    }

    /**
     * Does nothing when not recording, which lets onPause call it unconditionally.
     */
    private void stopRecording() {
        if (!isRecording) {
            return;
        }
        layChangeCameraType.setEnabled(true);
        isRecording = false;
        mMovieWriter.stopRecording();

        FileManager.getInstance().addVideo(recordFile);

        // The thumbnail is refreshed now with the flash, and again 1 s later without animation.
        new Handler().postDelayed(() -> {
            displayImage(false);
        }, 1000);
        displayImage(true);

        stopVideoTimer();
        imgGallery.setEnabled(true);
        btnSwitchCamera.setEnabled(true);
        timerLayout.setVisibility(View.INVISIBLE);

        // Image column constants are used to fill the video table's values; "_data" carries the
        // absolute file path.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, getString(R.string.app_name));
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, getString(R.string.app_name));
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                recordFile.toString().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                recordFile.getName().toLowerCase(Locale.US));
        values.put("_data", recordFile.getAbsolutePath());
        addToGallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, recordFile, values);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The file name is the current millisecond time plus ".jpg" in FileManager's folder, rotated
     * by screenDegree. The callback registers the file, refreshes the thumbnail with the flash and
     * adds it to the images MediaStore.
     */
    private void takePicture() {
        mGPUImageView.saveToPictures(FileManager.getInstance().folderName, System.currentTimeMillis() + ".jpg", screenDegree, file -> {
            FileManager.getInstance().addPhoto(file);
            displayImage(true);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.TITLE, getString(R.string.app_name));
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, getString(R.string.app_name));
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                    file.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    file.getName().toLowerCase(Locale.US));
            values.put("_data", file.getAbsolutePath());
            addToGallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, values);
        });
    }

    private void toggleButtonImage() {
        txtFlash.setSelected(isFlashOn);
    }

    private void toggleRecording() {
        if (isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    /**
     * Only runs the area logic when the camera supports focus areas; otherwise it just schedules
     * the timed focus. Any exception shows the failure icon and hides it after 1 s. needFocus()
     * runs in every case after the camera check, so autofocus fires once the device has been still
     * for a second.
     */
    private void touchFocus(final Rect touchRect, Point point) {
        if (getCamera() == null) return;
        try {
            focusHandler.removeCallbacks(focusRunnable);
            imgFocus.setImageResource(R.drawable.mg_focus);
            Camera.Parameters params = getCamera().getParameters();
            if (params.getMaxNumFocusAreas() != 0) {
                final Rect targetFocusRect = new Rect();
                // Maps view pixels to the camera's -1000..1000 area space with integer math. For
                // example, on a 1080 wide view, x 540 becomes 540 * 2000 / 1080 - 1000 = 0, the
                // center.
                targetFocusRect.set(touchRect.left * 2000 / mGPUImageView.getWidth() - 1000,
                        touchRect.top * 2000 / mGPUImageView.getHeight() - 1000,
                        touchRect.right * 2000 / mGPUImageView.getWidth() - 1000,
                        touchRect.bottom * 2000 / mGPUImageView.getHeight() - 1000);

                final List<Camera.Area> focusList = new ArrayList<>();
                Camera.Area firstFocusArea = new Camera.Area(targetFocusRect, 1000);

                focusList.add(firstFocusArea);

                // Switching to auto mode makes the later autoFocus poll act, since it only runs in
                // auto or macro mode; 1000 is the highest area weight.
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                params.setFocusAreas(focusList);
                getCamera().setParameters(params);

                RelativeLayout.LayoutParams focusParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins center the indicator on the raw touch point using its current measured
                // size.
                focusParams.setMargins(point.x - (imgFocus.getWidth() / 2), point.y - (imgFocus.getHeight() / 2), 0, 0);
                imgFocus.setVisibility(View.VISIBLE);
                imgFocus.setLayoutParams(focusParams);
            }
        } catch (Exception e) {
            imgFocus.setImageResource(R.drawable.mg_focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
        needFocus();
    }

    // use this method to turn off camera flash
    private void turnOffFlash() {
        if (isFlashOn) {
            // turn off flash
            Camera.Parameters params;
            try {
                params = getCamera().getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(params);
                isFlashOn = false;
                // changing button/switch image
                toggleButtonImage();
            } catch (Exception ignored) {

            }
        }
    }

    // use this method to turn on camera flash using LED
    private void turnOnFlash() {
        if (!isFlashOn) {
            // turn on flash
            Camera.Parameters params;
            try {
                params = getCamera().getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(params);
                isFlashOn = true;
                // changing button/switch image
                toggleButtonImage();
            } catch (Exception ignored) {

            }
        }
    }

    private void updateEffectButtons() {
        if (cameraLoader.supportWhiteBalance()) {
            txtLightMode.setVisibility(View.VISIBLE);
        } else {
            txtLightMode.setVisibility(View.GONE);
        }
    }

    /**
     * Rough inverse of setExposure: (current - min) / |max - min| * 100. For example, min -4, max
     * 4 and current 0 give 4 / 8 * 100 = 50. A null stored exposure is treated as 0.
     */
    private void updateExposureSeekBar() {
        if (cameraLoader.supportExposure()) {

            Camera.Parameters params = getCamera().getParameters();
            int current = cameraLoader.getCurrentExposure() == null ? 0 : cameraLoader.getCurrentExposure();
            int minExposureLevel = params.getMinExposureCompensation();
            int maxExposureLevel = params.getMaxExposureCompensation();
            int currentExposureLevel = current - params.getMinExposureCompensation();
            int progress = (int) ((currentExposureLevel / ((float) Math.abs(maxExposureLevel - minExposureLevel))) * 100);

            txtExposure.setText(String.format(Locale.US, "%d%%", progress));
            exposureValue = progress;
        }
    }

    private void updateGrid() {
        cameraGrid.setShowOnlyTarget(showGrid);
        btnGrid.setSelected(showGrid);
    }

    /**
     * Within the hardware range, the lower ratio of the bracketing pair is set as the zoom index
     * and the filter scale is reset to 1. At or past the last ratio, the filter supplies the rest:
     * ratios ending at 400 with currentZoom 6 give scale 6 / 4 = 1.5. With no camera or no zoom
     * support, currentScale keeps the value zoomIn gave it.
     */
    private void updateZoom() {
        try {
            Camera.Parameters parameters = getCamera().getParameters();
            if (parameters.isZoomSupported()) {
                List<Integer> ratios = parameters.getZoomRatios();
                // An empty ratio list is treated as [100], so index 0 is the last index and the
                // filter supplies all the zoom.
                if (ratios == null || ratios.isEmpty()) {
                    ratios = new ArrayList<>();
                    ratios.add(100);
                }
                int position = getCurrentZoomIndex(ratios);
                if (parameters.getZoom() != position) {
                    parameters.setZoom(position);
                    getCamera().setParameters(parameters);
                }

                if (position < ratios.size() - 1) {
                    currentScale = 1.0f;
                } else {
                    // beyond the hardware maximum, scale the rest in the filter
                    float maxZoom = ratios.get(position) / 100f;
                    currentScale = currentZoom / maxZoom;
                }
            }
        } catch (Exception ignored) {

        }
        // Runs even when the camera part failed, so the filter scale and the label always reflect
        // the current values.
        float[] matrix = new float[16];

        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, currentScale, currentScale, currentScale);
        if (scaleFilter != null) scaleFilter.setTransform3D(matrix);
        txtZoom.setText(String.format(Locale.US, "%.1fx", currentZoom));
    }

    /**
     * Opens this app's system settings page so the user can grant a denied permission, and hides
     * the explanation panel.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * An open permission panel is closed first; otherwise exit needs a second press within 2 s.
     */
    @Override
    public void onBackPressed() {
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
            return;
        }
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.txtAutoFocus:
                autoFocusEnabled = !autoFocusEnabled;
                txtAutoFocus.setSelected(autoFocusEnabled);
                break;
            case R.id.btnGrid:
                showGrid = !showGrid;
                updateGrid();
                break;
            case R.id.btnCapture:
                capture();
                break;
            case R.id.btnRecord:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    toggleRecording();
                } else {
                    Toast.makeText(this, "Sorry but video recording is not supported for your device.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnSwitchCamera:
                // The torch is turned off before switching, because the flag would otherwise refer
                // to the old camera. Zoom, white balance visibility and exposure are then re-read
                // for the new camera.
                if (getCamera() != null) {
                    if (isFlashOn)
                        turnOffFlash();
                    cameraLoader.switchCamera();
                    updateZoom();
                    updateEffectButtons();
                    updateExposureSeekBar();
                }
                break;
            case R.id.txtFlash:
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                break;
            case R.id.imgGallery:
                // Starts the gallery and, when any files exist, also opens the photo viewer at
                // position 0 on top of it.
                startActivity(new Intent(this, GalleryActivity.class));
                if (FileManager.getInstance().getFilesCount() > 0) {
                    Intent intent = new Intent(this, NightModePhotoViewActivity.class);
                    intent.putExtra("pos", 0);
                    startActivity(intent);
                }
                break;
            case R.id.layChangeCameraType:
                // Selection toggles before the version check, so on old devices it changes with no
                // mode change. Selected means video mode: the indicator slides right and the
                // record button replaces the shutter.
                layChangeCameraType.setSelected(!layChangeCameraType.isSelected());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Toast.makeText(getApplicationContext(), "Video mode is not supported by your device.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (layChangeCameraType.isSelected()) {
                    cameraLoader.changeToVideo();
                    imgPV.animate().x(bgPV.getWidth() - imgPV.getWidth()).setDuration(300).start();
                    btnCapture.setVisibility(View.INVISIBLE);
                    btnRecord.setVisibility(View.VISIBLE);
                } else {
                    cameraLoader.changeToPhoto();
                    btnCapture.setVisibility(View.VISIBLE);
                    btnRecord.setVisibility(View.INVISIBLE);
                    imgPV.animate().x(0).setDuration(300).start();
                }
                break;
            case R.id.txtLightMode:
                showWBDialog();
                break;
        }
    }

    /**
     * Only wires the UI and restores settings; the camera is opened in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mg_activity_main);

        initScreenSize();
        cameraGrid = findViewById(R.id.cameraGrid);
        zoomSlider = findViewById(R.id.zoomSlider);
        lightSlider = findViewById(R.id.lightSlider);
        layInfo = findViewById(R.id.layInfo);
        saturationSlider = findViewById(R.id.saturationSlider);
        timerLayout = findViewById(R.id.timerLayout);
        redDotIndicator = findViewById(R.id.redDotIndicator);
        txtExposure = findViewById(R.id.txtExposure);
        txtInfo = findViewById(R.id.txtInfo);
        txtZoom = findViewById(R.id.txtZoom);
        txtAutoFocus = findViewById(R.id.txtAutoFocus);
        txtLightMode = findViewById(R.id.txtLightMode);
        txtDuration = findViewById(R.id.txtDuration);
        dialogContainer = findViewById(R.id.dialogContainer);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        txtFlash = findViewById(R.id.txtFlash);
        btnGrid = findViewById(R.id.btnGrid);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        imgGallery = findViewById(R.id.imgGallery);
        layChangeCameraType = findViewById(R.id.layChangeCameraType);
        bgPV = findViewById(R.id.bgPV);
        imgPV = findViewById(R.id.imgPV);

        txtLightMode.setOnClickListener(this);
        txtAutoFocus.setOnClickListener(this);
        btnGrid.setOnClickListener(this);
        txtFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        layChangeCameraType.setOnClickListener(this);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        cameraLoader = new CameraLoader(this);
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);

        // The camera switch button is hidden when the loader reports fewer than two cameras.
        if (cameraLoader.NumberOfCameras < 2) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }

        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            public void onOrientationChanged(int orientation) {

                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                // Rounds to the nearest quarter turn with 45-degree boundaries; for example 100
                // gives 90 and 320 gives 0.
                if ((orientation < 45 || orientation >= 315)) {
                    screenDegree = 0;
                } else if (orientation < 135) {
                    screenDegree = 90;
                } else if (orientation < 225) {
                    screenDegree = 180;
                } else {
                    screenDegree = 270;
                }
            }
        };

        try {
            hasFlash = getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        } catch (Exception ex) {
            hasFlash = false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            layChangeCameraType.setVisibility(View.GONE);
        }
        timerVideo = new Timer();
        // Each press reports val, which zoomIn adds as val / 100; for example val 10 adds 0.1x,
        // clamped to 1..30.
        zoomSlider.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onSeekBarPressed(double val) {
                if (zoomValue >= 1 && zoomValue <= TOTAL_ZOOM) {
                    zoomValue += val;
                }
                zoomIn((float) val);
            }

            @Override
            public void onOnSeekBarValueChange(StartPointSeekBar bar, double val) {

            }
        });
        // Each press moves exposure by val / 10 percent, for example val 20 adds 2, then clamps to
        // 0..100 and applies it.
        lightSlider.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onSeekBarPressed(double val) {
                if (val > 0 && exposureValue < 100) {
                    exposureValue = (float) (exposureValue + val / 10);
                }

                if (val < 0 && exposureValue > 0) {
                    exposureValue = (float) (exposureValue - (-val / 10));
                }
                if (exposureValue > 100)
                    exposureValue = 100;
                if (exposureValue < 0)
                    exposureValue = 0;
                setExposure();
            }

            @Override
            public void onOnSeekBarValueChange(StartPointSeekBar bar, double val) {

            }
        });

        saturationSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setSaturationValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Restored values take effect in onResume, when setBWFilter calls updateZoom.
        showGrid = UserDefaults.getBoolean(this, "show_grid", true);
        currentZoom = UserDefaults.getFloat(this, "currentZoom", 1);
        currentScale = UserDefaults.getFloat(this, "currentScale", 1);
        autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", true);
        cameraLoader.restoreState(this);
        txtAutoFocus.setSelected(autoFocusEnabled);

        updateGrid();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the video timer thread created once in onCreate.
        timerVideo.cancel();
    }

    /**
     * Order matters. The torch is turned off while the camera is still held, and recording stops
     * before the camera is released and the preview view removed. The view is removed so onResume
     * builds a fresh one. Settings are saved last.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isActivityPaused = true;
        // on pause turn off the flash
        turnOffFlash();

        mSensorManager.unregisterListener(this);

        stopTimer();

        stopRecording();
        cameraLoader.releaseCamera();

        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        }

        myOrientationEventListener.disable();
        saveUserDefaults();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * Any denied entry counts as failure; an empty result array leaves reqSuccess true. On success
     * the action is retried after 1 s if a preview exists, and the retry rechecks the permission.
     * On failure the info panel explains why, with a settings button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        boolean reqSuccess = true;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                reqSuccess = false;
                break;
            }
        }
        switch (requestCode) {
            case 100: {
                if (reqSuccess) {
                    new Handler().postDelayed(() -> {
                        if (mGPUImageView != null) {
                            capture();
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
            }
            break;
            case 200: {
                if (reqSuccess) {
                    new Handler().postDelayed(() -> {
                        if (mGPUImageView != null) {
                            toggleRecording();
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
            }
            break;
        }
    }

    /**
     * Exposure returns to 50%, zoom to 1x and the slider to 50, which its listener turns into
     * neutral saturation.
     */
    public void onResetClicked(View view) {
        exposureValue = 50;
        currentZoom = 1;
        updateZoom();
        setExposure();
        saturationSlider.setProgress(50);
    }

    /**
     * A missing camera permission hands off to the permission screen and finishes this one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityPaused = false;

        imgFocus.setVisibility(View.GONE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(MGMainActivity.this, CameraPermissionActivity.class));
            finish();
            return;
        }
        // The preview view must exist before openCamera so the loader can render into it. If
        // opening fails, the method returns early, skipping filters, timers and sensor
        // registration.
        try {
            initGpuImageView();
            cameraLoader.openCamera();
        } catch (Exception ex) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            return;
        }
        updateEffectButtons();
        updateExposureSeekBar();
        // Installed after the camera is open because updateZoom reads its parameters.
        setBWFilter();
        saturationSlider.setProgress(50);

        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
        startTimer();
        mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_UI);

        FileManager.getInstance().initPhotosPaths("APPGOZILLA_MAGNIFIER");
        displayImage(false);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Accelerometer values are in m/s² for the x, y and z axes.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }
        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);
        float deltaZ = Math.abs(mLastZ - z);

        // A change of more than 0.5 m/s² on any axis since the previous event counts as movement
        // and requests focus when automatic focus is on.
        if (autoFocusEnabled && (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5)) {
            needFocus();
        }
        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Any previous tick task is cancelled first. The first tick comes after 1 s and repeats every
     * second; duration is counted on the timer thread and formatted on the UI thread. For example,
     * 3725 s gives hours 1, minutes 2 and seconds 5, shown as "01:02:05". The red dot flips
     * visibility each tick so it blinks.
     */
    void startVideoTimer() {
        timerLayout.setVisibility(View.VISIBLE);
        if (tTask != null) {
            tTask.cancel();
        }
        tTask = new TimerTask() {
            @Override
            public void run() {
                duration++;

                runOnUiThread(() -> {
                    long hours = duration / 3600;
                    long minutes = ((duration - (hours * 3600)) / 60);
                    long seconds = duration - ((hours * 3600) + (minutes * 60));

                    String strM = "";
                    String strS = "";
                    if (minutes < 10) {
                        strM = String.format(Locale.US, "0%d", minutes);
                    } else {
                        strM = String.valueOf(minutes);
                    }

                    if (seconds < 10) {
                        strS = String.format(Locale.US, "0%d", seconds);
                    } else {
                        strS = String.valueOf(seconds);
                    }

                    if (hours == 0) {
                        txtDuration.setText(String.format("00:%s:%s", strM, strS));
                    } else {
                        txtDuration.setText(String.format(Locale.US, "%02d:%s:%s", hours, strM, strS));
                    }

                    redDotIndicator.setVisibility(redDotIndicator.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                });
            }
        };
        timerVideo.schedule(tTask, 1000, 1000);
    }

    /**
     * The null check makes repeat calls harmless; resetting duration makes the next recording
     * start at zero.
     */
    void stopVideoTimer() {
        if (tTask == null) return;
        duration = 0;

        txtDuration.setText(getString(R.string.time));
        timerLayout.setVisibility(View.INVISIBLE);
        tTask.cancel();
        tTask = null;
    }

    /**
     * increase is in hundredths of a zoom step, so 50 adds 0.5x. currentScale is set to the full
     * zoom so the filter handles everything when hardware zoom is unavailable; updateZoom
     * overrides it when the camera supports zoom.
     */
    public void zoomIn(float increase) {
        currentZoom += (increase / 100f);
        if (currentZoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1) {
            currentZoom = 1;
        }
        currentScale = currentZoom;

        updateZoom();
    }
}
