/*
 * Drives the legacy android.hardware.Camera API for one activity: restoreState loads the camera
 * index, exposure and white balance from that activity's preferences, openCamera opens the camera,
 * applies them and hands it to GPUImage, and saveState writes them back. A GPUImage view must be
 * set before openCamera, because the preview is handed to it there. switchCamera releases the
 * current camera before opening the next index, and the focus helpers do nothing while no camera
 * is open.
 */
package com.elnoro.smarttools.gps_stamp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageViewCamera;

/**
 * Opens the device's cameras for the camera tools and hands the preview to their GPUImage view.
 * The chosen camera, its exposure compensation and white balance are kept per tool.
 */
public class CameraLoader {
    /**
     * Read once when the loader is made and used as the modulus when switchCamera moves to the
     * next index.
     */
    public int NumberOfCameras = Camera.getNumberOfCameras();

    private final Activity activity;
    private GPUImage gpuImage;
    private Camera camera;
    private int cameraId;
    /**
     * Null until restored or read from an opened camera; boxed so that never set differs from a
     * compensation of 0.
     */
    private Integer currentExposure;
    /**
     * Null, or a value the camera does not list, leaves the camera's own white balance in place.
     */
    private String currentWhiteBalance;

    public CameraLoader(Activity activity) {
        this.activity = activity;
    }

    public void setGpuImageView(GPUImageView view) {
        gpuImage = view.getGPUImage();
    }

    public void setGpuImageView(GPUImageViewCamera view) {
        gpuImage = view.getGPUImage();
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Throws when the camera cannot be opened. The kept white balance and exposure are applied
     * where this camera offers them; the preview is turned upright for the screen, and mirrored for
     * a front camera.
     */
    public void openCamera() {
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        List<String> whiteBalances = parameters.getSupportedWhiteBalance();
        // getSupportedWhiteBalance can return null on cameras without the setting, hence the null
        // check.
        if (whiteBalances != null && whiteBalances.contains(currentWhiteBalance)) {
            parameters.setWhiteBalance(currentWhiteBalance);
        }
        // A kept exposure outside this camera's range, such as 3 when it offers -2..2, is ignored
        // and then replaced by the camera's current value below.
        if (currentExposure != null && currentExposure >= parameters.getMinExposureCompensation()
                && currentExposure <= parameters.getMaxExposureCompensation()) {
            parameters.setExposureCompensation(currentExposure);
        }
        // Read back so the kept value matches what this camera actually uses, and saveState then
        // stores a number within its range.
        currentExposure = parameters.getExposureCompensation();
        camera.setParameters(parameters);
        // Runs after setParameters, because setFocusMode reads the parameters afresh and would
        // otherwise send the old white balance and exposure back.
        changeToPhoto();

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation gives 0..3 quarter turns, so screen is 0, 90, 180 or 270.
        int screen = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Example: a back camera with sensor orientation 90 on a screen turned 90 gives (90 - 90 +
        // 360) % 360 = 0; a front camera with orientation 270 on the same screen gives (270 + 90)
        // % 360 = 0.
        int degrees = front ? (info.orientation + screen) % 360 : (info.orientation - screen + 360) % 360;
        gpuImage.setUpCamera(camera, degrees, front, false);
    }

    public void releaseCamera() {
        if (camera != null) {
            // The preview callback is cleared before release so no frame is delivered for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void switchCamera() {
        releaseCamera();
        // The index wraps: with 2 cameras, 0 goes to 1 and 1 goes back to 0.
        cameraId = (cameraId + 1) % NumberOfCameras;
        openCamera();
    }

    public void changeToVideo() {
        setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    public void changeToPhoto() {
        setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    // The mode where the camera offers it; touch focus areas are cleared.
    private void setFocusMode(String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes().contains(mode)) {
            parameters.setFocusMode(mode);
        }
        if (parameters.getMaxNumFocusAreas() > 0) {
            // Null focus areas hand the choice of focus area back to the camera.
            parameters.setFocusAreas(null);
        }
        camera.setParameters(parameters);
    }

    public boolean supportWhiteBalance() {
        if (camera == null) {
            return false;
        }
        List<String> whiteBalances = camera.getParameters().getSupportedWhiteBalance();
        return whiteBalances != null && !whiteBalances.isEmpty();
    }

    public boolean supportExposure() {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        // A camera without exposure compensation reports 0 for both minimum and maximum.
        return parameters.getMinExposureCompensation() != 0 || parameters.getMaxExposureCompensation() != 0;
    }

    public Integer getCurrentExposure() {
        return currentExposure;
    }

    public void setCurrentExposure(int currentExposure) {
        this.currentExposure = currentExposure;
    }

    public void setCurrentWhiteBalance(String currentWhiteBalance) {
        this.currentWhiteBalance = currentWhiteBalance;
    }

    public void saveState(Context context) {
        // Written with apply, so the call does not wait for the disk write.
        SharedPreferences.Editor editor = preferences(context).edit().putInt("cameraId", cameraId);
        if (currentExposure != null) {
            editor.putInt("currentExposure", currentExposure);
        }
        editor.putString("currentWhiteBalance", currentWhiteBalance).apply();
    }

    public void restoreState(Context context) {
        SharedPreferences preferences = preferences(context);
        cameraId = preferences.getInt("cameraId", 0);
        // contains is checked so a missing exposure comes back as null instead of 0, which
        // openCamera then leaves to the camera.
        currentExposure = preferences.contains("currentExposure") ? preferences.getInt("currentExposure", 0) : null;
        currentWhiteBalance = preferences.getString("currentWhiteBalance", null);
    }

    // One file per tool (its activity), so the tools do not share a camera choice.
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getClass().getName() + ".camera", Context.MODE_PRIVATE);
    }
}
