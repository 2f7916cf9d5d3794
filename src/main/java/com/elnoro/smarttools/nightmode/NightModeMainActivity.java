/*
 * Full-screen camera screen that shows the live preview through a GPUImage filter chain (digital
 * scale, colour tint, contrast, saturation, exposure and, on newer platforms, a movie writer) and
 * takes filtered photos or records filtered video. onResume builds a new GPUImageView, opens the
 * camera through CameraLoader and rebuilds the filters, then applies the stored zoom, exposure,
 * tint and white balance to them. onPause turns the flash off, stops any recording, releases the
 * camera, removes the view and saves those settings. Recording writes one temp file per
 * uninterrupted segment, and mergeVideos joins the segments, or renames a single one, into the
 * final video before it goes into the media store. Accelerometer movement, a 500 ms timer and
 * touch focus share the needFocus flag and its timestamp to decide when auto focus runs, and
 * device orientation drives rotateViews, which moves and turns the overlay controls.
 */
package com.elnoro.smarttools.nightmode;

import android.Manifest;
import android.animation.Animator;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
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
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.gps_stamp.utils.CameraLoader;
import com.elnoro.smarttools.utils.FileManager;
import com.elnoro.smarttools.nightmode.utils.FilesManager;
import com.elnoro.smarttools.nightmode.utils.GPUImageMonochromeFilter;
import com.elnoro.smarttools.gps_stamp.utils.UserDefaults;
import com.elnoro.smarttools.nightmode.utils.VideoMerger;
import com.elnoro.smarttools.nightmode.widgets.VerticalSeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class NightModeMainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {

    /**
     * Turns a string of hex digit pairs into text, one char per pair, each pair parsed in base 16.
     * For example, the pair "7a" becomes the char with code 122. The loop stops at length - 1, so
     * a trailing odd digit is ignored and an empty input gives an empty string. A non-hex pair
     * throws NumberFormatException.
     */
    public String bbb(String encoded)
    {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < encoded.length() - 1) {
            builder.append((char)Integer.parseInt(encoded.substring(i, i + 2), 16));
            i += 2;
        }
        return builder.toString();
    }

    private File recordFile;
    private RelativeLayout layRoot;
    private ImageView btnPlay;
    private ImageView btnPause;
    private ImageView btnStop;
    private ImageView imgGallery;
    private ImageView imgFocus;
    private ImageView btnFlash;
    private ImageView btnCapture;
    private Button btnSwitchCamera1;
    private ImageView btnSwitchCamera;
    private ImageView btnNoColor;
    private ImageView btnRed;
    private ImageView btnGreen;
    private ImageView btnYellow;

    private View topBar;
    private View bottomBar;
    private View layCircle;
    private View btnTarget;
    private View imgTarget;
    private View viewVertical;
    private View viewHorizontal;
    private View laySaturation;
    private View layContrast;

    private View layColorRight;
    private View layColorLeft;
    private ImageView btnZoomMinus;
    private ImageView btnAmpMinus;
    private ImageView btnAmpPlus;
    private ImageView btnZoomPlus;
    private ImageView imgCircle;
    private ImageView btnAuto;
    private ImageView btnDaylight;
    private ImageView btnFluorescent;
    private ImageView btnIncandescent;
    private ImageView btnCloudy;

    private View layInfo;
    private TextView txtInfo;

    private View spaceDuration;
    private TextView txtDuration;
    private View viewAnim;
    private View layDuration;

    private CameraLoader cameraLoader;

    private Timer timer;
    private Timer timerVideo;

    private GPUImageView mGPUImageView;
    private GPUImageMovieWriter mMovieWriter;

    private GPUImageMonochromeFilter monochromeFilter;
    private GPUImageTransformFilter scaleFilter;

    private GPUImageContrastFilter contrastFilter;
    private GPUImageSaturationFilter saturationFilter;
    private GPUImageExposureFilter exposureFilter;
    private VerticalSeekBar contrastSeekBar;
    private VerticalSeekBar saturationSeekBar;

    private boolean isPaused;
    private int screenWidth;
    private int screenHeight;
    private int screenDegree = 0;
    private boolean isRecording;
    private OrientationEventListener myOrientationEventListener;
    private int startScreenDegree = 0;
    private boolean hasFlash;
    private boolean isFlashOn;
    private int currentWhiteBalance;
    private long duration = 0;
    private TextView txtZoom;
    private TextView txtExp;
    private ImageView focusButton;

    private boolean showTarget;
    private boolean autoFocusEnabled;

    private PointF pointContrast;
    private PointF pointSaturation;
    private PointF pointTarget;
    private PointF pointExp;
    private PointF pointZoom;
    private PointF pointDuration;


    private static final float TOTAL_EXP = 5f;
    private static final float TOTAL_ZOOM = 35f;
    private static final int REQUEST_CAMERA = 100;
    private static final int REQUEST_RECORD = 200;

    private SensorManager mSensorManager;
    private Sensor mAccel;

    /**
     * Height is not read from the display: it is forced to a 16:9 portrait ratio of the width. For
     * example, a width of 1080 px gives 1080 * 16 / 9 = 1920 px. These two values size the
     * GPUImageView and every recorded video.
     */
    public void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.widthPixels * 16 / 9;
    }

    /**
     * Marks that the device has moved and stamps the time. The 500 ms timer from startTimer runs
     * autoFocus only after more than 1000 ms have passed since the latest stamp, so focusing waits
     * until the device has been still for about a second.
     */
    private void needFocus() {
        needFocus = true;
        lastNeedFocus = new Date().getTime();
    }

    /**
     * Accelerometer callback, registered in onResume and removed in onPause. It compares each axis
     * with the previous sample and calls needFocus when any axis changes by more than 0.5, but
     * only while auto focus is turned on.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The first sample only seeds the previous values, so its deltas are all zero and it can
        // never trigger focus on its own.
        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }
        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);
        float deltaZ = Math.abs(mLastZ - z);
        if (autoFocusEnabled && (deltaX > .5 || deltaY > .5 || deltaZ > .5)) {
            needFocus();
        }
        // The previous values are updated on every sample, so the 0.5 threshold applies to the
        // change between consecutive readings, not to the drift since the last focus.
        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Sets up the window, finds the views and wires their listeners, creates CameraLoader, and
     * restores the saved settings. The camera itself is opened later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);

        // Tablets are locked to landscape. Phones keep the orientation given by the manifest, and
        // their on-screen controls are turned by rotateViews instead.
        if (isTablet) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The no-title feature and the fullscreen flags are set before setContentView, because the
        // platform rejects requestWindowFeature once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.night_mode_main_activity);

        this.initScreenSize();

        // 声明控件
        this.layInfo = this.findViewById(R.id.layInfo);
        this.txtInfo = this.findViewById(R.id.txtInfo);
        txtZoom = findViewById(R.id.txtZoom);
        txtExp = findViewById(R.id.txtExp);
        focusButton = findViewById(R.id.focusButton);
        layDuration = findViewById(R.id.layDuration);
        spaceDuration = findViewById(R.id.spaceDuration);
        this.txtDuration = this.findViewById(R.id.txtDuration);
        this.viewAnim = this.findViewById(R.id.viewAnim);
        this.layRoot = this.findViewById(R.id.layRoot);
        this.imgFocus = this.findViewById(R.id.imgFocus);
        this.btnFlash = this.findViewById(R.id.btnFlash);
        this.btnCapture = this.findViewById(R.id.btnCapture);
        this.btnPlay = this.findViewById(R.id.btnPlay);
        this.btnPause = this.findViewById(R.id.btnPause);
        this.btnStop = this.findViewById(R.id.btnStop);
        this.imgGallery = this.findViewById(R.id.imgGallery);
        this.btnNoColor = this.findViewById(R.id.btnNoColor);//Std
        this.btnRed = this.findViewById(R.id.btnRed);
        this.btnGreen = this.findViewById(R.id.btnGreen);
        this.btnYellow = this.findViewById(R.id.btnYellow);
        topBar = this.findViewById(R.id.topBar);
        bottomBar = this.findViewById(R.id.bottomBar);
        layCircle = this.findViewById(R.id.layCircle);
        btnTarget = this.findViewById(R.id.btnTarget);
        imgTarget = this.findViewById(R.id.imgTarget);
        viewVertical = this.findViewById(R.id.viewVertical);
        viewHorizontal = this.findViewById(R.id.viewHorizontal);
        laySaturation = this.findViewById(R.id.laySaturation);
        layContrast = this.findViewById(R.id.layContrast);
        layColorRight = this.findViewById(R.id.layColorRight);
        layColorLeft = this.findViewById(R.id.layColorLeft);
        btnZoomMinus = this.findViewById(R.id.btnZoomMinus);
        btnAmpMinus = this.findViewById(R.id.btnAmpMinus);
        btnAmpPlus = this.findViewById(R.id.btnAmpPlus);
        btnZoomPlus = this.findViewById(R.id.btnZoomPlus);
        imgCircle = this.findViewById(R.id.imgCircle);
        btnAuto = this.findViewById(R.id.btnAuto);
        btnDaylight = this.findViewById(R.id.btnDaylight);
        btnFluorescent = this.findViewById(R.id.btnFluorescent);
        btnIncandescent = this.findViewById(R.id.btnIncandescent);
        btnCloudy = this.findViewById(R.id.btnCloudy);

        // 设置事件
        btnAuto.setOnClickListener(this);
        btnDaylight.setOnClickListener(this);
        btnFluorescent.setOnClickListener(this);
        btnIncandescent.setOnClickListener(this);
        btnCloudy.setOnClickListener(this);
        this.btnNoColor.setOnClickListener(this);//Std
        this.btnRed.setOnClickListener(this);
        this.btnGreen.setOnClickListener(this);
        this.btnYellow.setOnClickListener(this);

        focusButton.setOnClickListener(this);

        this.btnFlash.setOnClickListener(this);
        this.btnCapture.setOnClickListener(this);
        this.btnPlay.setOnClickListener(this);
        this.btnPause.setOnClickListener(this);
        this.btnStop.setOnClickListener(this);
        this.imgGallery.setOnClickListener(this);
        btnTarget.setOnClickListener(this);

        // The four zoom and exposure buttons use touchListener instead of click handling, so
        // holding one down repeats the change at a growing rate through touchedView.
        this.findViewById(R.id.btnZoomPlus).setOnTouchListener(touchListener);
        this.findViewById(R.id.btnZoomMinus).setOnTouchListener(touchListener);
        this.findViewById(R.id.btnAmpPlus).setOnTouchListener(touchListener);
        this.findViewById(R.id.btnAmpMinus).setOnTouchListener(touchListener);

        this.mSensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
        this.mAccel = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        this.cameraLoader = new CameraLoader(this);

        this.btnSwitchCamera = this.findViewById(R.id.btnSwitchCamera);
        this.btnSwitchCamera1 = this.findViewById(R.id.btnSwitchCamera1);

        this.btnSwitchCamera.setOnClickListener(this);
        this.btnSwitchCamera1.setOnClickListener(this);

        // With fewer than two cameras, both switch buttons are hidden but keep their click
        // listeners. They stay in the layout, so the other views do not shift.
        if (this.cameraLoader.NumberOfCameras < 2) {
            this.btnSwitchCamera.setVisibility(View.INVISIBLE);
            this.btnSwitchCamera1.setVisibility(View.INVISIBLE);
        }

        // Buckets the raw sensor angle into screenDegree and passes it to rotateViews. For
        // example, 30 gives 0, 100 gives 90, 200 gives 0 and 300 gives 270. The upside-down range
        // 135 to 225 is treated as upright, and no bucket produces 180.
        this.myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;
                if ((orientation >= 360 - 45) || (orientation < 45)) {
                    screenDegree = 0;
                } else if ((orientation >= 45) && (orientation < 45 * 3)) {
                    screenDegree = 90;
                } else if ((orientation >= 45 * 3) && (orientation < 45 * 5)) {
                    screenDegree = 0;
                } else if ((orientation >= 45 * 5) && (orientation < 45 * 7)) {
                    screenDegree = 270;
                }
                rotateViews(screenDegree);
            }
        };
        // Runs once after the first layout, removing itself straight away. It centres the
        // horizontal guide line and the contrast and saturation panels on the target image, then
        // records the portrait positions of the movable controls. rotateViews returns at once
        // while pointContrast is still null, and its default (upright) case animates back to these
        // stored points.
        viewHorizontal.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    viewHorizontal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    viewHorizontal.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                viewHorizontal.setY(imgTarget.getY() + ((imgTarget.getHeight() - viewHorizontal.getHeight()) / 2));
                layContrast.setY(imgTarget.getY() + ((imgTarget.getHeight() - layContrast.getHeight()) / 2));
                laySaturation.setY(imgTarget.getY() + ((imgTarget.getHeight() - laySaturation.getHeight()) / 2));
                pointContrast = new PointF(layContrast.getX(), layContrast.getY());
                pointSaturation = new PointF(laySaturation.getX(), laySaturation.getY());
                pointTarget = new PointF(btnTarget.getX(), btnTarget.getY());
                pointExp = new PointF(txtExp.getX(), txtExp.getY());
                pointZoom = new PointF(txtZoom.getX(), txtZoom.getY());
                pointDuration = new PointF(layDuration.getX(), layDuration.getY());
            }
        });

        // hasFlash only gates the flash button in onClick; turnOnFlash and turnOffFlash do not
        // check it.
        this.hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Below API 18 the three recording buttons are disabled, which matches setFilters creating
        // no GPUImageMovieWriter on those versions.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.btnPlay.setEnabled(false);
            this.btnPause.setEnabled(false);
            this.btnStop.setEnabled(false);
        }

        // A long press on btnTurnOn shows a dialog whose title and message are hex strings decoded
        // by bbb.
        this.findViewById(R.id.btnTurnOn).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NightModeMainActivity.this);
                builder.setTitle(bbb("436f7079726967687473"));
                builder.setMessage(bbb("546869732070726f64756374206372656174656420616e6420636f7079726967687465642062792022496e74726f2d5622"));
                builder.setPositiveButton("OK",null);
                builder.show();
                return true;
            }
        });
        timerVideo = new Timer();

        contrastSeekBar = this.findViewById(R.id.contrastSeekBar);
        // Maps seek bar progress 0..100 linearly to contrast 0.5..2.5 through range. For example,
        // progress 25 gives 2.0 * 25 / 100 + 0.5 = 1.0. The null check covers changes made before
        // setFilters has built the filter in onResume.
        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(contrastFilter != null)
                    contrastFilter.setContrast(range(progress, 0.5f, 2.5f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        saturationSeekBar = this.findViewById(R.id.saturationSeekBar);
        // Saturation uses the range 0.0..2.0, so progress 50 gives 1.0 and progress 0 gives 0.0.
        saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(saturationFilter!= null)
                    saturationFilter.setSaturation(range(progress, 0.0f, 2.0f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Restores the settings that saveUserDefaults writes in onPause. The defaults apply on
        // first run: zoom 1x, exposure 0, target shown, auto focus on, standard effect and white
        // balance 1 (auto). They are only stored in fields here; the camera and filters get them
        // in onResume.
        currentZoom = UserDefaults.getFloat(NightModeMainActivity.this, "currentZoom", 1f);
        currentExp = UserDefaults.getFloat(NightModeMainActivity.this, "currentExp", 0f);
        currentScale = UserDefaults.getFloat(NightModeMainActivity.this, "currentScale", 1f);
        showTarget = UserDefaults.getBoolean(NightModeMainActivity.this, "showTarget", true);
        autoFocusEnabled = UserDefaults.getBoolean(NightModeMainActivity.this, "autoFocusEnabled", true);
        currentEffect = UserDefaults.getInt(NightModeMainActivity.this, "currentEffect", MODE_STANDARD);
        currentWhiteBalance = UserDefaults.getInt(NightModeMainActivity.this, "currentWhiteBalance", 1);
        this.cameraLoader.restoreState(this);
        focusButton.setSelected(autoFocusEnabled);
        btnTarget.setSelected(showTarget);
        imgTarget.setVisibility(showTarget ? View.VISIBLE : View.INVISIBLE);
        viewHorizontal.setVisibility(showTarget ? View.VISIBLE : View.INVISIBLE);
        viewVertical.setVisibility(showTarget ? View.VISIBLE : View.INVISIBLE);
        new CountDownTimer(10000, 10000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * The steps run in a fixed order: the view and camera first, then setFilters, which creates
     * the filter objects, and only then the update methods that use those objects. If the camera
     * fails to open, a toast is shown and the method returns before timers, sensors and
     * orientation are started.
     */
    @Override
    protected void onResume() {
        super.onResume();

        imgFocus.setVisibility(View.GONE);

        // initGpuImageView adds a new GPUImageView on every resume; onPause removes it again, so
        // only one preview view exists at a time.
        try {
            this.initGpuImageView();
            this.cameraLoader.openCamera();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera",
                    Toast.LENGTH_LONG).show();
            return;
        }

        this.setFilters();

        this.updateEffect();
        this.updateLightButtons();
        this.updateSeekBars();
        this.updateWhiteBalance();

        if (this.myOrientationEventListener.canDetectOrientation()) {
            this.myOrientationEventListener.enable();
        }

        // Starts the 500 ms focus check that runs autoFocus. It is stopped in onPause, so no
        // camera call is made after release.
        this.startTimer();

        this.mSensorManager.registerListener(this, this.mAccel, SensorManager.SENSOR_DELAY_UI);

        FileManager.getInstance().initPhotosPaths();

        // Refreshes the gallery thumbnail with the newest file, without the capture flash.
        this.displayImage(false);
    }

    /**
     * Teardown order matters. The flash is turned off and the recording stopped while the camera
     * is still open, and only then is the camera released. The GPUImageView is paused and removed
     * because onResume always creates a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.turnOffFlash();

        this.mSensorManager.unregisterListener(this);
        this.stopTimer();
        // Stops an active recording. Its segment merge is posted with a 1 s delay in
        // stopRecording.
        this.stopRecording();
        this.cameraLoader.releaseCamera();

        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            this.layRoot.removeView(mGPUImageView);
        }

        this.myOrientationEventListener.disable();

        // Saves the settings to UserDefaults and lets CameraLoader save its own state.
        saveUserDefaults();
    }

    private void saveUserDefaults() {
        UserDefaults.putFloat(NightModeMainActivity.this, "currentExp", currentExp);
        UserDefaults.putFloat(NightModeMainActivity.this, "currentZoom", currentZoom);
        UserDefaults.putFloat(NightModeMainActivity.this, "currentScale", currentScale);
        UserDefaults.putBoolean(NightModeMainActivity.this, "showTarget", showTarget);
        UserDefaults.putBoolean(NightModeMainActivity.this, "autoFocusEnabled", autoFocusEnabled);
        UserDefaults.putInt(NightModeMainActivity.this, "currentEffect", currentEffect);
        UserDefaults.putInt(NightModeMainActivity.this, "currentWhiteBalance", currentWhiteBalance);
        this.cameraLoader.saveState(this);
    }

    /**
     * A visible permission info panel is closed first. Otherwise the first back press arms a 2 s
     * window with a toast, and only a second press within it leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if(layInfo.getVisibility() == View.VISIBLE){
            layInfo.setVisibility(View.GONE);
            return;
        }
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // Clears the flag after 2000 ms, so a second press that comes later only shows the toast
        // again.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
    }

    /**
     * Loads the newest photo URI from FileManager into the gallery thumbnail when one exists. With
     * showWithAnimation, viewAnim fades to full opacity over 200 ms and is reset to transparent
     * when the animation ends, which gives a brief flash over the preview after a photo is taken.
     */
    private void displayImage(boolean showWithAnimation) {
        String imageUri = FileManager.getInstance().getNewPhotoUri();
        if (imageUri != null) {
            ImageLoader.getInstance().displayImage(imageUri, imgGallery);
        }
        if (showWithAnimation) {
            this.viewAnim.animate().alpha(1f).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    NightModeMainActivity.this.viewAnim.setAlpha(0f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Registers a saved photo or video so gallery apps can list it. A row is first inserted into
     * the given MediaStore table. Only an exception from insert makes it fall back to scanning the
     * file with MediaScannerConnection, whose completion callback does nothing. Errors from the
     * scan are printed and not passed on.
     */
    private void addToGallery(Uri table, File file, ContentValues values) {
        boolean isInserted = false;
        try {
            getContentResolver().insert(table, values);
            isInserted = true;
        } catch (Exception ignored) {

        }
        if (!isInserted) {
            try {
                MediaScannerConnection.scanFile(this,
                        new String[]{file.getAbsolutePath()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles the storage request made by checkStoragePermission. The request code tells whether a
     * photo or a recording was waiting. A grant retries that action after 1 s, as long as the
     * preview view still exists. A denial, or an empty result array (an interrupted request),
     * shows the info panel with the matching message; the empty case always uses the capture
     * message, whatever the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            this.txtInfo.setText(getString(R.string.capture_permission));
            this.layInfo.setVisibility(View.VISIBLE);
            return;
        }
        // A single refused entry counts as a denial for the whole request.
        boolean allPermissionsGranted = true;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }
        switch (requestCode) {
            case REQUEST_CAMERA: {
                if (allPermissionsGranted) {
                    // The retry goes through capture(), so the camera and permission checks run
                    // again before the photo is taken.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                NightModeMainActivity.this.capture();
                            }
                        }
                    }, 1000);
                } else {
                    this.txtInfo.setText(getString(R.string.capture_permission));
                    this.layInfo.setVisibility(View.VISIBLE);
                }
                break;
            }
            case REQUEST_RECORD: {
                if (allPermissionsGranted) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                NightModeMainActivity.this.startRecording();
                            }
                        }
                    }, 1000);
                } else {
                    this.txtInfo.setText(getString(R.string.record_permission));
                    this.layInfo.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Every camera call in this class goes through CameraLoader. The result can be null before the
     * camera opens, after release, or if opening failed, which is why most callers test it or
     * catch exceptions.
     */
    private Camera getCamera() {
        return this.cameraLoader.getCamera();
    }

    /**
     * Routes every click handled by the activity. The white balance and colour buttons carry their
     * mode number as a string view tag, which is parsed here, so a tag that is not numeric throws
     * NumberFormatException.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAuto:
            case R.id.btnDaylight:
            case R.id.btnFluorescent:
            case R.id.btnIncandescent:
            case R.id.btnCloudy:
                // The tag must be 1 to 5 to match a case in updateWhiteBalance; any other number
                // clears all five buttons and leaves the camera's white balance unchanged.
                currentWhiteBalance = Integer.parseInt((String) v.getTag());
                updateWhiteBalance();
                break;
            case R.id.btnNoColor:
            case R.id.btnRed:
            case R.id.btnGreen:
            case R.id.btnYellow:
                // Makes the four colour buttons work as a radio group: all are cleared, then only
                // the tapped one is selected.
                this.btnNoColor.setSelected(false);//Std
                this.btnRed.setSelected(false);
                this.btnGreen.setSelected(false);
                this.btnYellow.setSelected(false);

                v.setSelected(true);

                this.currentEffect = Integer.parseInt((String) v.getTag());
                this.updateEffect();
                break;
            case R.id.imgGallery:
                startActivity(new Intent(this, GalleryActivity.class));
                int filesCount = FileManager.getInstance().getFilesCount();
                if (filesCount > 0) {
                    Intent photoViewer = new Intent(this, NightModePhotoViewActivity.class);
                    photoViewer.putExtra("pos", 0);
                    startActivity(photoViewer);
                }
                break;
            case R.id.btnStop:
                this.stopRecording();
                break;
            case R.id.btnPause:
                this.togglePause();
                break;
            // While recording, Play only resumes a paused segment and does nothing otherwise. When
            // idle, it switches CameraLoader to video before startRecording.
            case R.id.btnPlay:
                if (this.isRecording) {
                    if (this.isPaused) {
                        this.togglePause();
                    }
                } else {
                    this.cameraLoader.changeToVideo();

                    this.startRecording();
                }
                break;
            case R.id.btnCapture: {
                // The camera is switched to photo only when not recording, so a still taken during
                // a recording does not interrupt the video camera setup.
                if (!this.isRecording) {
                    this.cameraLoader.changeToPhoto();
                }
                this.capture();
            }
            break;
            case R.id.btnFlash:
                // Without a flash the toast is shown and the method returns right away instead of
                // breaking out of the switch; nothing follows the switch, so the result is the
                // same.
                if (!this.hasFlash) {
                    Toast.makeText(NVApplication.getContext(),
                            "Sorry, your device doesn't support flash light!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (this.isFlashOn) {
                    this.turnOffFlash();
                } else {
                    this.turnOnFlash();
                }
                break;
            case R.id.btnSwitchCamera:
            case R.id.btnSwitchCamera1:

                // With no open camera the switch is ignored. The torch is turned off first so the
                // old camera's flash state is not left on.
                if (this.getCamera() == null) {
                    return;
                }

                if (this.isFlashOn) {
                    this.turnOffFlash();
                }

                this.cameraLoader.switchCamera();

                // After switching, the stored zoom, exposure, contrast, saturation and white
                // balance are applied again, so the other camera continues with the same look.
                this.zoomTo(currentZoom);
                this.exposureTo(currentExp);
                this.updateSeekBars();
                this.updateWhiteBalance();
                break;
            // Toggles the aiming overlay (target image plus both guide lines). The value is saved
            // in onPause and restored in onCreate.
            case R.id.btnTarget:
                showTarget = !showTarget;
                btnTarget.setSelected(showTarget);
                imgTarget.setVisibility(showTarget ? View.VISIBLE : View.INVISIBLE);
                viewHorizontal.setVisibility(showTarget ? View.VISIBLE : View.INVISIBLE);
                viewVertical.setVisibility(showTarget ? View.VISIBLE : View.INVISIBLE);
                break;
            // Only flips the flag. It takes effect through onSensorChanged, which needs it to be
            // true before movement triggers focus, and through the preview touch listener, which
            // focuses on a tap only while it is false.
            case R.id.focusButton:
                this.autoFocusEnabled = !this.autoFocusEnabled;
                focusButton.setSelected(this.autoFocusEnabled);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the current white balance mode (1 auto, 2 daylight, 3 fluorescent, 4 incandescent, 5
     * cloudy) on the buttons and, when a camera is open, writes it to the camera parameters.
     */
    private void updateWhiteBalance() {
        btnAuto.setSelected(false);
        btnDaylight.setSelected(false);
        btnFluorescent.setSelected(false);
        btnIncandescent.setSelected(false);
        btnCloudy.setSelected(false);

        switch (this.currentWhiteBalance){
            case 1:
                btnAuto.setSelected(true);
                break;
            case 2:
                btnDaylight.setSelected(true);
                break;
            case 3:
                btnFluorescent.setSelected(true);
                break;
            case 4:
                btnIncandescent.setSelected(true);
                break;
            case 5:
                btnCloudy.setSelected(true);
                break;
            default:
                break;
        }

        // Camera errors, for example a mode the device does not support, are caught and printed,
        // so only the button selection changes in that case.
        try {
            if (this.getCamera() != null) {
                Camera.Parameters parameters = this.getCamera().getParameters();
                if (parameters != null) {
                    switch (currentWhiteBalance) {
                        case 1:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                            break;

                        case 2:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                            break;

                        case 3:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                            break;

                        case 4:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                            break;

                        case 5:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                            break;
                    }
                    this.getCamera().setParameters(parameters);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Values of currentEffect. They also appear as the string tags of the four colour buttons,
     * which onClick parses.
     */
    private static final int MODE_STANDARD = 0;
    private static final int MODE_RED = 1;
    private static final int MODE_GREEN = 2;
    private static final int MODE_YELLOW = 3;

    /**
     * The active tint mode, saved in onPause and restored in onCreate. updateEffect turns it into
     * monochrome filter settings.
     */
    private int currentEffect;

    /**
     * An intensity of 0 leaves the monochrome filter with no effect, so the preview keeps its
     * normal colours.
     */
    private void setStandardFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(0f);
        }
    }

    /**
     * Full intensity with an RGBA colour array, here pure red.
     */
    private void setRedFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(1f);
            monochromeFilter.setColor(new float[]{1f, 0f, 0f, 1f});
        }
    }

    private void setGreenFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(1f);
            monochromeFilter.setColor(new float[]{0f, 1f, 0f, 1f});
        }
    }

    private void setYellowFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(1f);
            // The green channel is 0xD2 / 0xFF, about 0.82, so the yellow is slightly orange. The
            // monochrome filter is assumed to take channels from 0 to 1.
            monochromeFilter.setColor(new float[]{1f, (float) 0xD2 / (float) 0xFF, 0f, 1f});
        }
    }

    /**
     * Applies currentEffect to the monochrome filter. A value outside 0..3 matches no case and
     * leaves the filter as it is. Each setter does nothing while the filter has not been created
     * yet.
     */
    private void updateEffect() {
        switch (currentEffect) {
            case MODE_STANDARD:
                this.setStandardFilter();
                break;
            case MODE_RED:
                this.setRedFilter();
                break;
            case MODE_GREEN:
                this.setGreenFilter();
                break;
            case MODE_YELLOW:
                this.setYellowFilter();
                break;
        }
    }

    /**
     * Selects the colour button that matches currentEffect. onClick does this directly for taps;
     * onResume needs it for a restored effect.
     */
    private void updateLightButtons() {
        this.btnNoColor.setSelected(false);//Std
        this.btnRed.setSelected(false);
        this.btnGreen.setSelected(false);
        this.btnYellow.setSelected(false);

        switch (this.currentEffect) {
            case MODE_STANDARD:
                this.btnNoColor.setSelected(true);//Std
                break;
            case MODE_RED:
                this.btnRed.setSelected(true);
                break;
            case MODE_GREEN:
                this.btnGreen.setSelected(true);
                break;
            case MODE_YELLOW:
                this.btnYellow.setSelected(true);
                break;
        }
    }

    /**
     * isRecording is cleared first, so a second call returns at once. A paused recording's writer
     * was already stopped by togglePause(), so only a running one is stopped here. The merge runs
     * 1 s later on the main thread and reads the temp files then.
     */
    private void stopRecording() {
        if (!this.isRecording) {
            return;
        }

        this.isRecording = false;
        if (!this.isPaused) {
            this.mMovieWriter.stopRecording();
        }
        this.isPaused = false;

        this.stopVideoTimer();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NightModeMainActivity.this.mergeVideos();
            }
        }, 1000);
    }

    /**
     * Begins the first segment of a new recording. It needs an open camera and storage permission;
     * without permission the request is made and onRequestPermissionsResult calls this method
     * again. A second call while recording does nothing.
     */
    private void startRecording() {
        if (this.isRecording) {
            return;
        }

        // mMovieWriter is only created on API 18 and up, and the Play button is disabled below
        // that, so this path is not reached there.
        if (this.getCamera() == null || !this.checkStoragePermission(REQUEST_RECORD)) {
            return;
        }

        this.recordFile = FilesManager.createExternalTempVideoFile();

        if (this.recordFile == null) {
            Toast.makeText(this, "Unable to start recording. Could not create a file.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The orientation at the start is kept for the whole recording, and togglePause reuses it,
        // so every segment is written with the same rotation and the merged video stays
        // consistent.
        this.startScreenDegree = this.screenDegree;

        this.isRecording = true;

        this.mMovieWriter.startRecording(this.recordFile.getAbsolutePath(),
                screenWidth, screenHeight, startScreenDegree);

        // The gallery and camera switch stay disabled while recording. togglePause enables the
        // switch again during a pause, and finishRecording enables all three.
        this.imgGallery.setEnabled(false);
        this.btnSwitchCamera.setEnabled(false);
        this.btnSwitchCamera1.setEnabled(false);

        this.startVideoTimer();
    }

    /**
     * Builds the final video from the temp segments. None: nothing happens. One: it is renamed to
     * a new final file and registered at once, which relies on recordFile being that single temp
     * file. Several: VideoMerger joins them into a new file, and its callback deletes the temps,
     * asks the media scanner to index the result, and finishes the recording.
     */
    private void mergeVideos() {
        List<String> files = FilesManager.getExternalTempFilesStringList();

        if (files.isEmpty()) return;

        if (files.size() == 1) {
            File newFile = FilesManager.createExternalVideoFile();
            this.recordFile.renameTo(newFile);
            this.recordFile = newFile;
            NightModeMainActivity.this.finishRecording();
            // The thumbnail is loaded again after one more second, in addition to the reload
            // inside finishRecording.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NightModeMainActivity.this.displayImage(false);
                }
            }, 1000);
            return;
        }

        VideoMerger merger = new VideoMerger();
        merger.files = files;
        merger.newFile = FilesManager.createExternalVideoFileAndGetPath();

        // Runs with the merged file's path. recordFile is pointed at it before finishRecording,
        // because finishRecording registers whatever recordFile holds.
        merger.callback = (result) -> {
            FilesManager.removeExternalTempFiles();
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(result))));

            NightModeMainActivity.this.recordFile = new File(result);

            NightModeMainActivity.this.finishRecording();
        };

        merger.execute("");
    }

    /**
     * Adds recordFile to FileManager's list, refreshes the thumbnail, enables the gallery and
     * camera switch again, and inserts a MediaStore video row. It must run only after recordFile
     * points at the final, merged or renamed, file.
     */
    private void finishRecording() {
        FileManager.getInstance().addVideo(NightModeMainActivity.this.recordFile);

        NightModeMainActivity.this.displayImage(false);

        this.imgGallery.setEnabled(true);
        this.btnSwitchCamera1.setEnabled(true);
        this.btnSwitchCamera.setEnabled(true);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, this.getString(R.string.app_name));
        values.put(MediaStore.Video.Media.DESCRIPTION, this.getString(R.string.app_name));
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        // The bucket id is the hash code of the lower-cased full path. For example, two different
        // paths give different buckets unless their hashes collide.
        values.put(MediaStore.Video.Media.BUCKET_ID,
                NightModeMainActivity.this.recordFile.toString().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                NightModeMainActivity.this.recordFile.getName().toLowerCase(Locale.US));
        values.put("_data", NightModeMainActivity.this.recordFile.getAbsolutePath());
        NightModeMainActivity.this.addToGallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, NightModeMainActivity.this.recordFile, values);
    }

    /**
     * Cancels the one-second tick task, resets the counter to 0 and clears the display. The early
     * return makes extra calls harmless. Only the task is cancelled; timerVideo stays usable for
     * the next recording.
     */
    void stopVideoTimer() {
        if (this.tTask == null) return;
        this.duration = 0;
        this.txtDuration.setText("00:00:00");
        this.tTask.cancel();
        this.tTask = null;
    }

    /**
     * Pause stops the writer, which closes the current segment file, and enables the camera
     * switch. Resume opens a new temp file and starts the writer again with the original size and
     * startScreenDegree, so each pause adds one segment for mergeVideos.
     */
    private void togglePause() {
        if (!this.isRecording) {
            return;
        }

        // If no temp file can be created on resume, the whole recording is stopped. isPaused is
        // still true at that point, so stopRecording does not stop the already stopped writer
        // again.
        if (this.isPaused) {
            this.recordFile = FilesManager.createExternalTempVideoFile();

            if (this.recordFile == null) {
                Toast.makeText(this, "Unable to continue recording. Could not create a file.",
                        Toast.LENGTH_LONG).show();
                this.stopRecording();
                return;
            }

            this.isPaused = false;

            this.btnSwitchCamera1.setEnabled(false);
            this.btnSwitchCamera.setEnabled(false);

            this.mMovieWriter.startRecording(this.recordFile.getAbsolutePath(),
                    screenWidth, screenHeight, startScreenDegree);
        } else {
            this.isPaused = true;
            this.btnSwitchCamera1.setEnabled(true);
            this.btnSwitchCamera.setEnabled(true);

            this.mMovieWriter.stopRecording();
        }
    }

    /**
     * Schedules a tick every 1000 ms after an initial 1000 ms delay on the shared timerVideo,
     * replacing any earlier task. Ticks run on the timer thread and post the display update to the
     * UI thread.
     */
    void startVideoTimer() {
        if (tTask != null) {
            tTask.cancel();
        }

        this.tTask = new TimerTask() {
            @Override
            public void run() {
                // While paused the tick is skipped, so duration counts only recorded seconds.
                if (NightModeMainActivity.this.isPaused) {
                    return;
                }
                duration += 1;
                NightModeMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Splits the seconds into hours, minutes and seconds. For example, 3725
                        // gives h = 1, m = 2, s = 5, which formats as 01:02:05 before the replace.
                        long h = duration / 3600;
                        long m = (duration - (h * 3600)) / 60;
                        long s = duration - ((h * 3600) + (m * 60));
                        String mStr = m < 10 ? String.format(Locale.US, "0%d", m) : String.valueOf(m);
                        String sStr = s < 10 ? String.format(Locale.US, "0%d", s) : String.valueOf(s);

                        // After formatting, every "1" in the text gets a space in front of it.
                        NightModeMainActivity.this.txtDuration.setText(
                                String.format(Locale.US, "%02d:%s:%s", h, mStr, sStr).replace("1", " 1")
                        );
                    }
                });
            }
        };
        this.timerVideo.schedule(this.tTask, 1000, 1000);
    }

    /**
     * Creates the preview view and adds it at child index 0 of layRoot, so every control drawn
     * later sits on top of it. It uses the 16:9 size from initScreenSize and is handed to
     * CameraLoader, which feeds it frames.
     */
    void initGpuImageView() {
        this.mGPUImageView = new GPUImageView(this);
        this.layRoot.addView(this.mGPUImageView, 0, new RelativeLayout.LayoutParams(screenWidth,
                screenHeight));
        this.cameraLoader.setGpuImageView(this.mGPUImageView);

        // Tap to focus, only while auto focus is off. The rectangle is centred on the touch point
        // in view coordinates and sized by the touch ellipse's major and minor axes; the raw
        // screen point is used to place the focus image. Returning false leaves the event for
        // other handlers.
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent mEvent) {
                if (mEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if(!autoFocusEnabled) {
                        float xTouch = mEvent.getRawX();
                        float yTouch = mEvent.getRawY();
                        float x = mEvent.getX();
                        float y = mEvent.getY();
                        float touchMajor = mEvent.getTouchMajor();
                        float touchMinor = mEvent.getTouchMinor();

                        Rect rect = new Rect((int) (x - touchMajor / 2), (int) (y - touchMinor / 2), (int) (x + touchMajor / 2), (int) (y + touchMinor / 2));
                        touchFocus(rect, new Point((int) xTouch, (int) yTouch));
                    }
                }
                return false;
            }
        });
    }

    /**
     * Switches the camera to torch mode and updates the button. If getCamera() is null or the
     * parameters are rejected, the exception is caught and isFlashOn stays false.
     */
    private void turnOnFlash() {
        if (!this.isFlashOn) {
            try {
                Camera.Parameters parameters = this.getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                this.getCamera().setParameters(parameters);
                this.isFlashOn = true;

                this.toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The torch is turned off only when isFlashOn is set. On failure the flag stays true, so
     * onPause and camera switching would try again.
     */
    private void turnOffFlash() {
        if (this.isFlashOn) {
            try {
                Camera.Parameters parameters = this.getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                this.getCamera().setParameters(parameters);
                this.isFlashOn = false;

                this.toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The button's selected state stands for the flash state; the drawable selector shows it.
     */
    private void toggleButtonImage() {
        this.btnFlash.setSelected(this.isFlashOn);
    }

    /**
     * Starts one auto focus run, but only when the camera's focus mode is auto or macro, the modes
     * that allow autoFocus. The callback shows a success or failure focus image and hides it after
     * 1 s. needFocus is cleared only in this branch, so in other focus modes the 500 ms timer
     * keeps calling this method while the flag stays set.
     */
    private void autoFocus() {
        if (this.getCamera() != null) {
            try {
                String mode = this.getCamera().getParameters().getFocusMode();
                if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                        mode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {

                    this.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            imgFocus.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                            focusHandler.postDelayed(focusRunnable, 1000);
                        }
                    });
                    this.needFocus = false;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes a photo if the camera is open and storage is allowed. While recording it shoots at
     * once without focusing. In continuous picture mode it also shoots at once; otherwise it
     * focuses first and shoots in the callback whether or not focusing succeeded.
     */
    private void capture() {
        if (this.getCamera() == null || !this.checkStoragePermission(REQUEST_CAMERA)) {
            return;
        }

        if (this.isRecording) {
            this.takePicture();
            return;
        }

        try {
            if (this.getCamera().getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                this.takePicture();
            } else {
                this.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        NightModeMainActivity.this.takePicture();
                    }
                });
            }
        } catch (Exception e) {
            // If reading the focus mode or starting auto focus throws, the photo is still taken.
            this.takePicture();
        }
    }

    /**
     * Asks for storage where the photos and videos need it; onRequestPermissionsResult retries with
     * the request code. From Android 11 the app writes its own files into Pictures without it.
     */
    private boolean checkStoragePermission(int requestCode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    /**
     * Saves the current filtered frame. The name comes from the local time, for example
     * 20240131_235959.jpg, and the frame is saved with the current screenDegree. The listener
     * writes the returned bitmap as a JPEG at quality 100 into the app's folder under the public
     * Pictures directory, then registers it with FileManager and the MediaStore.
     */
    private void takePicture() {
        final String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        this.mGPUImageView.saveToPictures(this.getString(R.string.folder_name), fileName, this.screenDegree, new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(Bitmap bitmap) {
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File file = new File(path, NightModeMainActivity.this.getString(R.string.folder_name) + "/" + fileName);

                try {
                    // Creates the app folder if needed. A write error prints and returns, so the
                    // photo is then neither listed nor added to the gallery.
                    file.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                // The thumbnail update uses the capture flash, unlike the other reloads.
                FileManager.getInstance().addPhoto(file);
                NightModeMainActivity.this.displayImage(true);

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, NightModeMainActivity.this.getString(R.string.app_name));
                values.put(MediaStore.Images.Media.DESCRIPTION, NightModeMainActivity.this.getString(R.string.app_name));
                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Video.Media.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                values.put("_data", file.getAbsolutePath());

                NightModeMainActivity.this.addToGallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, values);
            }
        });
    }

    /**
     * Creates the focus polling timer once; the null check makes repeated onResume calls harmless.
     * Each 500 ms tick moves to the UI thread before reading needFocus, because autoFocus touches
     * the camera and views.
     */
    private void startTimer() {
        if (this.timer != null) return;
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                NightModeMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long curTime = new Date().getTime();
                        // For example, a movement at 10.000 s and no later one lets the tick at
                        // about 11.0 s or later call autoFocus. Another movement in between moves
                        // the stamp forward and resets the wait.
                        if(NightModeMainActivity.this.needFocus && (curTime - lastNeedFocus) > 1000){
                            autoFocus();
                        }
                    }
                });
            }
        }, 0, 500);
    }

    /**
     * A cancelled Timer cannot be reused, so the field is set to null and startTimer makes a new
     * one on the next resume.
     */
    private void stopTimer() {
        if (this.timer == null) return;
        this.timer.cancel();
        this.timer = null;
    }

    /**
     * timerVideo is created once in onCreate and cancelled only here, so it must not be scheduled
     * after this instance is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.timerVideo.cancel();
    }

    /**
     * These activity-level SeekBar callbacks are empty; the contrast and saturation bars use their
     * own listeners set in onCreate.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Builds the filter chain in its fixed order: transform (digital zoom), monochrome (tint),
     * contrast, saturation, exposure, and on API 18 and up the movie writer last, so it receives
     * frames with every other effect already applied. The filters are new on each resume, so the
     * stored zoom, exposure and seek bar values are applied again right after the group is set.
     */
    private void setFilters() {
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(monochromeFilter = new GPUImageMonochromeFilter());
        filters.add(contrastFilter= new GPUImageContrastFilter(1.0f));
        filters.add(saturationFilter = new GPUImageSaturationFilter(1.0f));
        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.mMovieWriter = new GPUImageMovieWriter();
            filters.add(mMovieWriter);
        }
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);


        this.mGPUImageView.setFilter(filterGroup);
        this.zoomTo(currentZoom);
        this.exposureTo(currentExp);
        updateSeekBars();
    }

    /**
     * Applies the seek bar positions to the two filters. It has no null checks, so it must only
     * run after setFilters.
     */
    private void updateSeekBars(){
        contrastFilter.setContrast(range(contrastSeekBar.getProgress(), 0.5f, 2.5f));
        saturationFilter.setSaturation(range(saturationSeekBar.getProgress(), 0.0f, 2.0f));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Linear map of a 0..100 percentage onto start..end. For example, 75 with 0.5..2.5 gives 2.0 *
     * 75 / 100 + 0.5 = 2.0. Values outside 0..100 give results outside the range.
     */
    private float range(int percentage, float start, float end) {
        return (end - start) * percentage / 100.0f + start;
    }

    /**
     * The last angle handled by rotateViews. It starts at 0, so an upright first reading causes no
     * animation.
     */
    private int lastDegree = 0;

    /**
     * Re-lays out the overlay for the new device angle. It swaps the portrait and landscape icon
     * sets, moves the panels and labels, and turns the small controls so their content reads
     * upright.
     */
    private void rotateViews(int newDegree) {
        if (pointContrast == null) return;
        if(newDegree == lastDegree)return;
        lastDegree = newDegree;

        // Converts screenDegree into the rotation applied to the views: 0 gives 0 (default case),
        // 90 gives -90, and 270 gives 90.
        int angle = newDegree == 270 ? 90 : -newDegree;
        switch (angle) {
            // Upright: portrait icons and a small top margin on the switch button, and each moved
            // view animates back to the point recorded by the layout listener in onCreate.
            default:
            {
                spaceDuration.setVisibility(View.VISIBLE);

                btnAuto.setImageResource(R.drawable.selector_wb_auto);
                btnDaylight.setImageResource(R.drawable.selector_wb_daylight);
                btnFluorescent.setImageResource(R.drawable.selector_wb_fluorescent);
                btnIncandescent.setImageResource(R.drawable.selector_wb_incandescent);
                btnCloudy.setImageResource(R.drawable.selector_wb_cloudy);

                imgCircle.setImageResource(R.drawable.bg_circle);
                btnZoomMinus.setImageResource(R.drawable.selector_zoom_minus);
                btnAmpMinus.setImageResource(R.drawable.selector_amp_minus);
                btnZoomPlus.setImageResource(R.drawable.selector_zoom_plus);
                btnAmpPlus.setImageResource(R.drawable.selector_amp_plus);

                btnCapture.setImageResource(R.drawable.selector_capture);

                btnPlay.setImageResource(R.drawable.selector_play);
                btnPause.setImageResource(R.drawable.selector_pause);
                btnStop.setImageResource(R.drawable.selector_stop);

                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) btnSwitchCamera.getLayoutParams();
                lp.setMargins(0,dpToPx(8),0,0);

                layContrast.animate().x(pointContrast.x).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                layContrast.animate().y(pointContrast.y).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                laySaturation.animate().x(pointSaturation.x).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                laySaturation.animate().y(pointSaturation.y).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                btnTarget.animate().x(pointTarget.x).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                btnTarget.animate().y(pointTarget.y).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                txtExp.animate().x(pointExp.x).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                txtExp.animate().y(pointExp.y).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                txtZoom.animate().x(pointZoom.x).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                txtZoom.animate().y(pointZoom.y).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                layDuration.animate().x(pointDuration.x).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                layDuration.animate().y(pointDuration.y).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
            }
            break;

            // Device turned one way: the saturation panel goes near the top bar and contrast near
            // the circle control, the target button to the right edge, and the labels and duration
            // panel next to the bars. The sums with half width and half height correct for each
            // view turning around its centre.
            case -90: {
                spaceDuration.setVisibility(View.GONE);

                btnAuto.setImageResource(R.drawable.selector_wb_auto_land_90);
                btnDaylight.setImageResource(R.drawable.selector_wb_daylight_land_90);
                btnFluorescent.setImageResource(R.drawable.selector_wb_fluorescent_land_90);
                btnIncandescent.setImageResource(R.drawable.selector_wb_incandescent_land_90);
                btnCloudy.setImageResource(R.drawable.selector_wb_cloudy_land_90);

                imgCircle.setImageResource(R.drawable.bg_circle_land);
                btnZoomMinus.setImageResource(R.drawable.selector_zoom_minus_land);
                btnAmpMinus.setImageResource(R.drawable.selector_amp_minus_land);
                btnZoomPlus.setImageResource(R.drawable.selector_zoom_plus_land);
                btnAmpPlus.setImageResource(R.drawable.selector_amp_plus_land);

                btnCapture.setImageResource(R.drawable.selector_capture_land_90);

                btnPlay.setImageResource(R.drawable.selector_play_land_90);
                btnPause.setImageResource(R.drawable.selector_pause_land);
                btnStop.setImageResource(R.drawable.selector_stop_land);

                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) btnSwitchCamera.getLayoutParams();
                lp.setMargins(0, dpToPx(14), 0, 0);
                // Measured sizes are read when the animation is built, so the targets rely on the
                // views having been laid out already, which the null check on pointContrast at the
                // top guarantees.
                laySaturation.animate().y(-laySaturation.getHeight()/2+laySaturation.getWidth()/2+topBar.getHeight()+dpToPx(16)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                laySaturation.animate().x((mGPUImageView.getWidth()-laySaturation.getWidth())/2).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                layContrast.animate().x((mGPUImageView.getWidth()-layContrast.getWidth())/2).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                layContrast.animate().y(layCircle.getY()-layContrast.getHeight()/2-layContrast.getWidth()/2-dpToPx(16)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();

                btnTarget.animate().y(imgTarget.getY() + ((imgTarget.getHeight() - btnTarget.getHeight()) / 2)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                btnTarget.animate().x(mGPUImageView.getWidth()-dpToPx(4)-btnTarget.getWidth()).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                txtExp.animate().y(bottomBar.getY()-txtExp.getHeight()/2-txtExp.getWidth()/2-dpToPx(2)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                txtExp.animate().x(layColorLeft.getWidth()+dpToPx(1)-txtExp.getWidth()/2+txtExp.getHeight()/2).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                txtZoom.animate().y(bottomBar.getY()-txtZoom.getHeight()/2-txtZoom.getWidth()/2-dpToPx(2)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                txtZoom.animate().x(mGPUImageView.getWidth()-txtZoom.getWidth()/2-txtZoom.getHeight()/2-layColorRight.getWidth()-dpToPx(1)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                layDuration.animate().y(topBar.getHeight()-layDuration.getHeight()/2+layDuration.getWidth()/2+dpToPx(2)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                layDuration.animate().x(mGPUImageView.getWidth()-layDuration.getWidth()/2-layDuration.getHeight()/2-dpToPx(2)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
            }
            break;

            // The opposite turn mirrors the -90 case: contrast and saturation swap places and the
            // target button moves to the left edge, while the exposure, zoom and duration targets
            // are the same as for -90.
            case 90: {
                spaceDuration.setVisibility(View.GONE);

                btnAuto.setImageResource(R.drawable.selector_wb_auto_land);
                btnDaylight.setImageResource(R.drawable.selector_wb_daylight_land);
                btnFluorescent.setImageResource(R.drawable.selector_wb_fluorescent_land);
                btnIncandescent.setImageResource(R.drawable.selector_wb_incandescent_land);
                btnCloudy.setImageResource(R.drawable.selector_wb_cloudy_land);

                imgCircle.setImageResource(R.drawable.bg_circle_land);
                btnZoomMinus.setImageResource(R.drawable.selector_zoom_minus_land);
                btnAmpMinus.setImageResource(R.drawable.selector_amp_minus_land);
                btnZoomPlus.setImageResource(R.drawable.selector_zoom_plus_land);
                btnAmpPlus.setImageResource(R.drawable.selector_amp_plus_land);

                btnCapture.setImageResource(R.drawable.selector_capture_land);

                btnPlay.setImageResource(R.drawable.selector_play_land);
                btnPause.setImageResource(R.drawable.selector_pause_land);
                btnStop.setImageResource(R.drawable.selector_stop_land);

                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) btnSwitchCamera.getLayoutParams();
                lp.setMargins(0,dpToPx(14),0,0);

                layContrast.animate().y(-layContrast.getHeight()/2+layContrast.getWidth()/2+topBar.getHeight()+dpToPx(16)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                layContrast.animate().x((mGPUImageView.getWidth()-layContrast.getWidth())/2).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                laySaturation.animate().x((mGPUImageView.getWidth()-laySaturation.getWidth())/2).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                laySaturation.animate().y(layCircle.getY()-laySaturation.getHeight()/2-laySaturation.getWidth()/2-dpToPx(16)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();

                btnTarget.animate().y(imgTarget.getY() + ((imgTarget.getHeight() - btnTarget.getHeight()) / 2)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                btnTarget.animate().x(dpToPx(4)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                txtExp.animate().y(bottomBar.getY()-txtExp.getHeight()/2-txtExp.getWidth()/2-dpToPx(2)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                txtExp.animate().x(layColorLeft.getWidth()+dpToPx(1)-txtExp.getWidth()/2+txtExp.getHeight()/2).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                txtZoom.animate().y(bottomBar.getY()-txtZoom.getHeight()/2-txtZoom.getWidth()/2-dpToPx(2)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                txtZoom.animate().x(mGPUImageView.getWidth()-txtZoom.getWidth()/2-txtZoom.getHeight()/2-layColorRight.getWidth()-dpToPx(1)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                layDuration.animate().y(topBar.getHeight()-layDuration.getHeight()/2+layDuration.getWidth()/2+dpToPx(2)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
                layDuration.animate().x(mGPUImageView.getWidth()-layDuration.getWidth()/2-layDuration.getHeight()/2-dpToPx(2)).setDuration(300)
                        .setInterpolator(new LinearInterpolator()).start();
            }
            break;
        }

        // Every angle, including 0, animates these views to the same rotation, so they turn back
        // to upright when the device does.
        btnSwitchCamera.animate().rotation(angle).setDuration(300)
                .setInterpolator(new LinearInterpolator()).start();
        btnFlash.animate().rotation(angle).setDuration(300)
                .setInterpolator(new LinearInterpolator()).start();
        imgGallery.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        txtExp.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        txtZoom.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        layContrast.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        laySaturation.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        layDuration.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
    }

    /**
     * currentZoom is the zoom shown to the user (1..35), currentScale is the part of it done
     * digitally by the transform filter, and currentExp is the exposure (-2..5).
     */
    private float currentZoom = 1;
    private float currentScale = 1;
    private float currentExp = 0;

    /**
     * Clamps the requested zoom to 1..TOTAL_ZOOM, for example 40 to 35 and 0.5 to 1. Until
     * updateZoom finds camera zoom ratios, the whole zoom is done digitally by setting
     * currentScale to the same value.
     */
    public void zoomTo(float zoom) {
        this.currentZoom = zoom;
        if (this.currentZoom > TOTAL_ZOOM) {
            this.currentZoom = TOTAL_ZOOM;
        } else if (this.currentZoom < 1) {
            this.currentZoom = 1;
        }
        this.currentScale = this.currentZoom;
        this.updateZoom();
    }

    /**
     * Returns the first index i whose ratio pair (ratios are in hundredths) contains currentZoom,
     * which is the hardware step just below or at the request. With ratios [100, 150, 200, 400],
     * zoom 1.7 gives 1 and zoom 1.5 gives 0, since boundaries match the lower pair first. A zoom
     * above the largest ratio, such as 5, gives the last index. A one-element list has no pairs
     * and returns 0.
     */
    private int getCurrentZoomIndex(List<Integer> zoomRatios) {
        for (int i = 0; i < (zoomRatios.size() - 1); i++) {
            double r1 = (double) zoomRatios.get(i) / 100;
            double r2 = (double) zoomRatios.get(i + 1) / 100;

            if (r1 <= currentZoom && currentZoom <= r2) {
                return i;
            }
        }
        return zoomRatios.size() - 1;
    }

    /**
     * Splits the zoom between hardware and digital scaling. The camera is set to the index from
     * getCurrentZoomIndex, and only at the last hardware step is the remainder done digitally. For
     * example, with a top ratio of 400 and zoom 5, the scale is 5 / 4 = 1.25. Below the last step
     * the scale is 1, so the preview uses only the hardware step at or below the request.
     */
    private void updateZoom() {
        try {
            Camera camera = this.cameraLoader.getCamera();
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                List<Integer> zoomRatios = parameters.getZoomRatios();

                // A missing or empty ratio list is replaced by [100], so the index is 0 and the
                // whole zoom is digital.
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }

                int currentZoomIndex = this.getCurrentZoomIndex(zoomRatios);

                // Parameters are written only when the index changes, which avoids a camera call
                // on every repeat tick of a held button.
                if (parameters.getZoom() != currentZoomIndex) {
                    parameters.setZoom(currentZoomIndex);
                    this.cameraLoader.getCamera().setParameters(parameters);
                }

                // If the camera is missing (a caught exception) or has no zoom support, this block
                // is skipped and currentScale keeps the full value set by zoomTo.
                if (currentZoomIndex < (zoomRatios.size() - 1)) {
                    this.currentScale = 1;
                } else {
                    float maxRatio = zoomRatios.get(currentZoomIndex) / 100f;
                    this.currentScale = this.currentZoom / maxRatio;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Scales the preview with a uniform 4x4 matrix in the transform filter. The filter is null
        // until setFilters runs, though the label below is still updated.
        if (this.scaleFilter != null) {
            float[] matrix4f = new float[16];
            Matrix.setIdentityM(matrix4f, 0);
            Matrix.scaleM(matrix4f, 0, currentScale, currentScale, currentScale);
            scaleFilter.setTransform3D(matrix4f);
        }

        this.txtZoom.setText(String.format(Locale.US, "%.2fX", this.currentZoom));
    }

    /**
     * Clamps exposure to -2..TOTAL_EXP and passes it to the filter. The label shows the position
     * within the 7-unit range, cut to tenths: 100 * (int)((exp + 2) * 10) / 70. For example, exp 0
     * gives 2000 / 70 = 28.57%, and exp -2 gives 0.00%. The clamp still runs when the filter is
     * missing, but the label is then left unchanged.
     */
    public void exposureTo(float exp) {
        this.currentExp = exp;
        if (this.currentExp > TOTAL_EXP) {
            this.currentExp = TOTAL_EXP;
        } else if (this.currentExp < -2) {
            this.currentExp = -2;
        }
        if(exposureFilter == null)return;
        exposureFilter.setExposure(this.currentExp);
        float percents = 100f * (int)((this.currentExp + 2) * 10) / 70;
        // At exp 5 the sum is 7000 / 70 = exactly 100, which is shown with one decimal place
        // instead of two.
        if(percents==100f)
            this.txtExp.setText("100.0%");
        else
            this.txtExp.setText(String.format(Locale.US, "%.2f%%", percents));
    }

    /**
     * Converts dp to pixels using the horizontal dots per inch over the base density of 160. For
     * example, an xdpi of 320 turns 8 dp into 16 px.
     */
    public int dpToPx(int dp) {
        float px = dp * (this.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * Previous accelerometer readings for onSensorChanged; mInitialized tells whether they hold a
     * real sample yet.
     */
    private float mLastX = 0;
    private float mLastY = 0;
    private float mLastZ = 0;

    private boolean mInitialized;

    /**
     * The handler and runnable hide the focus image. They are posted 1 s after a focus result, and
     * touchFocus removes a pending hide before showing a new focus image.
     */
    private Handler focusHandler = new Handler();

    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Set by movement or a tap focus and cleared by a successful autoFocus start. lastNeedFocus
     * holds the time of the latest set in milliseconds, and the timer waits until it is more than
     * 1000 ms old.
     */
    private boolean needFocus;

    private long lastNeedFocus;

    /**
     * Focuses on a tapped area. The pixel rectangle is mapped into the camera's -1000..1000 area
     * space, focus mode is set to auto with that single area, and the focus image is placed
     * centred on the raw touch point. needFocus runs at the end even after an error, so the timer
     * starts the actual focus run about a second later.
     */
    private void touchFocus(final Rect touchRect, Point touchPoint) {
        if (this.getCamera() != null) {
            try {
                this.focusHandler.removeCallbacks(this.focusRunnable);
                this.imgFocus.setImageResource(R.drawable.focus);

                Camera.Parameters params = getCamera().getParameters();

                // Cameras that report 0 focus areas skip the area setup and the focus image, but
                // still get the delayed focus run.
                if (params.getMaxNumFocusAreas() != 0) {
                    Rect focusRect = new Rect();

                    // Integer maths, coordinate * 2000 / size - 1000. For example, on a 1080 px
                    // wide view, x = 540 maps to 0 and x = 0 maps to -1000, so the view's centre
                    // becomes the centre of the camera's area space.
                    focusRect.set(touchRect.left * 2000 / mGPUImageView.getWidth() - 1000,
                            touchRect.top * 2000 / mGPUImageView.getHeight() - 1000,
                            touchRect.right * 2000 / mGPUImageView.getWidth() - 1000,
                            touchRect.bottom * 2000 / mGPUImageView.getHeight() - 1000);

                    ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                    // A single area with weight 1000, the largest weight the camera area API
                    // accepts.
                    focusAreas.add(new Camera.Area(focusRect, 1000));

                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                    params.setFocusAreas(focusAreas);
                    this.getCamera().setParameters(params);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The image is placed with layout margins and its current measured size, so
                    // the first time it is shown its width and height may still be 0 and it is not
                    // centred exactly.
                    lp.setMargins(touchPoint.x - imgFocus.getWidth() / 2, touchPoint.y - imgFocus.getHeight() / 2, 0, 0);
                    this.imgFocus.setVisibility(View.VISIBLE);
                    this.imgFocus.setLayoutParams(lp);
                }
            } catch (Exception ex) {
                ex.printStackTrace();

                this.imgFocus.setImageResource(R.drawable.focus_failed);
                this.focusHandler.postDelayed(this.focusRunnable, 1000);
            }

            this.needFocus();
        }
    }

    /**
     * The amount added on each repeat of a held zoom or exposure button. It grows by 0.1 on each
     * repeat and goes back to 0.1 on release; isPressed is shared by all four buttons.
     */
    float step = 0.1f;

    boolean isPressed = false;

    /**
     * Press-and-hold repeat. Each call applies step to zoom or exposure and posts itself again 100
     * ms later with step 0.1 larger, so holding gives changes of 0.1, 0.2, 0.3 and so on. After
     * release, the next posted call sees isPressed false, resets step and stops the chain.
     */
    private void touchedView(final View view) {
        if (!isPressed) {
            step = 0.1f;
            return;
        }
        switch (view.getId()) {
            case R.id.btnZoomPlus:
                zoomTo(currentZoom + step);
                break;

            case R.id.btnZoomMinus:
                zoomTo(currentZoom - step);
                break;

            case R.id.btnAmpPlus:
                exposureTo(currentExp + step);
                break;

            case R.id.btnAmpMinus:
                exposureTo(currentExp - step);
                break;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                step += 0.1;
                touchedView(view);
            }
        }, 100);
    }

    /**
     * Touch handler for the four zoom and exposure buttons. It returns true so the button gets the
     * whole gesture. ACTION_DOWN starts the repeat in touchedView; ACTION_UP stops it at the next
     * tick and removes the pressed look 100 ms later.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setPressed(true);
                    isPressed = true;
                    touchedView(v);
                }
                break;

                case MotionEvent.ACTION_UP: {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setPressed(false);
                        }
                    }, 100);
                    isPressed = false;
                }
                break;
            }
            return true;
        }
    };

    /**
     * Hides the permission panel and opens the system settings page for this app, where a refused
     * storage permission can be granted.
     */
    public void btnTurnOn_Click(final View v) {
        layInfo.setVisibility(View.GONE);
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(i);
    }

    /**
     * The current one-second recording tick task; null when no recording timer is running.
     */
    private TimerTask tTask;

    /**
     * Set by the first back press and cleared 2 s later; a second press while it is set leaves the
     * activity.
     */
    boolean doubleBackToExitPressedOnce = false;
}
