/*
 * Runs a camera screen that shows a live preview through a GPU filter chain, lays location,
 * address, date, time, compass and road graphics over it, and saves photos with that overlay drawn
 * in. The fused location client feeds onLocationChanged, which shows the coordinates in the chosen
 * notation and starts a background reverse geocode. A one-second handler loop refreshes the clock
 * text and runs autofocus after the accelerometer reports movement. CameraLoader owns the camera,
 * and zoom, exposure, white balance and flash go through its Camera.Parameters. onResume builds a
 * new preview view, opens the camera and installs the filters; onPause releases them and saves the
 * settings that onCreate reads back.
 */
package com.elnoro.smarttools.gps_stamp;

import android.Manifest;
import android.animation.Animator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.gps_stamp.utils.CameraGridView;
import com.elnoro.smarttools.gps_stamp.utils.CameraLoader;
import com.elnoro.smarttools.utils.CompassMagnetic;
import com.elnoro.smarttools.gps_stamp.utils.CoordinateConverter;
import com.elnoro.smarttools.utils.FileManager;
import com.elnoro.smarttools.gps_stamp.utils.UserDefaults;
import com.elnoro.smarttools.gps_stamp.whiteballance.EffectItem;
import com.elnoro.smarttools.gps_stamp.whiteballance.EffectsContainer;
import com.elnoro.smarttools.gps_stamp.whiteballance.EffectsDialog;
import com.elnoro.smarttools.gps_stamp.widgets.RotateImageViewN;
import com.elnoro.smarttools.gps_stamp.widgets.RoundedRotateImageView;
import com.elnoro.smarttools.gps_stamp.widgets.StartPointSeekBar;
import com.elnoro.smarttools.nightmode.widgets.TextViewWithFont;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Activity that is its own listener for clicks, seek bars, the accelerometer, GoogleApiClient
 * connection events, fused location updates and the location-settings check. It also holds the
 * state they share, such as the zoom, exposure, focus flags and current location.
 */
public class GpsStampMainActivity extends AppCompatActivity implements
        SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        ResultCallback<LocationSettingsResult> {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private static final long AD_INTERVAL = 60000;
    /**
     * The patterns of the three clock formats are replaced in onResume from the AppManager
     * settings, and this one is also switched to UTC there, so the GMT label is right only after
     * the first resume.
     */
    private final SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy", Locale.US);
    private final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.US);
    /**
     * Constant used in the location settings dialog.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 0x1;
    protected static final String TAG = "GpsStampMain";
    /**
     * Upper bound for currentZoom in zoomIn; the lower bound there is 1.
     */
    private static final float TOTAL_ZOOM = 35f;
    private GPUImageView mGPUImageView;
    private boolean isFlashOn;
    private boolean hasFlash;
    private ImageView imgFocus;
    private ImageView road;
    private OrientationEventListener myOrientationEventListener;
    /**
     * Preview size in pixels, set by initScreenSize before any preview view exists and used by
     * initGpuImageView to size each new GPUImageView.
     */
    private int previewWidth;
    private int previewHeight;
    private ImageView btnSettings;
    private ImageView txtLightMode;
    /**
     * Exposure as a percentage from 0 to 100. setExposure maps it onto the camera's compensation
     * range, and updateExposureSeekBar sets it back from the camera's current value.
     */
    private float exposureValue;
    private TextViewWithFont txtFlash;
    private TextView txtZoom;
    private ImageView compassBtn;
    private RelativeLayout layRoot;
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    /**
     * The desired interval for location updates.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Represents a geographical location.
     */
    protected Location mCurrentLocation;
    /**
     * Tracks the status of the location updates request.
     */
    protected Boolean mRequestingLocationUpdates = false;
    private View flashBtn;
    private boolean flashEnabled;
    private View autoFocusDoneView;
    private View viewAnim;
    private boolean autoFocusEnabled;
    private CameraGridView cameraGrid;
    private CameraLoader cameraLoader;
    private StartPointSeekBar zoomSlider;
    private StartPointSeekBar lightSlider;
    private View layInfo;
    private CompassMagnetic compass;
    private ImageView imgCompass;
    private TextView txtCourse;
    private ImageView btnCapture;
    private boolean isRecording;
    private boolean showGrid = true;
    private TextViewWithFont focusBtn;
    private View roadBtn;
    private RoundedRotateImageView imgGallery;
    private TextView txtAddress;
    private TextView txtLat;
    private TextView txtLng;
    private TextView txtTime;
    private TextView txtGMTTime;
    private View btnGrid;
    private TextView txtDate;
    private GPUImageTransformFilter scaleFilter;
    private ViewGroup laySettingsMask;
    private ViewGroup laySettingsMask1;
    private boolean roadEnabled;
    private boolean compassEnabled;
    private TextView lblLat;
    private TextView lblLng;
    private Geocoder geocoder;
    private ViewGroup layInfoSettings;
    private Handler handler;
    /**
     * Last bucketed device angle, only 0, 90 or 270. It drives rotateViews and the rotation
     * applied to a saved photo in takePicture.
     */
    private int screenDegree = 0;
    /**
     * Previous accelerometer reading on each axis, compared with the next event in onSensorChanged
     * to detect movement.
     */
    private float mLastX = 0;
    private float mLastY = 0;
    private float mLastZ = 0;
    private ImageView imgLand;
    //region Inertial properties declaration. --------------------------------------------------
    private boolean mInitialized;                   // For inertial variations.
    private SensorManager mSensorManager;           // For inertial variations.
    private Sensor mAccel;                          // For inertial variations.
    private long lastCapture;                       // For inertial variations.
    /**
     * Set by needFocus() on movement or a tap, and cleared by autoFocus() once a focus run has
     * started; timerRunnable reads it every second.
     */
    private boolean needFocus;                      // For inertial variations.
    /**
     * Time in milliseconds of the latest needFocus() call. Autofocus waits until more than 1000 ms
     * have passed since it, so a device still moving keeps pushing the focus run back.
     */
    private long lastNeedFocus;                     // For inertial variations.
    //endregion

    private ViewGroup captureLayout;
    /**
     * Allows one GetAddressTask at a time. getAddress clears it before starting a task, and the
     * task's onPostExecute sets it again.
     */
    private boolean loadAddress = true;

    private boolean isActivityPaused;

    /**
     * currentZoom is the zoom the user asked for, from 1 to TOTAL_ZOOM, and is shown in txtZoom.
     * currentScale is the extra scale the transform filter applies on top of the camera's own
     * optical or digital zoom.
     */
    private float currentZoom = 1.0f;
    private float currentScale = 1.0f;

    private RotateImageViewN btnSwitchCamera;
    private RotateImageViewN flashIcon;
    private RelativeLayout dialogContainer;
    private View bottomBar;
    private View bottomViews;

    /**
     * focusRunnable hides the focus marker. It is posted 1000 ms after a focus result, and
     * touchFocus cancels a pending one so a new tap does not lose its marker early.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Created again in each setFilter call as the last filter of the group; onPause calls
     * stopRecording on it while isRecording is set.
     */
    private GPUImageMovieWriter mMovieWriter;
    private File recordFile;

    /**
     * Layout positions recorded on the first global layout, in the natural orientation.
     * rotateViews animates back to them when the device returns to 0 degrees.
     */
    private PointF pointExpBottomViews = new PointF();
    private PointF settingsLayPoint = new PointF();
    private PointF pointExpDialogContainer = new PointF();

    /**
     * Binds the views and listeners and builds the location client and compass. It reads the saved
     * zoom, focus, grid, road and compass settings but does not open the camera; onResume does
     * that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_stamp_main_acitivty);
        // Must run before the first onResume, because initGpuImageView sizes the preview from
        // previewWidth and previewHeight.
        initScreenSize();
        cameraGrid = findViewById(R.id.cameraGrid);
        zoomSlider = findViewById(R.id.zoomSlider);
        lightSlider = findViewById(R.id.lightSlider);
        layInfo = findViewById(R.id.layInfo);
        autoFocusDoneView = findViewById(R.id.autofocuseDoneView);
        imgCompass = findViewById(R.id.imgCompass);
        txtCourse = findViewById(R.id.txtCourse);
        focusBtn = findViewById(R.id.focusBtn);
        roadBtn = findViewById(R.id.roadBtn);
        compassBtn = findViewById(R.id.compassBtn);
        btnSettings = findViewById(R.id.btnSettings);
        txtExposure = findViewById(R.id.txtExposure);
        txtInfo = findViewById(R.id.txtInfo);
        txtZoom = findViewById(R.id.txtZoom);
        txtLightMode = findViewById(R.id.txtLightMode);
        dialogContainer = findViewById(R.id.dialogContainer);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        road = findViewById(R.id.road);
        layCompass = findViewById(R.id.layCompass);
        flashBtn = findViewById(R.id.flashBtn);
        bottomBar = findViewById(R.id.bottomBar);
        bottomViews = findViewById(R.id.bottomViews);
        txtFlash = findViewById(R.id.txtFlash);
        flashIcon = findViewById(R.id.flashIcon);
        btnGrid = findViewById(R.id.btnGrid);
        btnCapture = findViewById(R.id.btnCapture);
        imgGallery = findViewById(R.id.imgGallery);
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        txtAddress = findViewById(R.id.txtAddress);
        txtLat = findViewById(R.id.txtLat);
        txtLng = findViewById(R.id.txtLng);
        txtGMTTime = findViewById(R.id.txtGMTTime);
        txtTime = findViewById(R.id.txtTime);
        txtDate = findViewById(R.id.txtDate);
        txtLng = findViewById(R.id.txtLng);
        lblLat = findViewById(R.id.lblLat);
        lblLng = findViewById(R.id.lblLng);
        layInfoSettings = findViewById(R.id.layInfoSettings);
        imgLand = findViewById(R.id.imgLand);
        captureLayout = findViewById(R.id.captureLayout);
        //region align the white balance dialog container with its button -------------------------
        txtLightMode.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                // Removing the listener first keeps later layout passes from resizing the
                // container again.
                txtLightMode.removeOnLayoutChangeListener(this);

                android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) dialogContainer
                        .getLayoutParams();
                lp.leftMargin = left;
                lp.width = right - left;
                dialogContainer.requestLayout();
            }
        });
        //endregion

        //region set listener for buttons --------------------------------------------------------
        txtLightMode.setOnClickListener(this);
        btnGrid.setOnClickListener(this);
        flashBtn.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        focusBtn.setOnClickListener(this);
        roadBtn.setOnClickListener(this);
        compassBtn.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        //endregion

        //region initialise compass ---------------------------------------------------------------
        compass = new CompassMagnetic(this);
        compass.setArrowImageView(imgCompass);
        compass.setAzimuthTextView(txtCourse, true);
        //endregion

        //region declare Geocoder and location client ---------------------------------------------
        geocoder = new Geocoder(this, Locale.getDefault());
        // Order matters: buildLocationSettingsRequest adds mLocationRequest, so
        // createLocationRequest must run before it. The client connects later, in onStart.
        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();
        //endregion

        //region remember the initial positions of the rotating views -----------------------------
        ViewTreeObserver observer = btnSwitchCamera.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removing the listener on its first call means the positions below are recorded
                // once, after the views have real coordinates. The removal call differs by
                // platform level because the older method was renamed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    btnSwitchCamera.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    btnSwitchCamera.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                pointExpBottomViews = new PointF(bottomViews.getX(), bottomViews.getY());
                settingsLayPoint = new PointF(layInfoSettings.getX(), layInfoSettings.getY());
                // The dialog container's resting x is taken from the white balance button,
                // matching the margin set by the layout listener above.
                pointExpDialogContainer = new PointF(txtLightMode.getX(), dialogContainer.getY());
            }
        });
        //endregion

        //region get inertial sensor properties (For inertial variations). -----------------------
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        //endregion

        //region initial camera -------------------------------------------------------------------
        cameraLoader = new CameraLoader(this);
        //endregion

        btnSwitchCamera.setOnClickListener(this);
        // CameraLoader reports the camera count; with fewer than two cameras there is nothing to
        // switch to, so the button is hidden but keeps its place in the layout.
        if(cameraLoader.NumberOfCameras < 2) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }

        // Sorts the raw sensor angle into three buckets and rotates the controls only when the
        // bucket changes. For example, 100 gives 90, 200 gives 0, 300 gives 270 and 330 gives 0.
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            /**
             * Called when the orientation of the device has changed.
             * orientation parameter is in degrees, ranging from 0 to 359.
             * orientation is 0 degrees when the device is oriented in its natural position,
             * 90 degrees when its left side is at the top, 180 degrees when it is upside down,
             * and 270 degrees when its right side is to the top.
             * {@link #ORIENTATION_UNKNOWN} is returned when the device is close to flat
             * and the orientation cannot be determined.
             *
             * @param orientation The new orientation of the device.
             */
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;

                if (orientation >= 315 || orientation < 45) {
                    screenDegree = 0;
                } else if (orientation < 135) {
                    screenDegree = 90;
                } else if (orientation < 225) {
                    // upside down is treated as the natural position
                    screenDegree = 0;
                } else {
                    screenDegree = 270;
                }
                // rotateViews returns at once when the angle equals the gallery thumbnail's
                // current target, so repeated events inside one bucket cost nothing.
                rotateViews(screenDegree);
            }
        };

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        //region add zoom and light seekBar listener ----------------------------------------------
        zoomSlider.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onSeekBarPressed(double value) {

                if (zoomValue >= 1 && zoomValue <= 35) {
                    zoomValue += value;
                }

                // The slider value is passed to zoomIn, which divides it by 100; a press worth 50
                // adds 0.5x to the current zoom.
                zoomIn((float) value);
            }

            @Override
            public void onOnSeekBarValueChange(StartPointSeekBar slider, double value) {
            }
        });
        // Each press moves the exposure by a tenth of the slider value, then clamps it to 0..100.
        // For example, at 95% a value of 80 gives 103, which is clamped to 100, and at 5% a value
        // of -80 gives -3, which is clamped to 0.
        lightSlider
                .setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onSeekBarPressed(double value) {

                        if (value > 0 && exposureValue < 100) {

                            exposureValue += value / 10;
                        }

                        if (value < 0 && exposureValue > 0) {

                            // Subtracting the negated value is the same as adding a negative
                            // value; a value of -30 lowers the exposure by 3 points.
                            exposureValue -= -1 * value / 10;
                        }

                        if (exposureValue > 100) {

                            exposureValue = 100;
                        }

                        if (exposureValue < 0) {

                            exposureValue = 0;
                        }
                        setExposure();
                    }

                    @Override
                    public void onOnSeekBarValueChange(StartPointSeekBar slider, double value) {
                    }
                });
        //endregion

        showGrid = UserDefaults.getBoolean(this, "show_grid", true);

        //region initial userDefaults  ------------------------------------------------------------
        currentZoom = UserDefaults.getFloat(this, "currentZoom", 1f);
        currentScale = UserDefaults.getFloat(this, "currentScale", 1f);
        autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", true);
        roadEnabled = UserDefaults.getBoolean(this, "roadEnabled", true);
        compassEnabled = UserDefaults.getBoolean(this, "compassEnabled", true);
        road.setVisibility(roadEnabled ? View.VISIBLE : View.GONE);
        layCompass.setVisibility(compassEnabled ? View.VISIBLE : View.GONE);
        // CameraLoader restores its own saved camera state here, matching cameraLoader.saveState
        // in saveUserDefaults.
        cameraLoader.restoreState(this);
        btnGrid.setSelected(!showGrid);
        //endregion

        focusBtn.setText(autoFocusEnabled ? "ON" : "OFF");
        // The focus-done marker appears after a one-second delay. The flag is checked again inside
        // the runnable because the user may turn autofocus off within that second.
        if (autoFocusEnabled) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (autoFocusEnabled) {
                        autoFocusDoneView.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);

        } else {
            autoFocusDoneView.setVisibility(View.GONE);
        }

        updateGrid();
    }


    /**
     * Called after mGoogleApiClient.connect() in onStart succeeds. It starts updates, and when no
     * fix is held yet it uses the last known location, refreshes the overlay and asks for a
     * location-settings check.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");

        startLocationUpdates();

        if (mCurrentLocation == null) {
            // Without either location permission the last location cannot be read, so the method
            // stops here; startLocationUpdates above made the same check and returned without
            // requesting.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;

            }
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mCurrentLocation != null) {
                Log.i(TAG, mCurrentLocation.getLatitude() + "");
            }
            // The settings check reports back through onResult, which may call
            // startLocationUpdates again or show a system dialog.
            updateLocationUI();
            checkLocationSettings();
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }


    /**
     * Each fused update replaces the stored location and redraws the coordinate and address
     * overlay.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        updateLocationUI();
    }

    /**
     * Updates all UI fields.
     */
    private void updateLocationUI() {
        if (mCurrentLocation != null) {

            //region update GeomagneticField instance ---------------------------------------------
            try {
                // The model takes float latitude, longitude and altitude in metres plus the
                // current time. Any failure is only logged, so the rest of the overlay still
                // updates.
                AppManager.getInstance().geomagneticField = new GeomagneticField(
                        (float) mCurrentLocation.getLatitude(), (float) mCurrentLocation.getLongitude(),
                        (float) mCurrentLocation.getAltitude(), System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }
            //endregion

            //region update coordinate fields -----------------------------------------------------
            if (AppManager.getInstance().isCoordinatesVisible) {
                // All four coordinate views and the latitude label are reset on each call, because
                // the UTM and MGRS cases hide the longitude row and relabel the latitude row.
                lblLat.setVisibility(View.VISIBLE);
                lblLng.setVisibility(View.VISIBLE);
                txtLat.setVisibility(View.VISIBLE);
                txtLng.setVisibility(View.VISIBLE);
                lblLat.setText("Latitude");
                lblLng.setVisibility(View.VISIBLE);
                txtLng.setVisibility(View.VISIBLE);

                // stampCordType picks one of seven notations. The hemisphere flag is true for
                // latitude and false for longitude. UTM and MGRS turn the whole position into one
                // string, so only the first row is used. Any other value leaves the fields as they
                // are.
                switch (AppManager.getInstance().stampCordType) {

                    case 0: // decimal degrees
                        txtLat.setText(CoordinateConverter.decDegs(mCurrentLocation.getLatitude()));
                        txtLng.setText(CoordinateConverter.decDegs(mCurrentLocation.getLongitude()));
                        break;

                    case 1: // decimal degrees with hemisphere
                        txtLat.setText(CoordinateConverter.decDegsMicro(mCurrentLocation.getLatitude(), true));
                        txtLng.setText(CoordinateConverter.decDegsMicro(mCurrentLocation.getLongitude(), false));
                        break;

                    case 2: // degrees and decimal minutes
                        txtLat.setText(CoordinateConverter.decMins(mCurrentLocation.getLatitude(), true));
                        txtLng.setText(CoordinateConverter.decMins(mCurrentLocation.getLongitude(), false));
                        break;

                    case 3: // degrees, minutes and seconds
                        txtLat.setText(CoordinateConverter.degMinSecs(mCurrentLocation.getLatitude(), true));
                        txtLng.setText(CoordinateConverter.degMinSecs(mCurrentLocation.getLongitude(), false));
                        break;

                    case 4: // degrees, minutes and decimal seconds
                        txtLat.setText(CoordinateConverter.decMinSecs(mCurrentLocation.getLatitude(), true));
                        txtLng.setText(CoordinateConverter.decMinSecs(mCurrentLocation.getLongitude(), false));
                        break;

                    case 5: // UTM
                        txtLat.setText(CoordinateConverter.utmFromLatLon(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude()));
                        txtLng.setText("");
                        lblLng.setVisibility(View.GONE);
                        txtLng.setVisibility(View.GONE);
                        lblLat.setText("UTM");
                        break;

                    case 6: // MGRS
                        txtLat.setText(CoordinateConverter.mgrsFromLatLon(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
                        txtLng.setText("");
                        lblLng.setVisibility(View.GONE);
                        txtLng.setVisibility(View.GONE);
                        lblLat.setText("MGRS, USNG");
                        break;

                    default:
                        break;
                }
            }
            else {

                txtLng.setVisibility(View.GONE);
                txtLat.setVisibility(View.GONE);
                lblLng.setVisibility(View.GONE);
                lblLat.setVisibility(View.GONE);
            }
            //endregion

            //region update address fields --------------------------------------------------------
            if (AppManager.getInstance().isAddressVisible) {
                txtAddress.setVisibility(View.VISIBLE);
                getAddress();
            } else {
                txtAddress.setVisibility(View.GONE);
            }
            //endregion

        }
    }

    /**
     * Starts a reverse geocode on the shared thread pool unless one is already running, so
     * frequent location updates never queue up geocoder calls.
     */
    private void getAddress() {
        if (loadAddress) {
            loadAddress = false;
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        }
    }

    /**
     * Requests location updates if a location permission is granted.
     */
    protected void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Updates are delivered to onLocationChanged on this activity. Any exception from the
            // request is only printed.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    mRequestingLocationUpdates = true;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Requests removal of location updates.
     */
    protected void stopLocationUpdates() {
        // It is a good practice to remove location requests when the activity is in a paused or
        // stopped state. Doing so helps battery performance and is especially
        // recommended in applications that request frequent location updates.
        // mRequestingLocationUpdates stays set, so onResume requests the updates again.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Asks whether the device's location settings meet mLocationSettingsRequest. The answer comes
     * back asynchronously to onResult(LocationSettingsResult) on this activity.
     */
    protected void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        mLocationSettingsRequest
                );
        result.setResultCallback(this);
    }

    /**
     * Builds a request for high-accuracy fixes about every 10 s, and never more often than every 5
     * s (FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS is half of 10000).
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
     * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }


    /**
     * Handles the settings check. When the settings are met, updates are started; when the user
     * can fix them, the system resolution dialog is shown with REQUEST_CHECK_SETTINGS; when they
     * can't be fixed, the result is only logged.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");

                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");

                try {
                    // Show the dialog by calling startResolutionForResult().
                    status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                        "not created.");
                break;
        }
    }


    /**
     * Set by the first back press and cleared 2 s later by a delayed runnable in onBackPressed.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Converts dp to pixels using densityDpi over the 160 dpi baseline; at 480 dpi the factor is
     * 3, so 8 dp gives 24 px.
     */
    public float dpToPixel(float dp) {
        return dp * ((float) getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Splits the requested zoom between the camera and the preview transform. Inside the camera's
     * ratio table the camera takes the bracketing ratio and the preview scale is 1. Past the top
     * ratio, the camera stays at its maximum and the preview makes up the rest. With a top ratio
     * of 400 (4x) and a request of 10x, the scale is 10 / 4 = 2.5.
     */
    private void updateZoom() {


        try {
            // Any camera error, including a missing camera, is ignored and currentScale keeps the
            // value the caller set. zoomIn sets it equal to currentZoom, so all of that zoom is
            // then done by the preview scale.
            Camera.Parameters parameters = getCamera().getParameters();

            if (parameters.isZoomSupported()) {

                List<Integer> zoomRatios = parameters.getZoomRatios();
                // With no ratio table, one 1x entry is used. getCurrentZoomIndex then returns 0,
                // the last index, so the whole zoom goes to the scale.
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }
                int currZoomIndex = getCurrentZoomIndex(zoomRatios);

                // Parameters are written only when the index changes, so repeated slider presses
                // inside one camera step do not reconfigure the camera.
                if (parameters.getZoom() != currZoomIndex) {
                    parameters.setZoom(currZoomIndex);
                    getCamera().setParameters(parameters);
                }
                // Below the last index the camera uses the lower end of the bracket. With ratios
                // 100, 150, 200 and a request of 1.7x, index 1 (1.5x) is set and the label still
                // reads 1.7x.
                if (currZoomIndex < zoomRatios.size() - 1) {
                    currentScale = 1.0f;
                } else {
                    // beyond the camera's maximum zoom, scale the preview instead
                    float lastZoom = zoomRatios.get(currZoomIndex) / 100.0f;

                    currentScale = currentZoom / lastZoom;
                }
            }
        } catch (Exception e) {
            // ignore camera errors
        }


        // A 4x4 identity matrix scaled equally on all three axes, in the form setTransform3D
        // takes.
        float matrix[] = new float[16];
        Matrix.setIdentityM(matrix, 0);
        // scale all axes equally
        Matrix.scaleM(matrix, 0, currentScale, currentScale, currentScale);
        // scaleFilter exists only after setFilter has run in onResume; before that, only the zoom
        // label is updated.
        if (scaleFilter != null)
            scaleFilter.setTransform3D(matrix);
        txtZoom.setText(String.format(Locale.US, "%.1fx", currentZoom));


    }

    /**
     * Returns the first index i whose pair of neighbouring ratios encloses currentZoom, both ends
     * included. A value on a shared boundary picks the lower pair: with ratios 100, 150, 200 a
     * zoom of 1.5 gives 0. Values above the last ratio, or below the first, give the last index.
     */
    private int getCurrentZoomIndex(List<Integer> zoomRatios) {

        for (int i = 0; i < zoomRatios.size() - 1; i++) {
            double zoom1 = zoomRatios.get(i) / 100.0;
            double zoom2 = zoomRatios.get(i + 1) / 100.0;

            if (zoom1 <= currentZoom && currentZoom <= zoom2) {
                return i;
            }
        }
        return zoomRatios.size() - 1;


    }

    /**
     * Sizes the preview as a 16:9 portrait frame at full screen width. A 1080 px wide display
     * gives 1080 x 1920, computed in integer arithmetic.
     */
    public void initScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        previewWidth = metrics.widthPixels;
        previewHeight = previewWidth * 16 / 9;
    }

    private Camera getCamera() {
        return cameraLoader.getCamera();
    }

    private void toggleButtonImage() {

        txtFlash.setSelected(isFlashOn);
    }

    // region [Turn FlashLight ON and OFF]--------------------------------------------------------
    private void turnOffFlash() {
        if (isFlashOn) {
            try {
                Camera c = getCamera();
                Camera.Parameters param = c.getParameters();
                param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                c.setParameters(param);
                isFlashOn = false;
                toggleButtonImage();
                txtFlash.setText("OFF");

            } catch (Exception e) {

                // failed to turn off flash.
            }

        }
    }

    private void turnOnFlash() {
        if (!isFlashOn) {
            try {
                Camera c = getCamera();
                Camera.Parameters param = c.getParameters();
                // Torch mode keeps the light on continuously instead of firing it only at capture.
                param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                c.setParameters(param);
                isFlashOn = true;
                toggleButtonImage();
                txtFlash.setText("ON");
            } catch (Exception e) {

                // failed to turn on flash.
            }
        }


    }
    // endregion

    /**
     * Focuses the camera on the touched area and shows the focus marker there.
     */
    private void touchFocus(Rect r, Point point) {

        if (getCamera() == null) {
            return;
        }
        try {
            focusHandler.removeCallbacks(focusRunnable);
            imgFocus.setImageResource(R.drawable.focus);
            Camera.Parameters parameters = getCamera().getParameters();

            // A count of 0 means the camera takes no focus areas, so no area is set and no marker
            // is shown.
            if (parameters.getMaxNumFocusAreas() != 0) {

                // map view coordinates to the camera's -1000..1000 focus area space
                Rect focusRect = new Rect();

                // The camera's area space runs from -1000 to 1000 on both axes. With a 1080 px
                // wide view, x = 540 gives 540 * 2000 / 1080 - 1000 = 0, the centre. Integer
                // division truncates each edge.
                focusRect.set(r.left * 2000 / mGPUImageView.getWidth() - 1000, r.top * 2000
                                / mGPUImageView.getHeight() - 1000, r.right * 2000
                                / mGPUImageView.getWidth() - 1000,
                        r.bottom * 2000 / mGPUImageView.getHeight() - 1000);


                final List<Camera.Area> focusList = new ArrayList<>();

                // Weight 1000 is the highest weight Camera.Area allows; with one area the weight
                // has no competitor.
                Camera.Area focusArea = new Camera.Area(focusRect, 1000);
                focusList.add(focusArea);

                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                parameters.setFocusAreas(focusList);
                getCamera().setParameters(parameters);

                RelativeLayout.LayoutParams p;

                p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The marker is placed by its top-left margin, so half its size is subtracted to
                // centre it on the touch. The point is in raw screen coordinates, not view
                // coordinates.
                p.setMargins((point.x - (imgFocus.getWidth() / 2)), (point.y - (imgFocus
                        .getHeight() / 2)), 0, 0);
                imgFocus.setVisibility(View.VISIBLE);
                imgFocus.setLayoutParams(p);
            }

        } catch (Exception ex) {
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }

        needFocus();
    }

    /**
     * Starts one autofocus run, but only in AUTO or MACRO focus mode. In any other mode needFocus
     * stays set, so the timer calls this again each second without effect. The callback shows
     * success or failure on the marker and hides it a second later.
     */
    private void autoFocus() {
        if (getCamera() == null) {
            return;
        }

        try {
            String focusMode = getCamera().getParameters().getFocusMode();

            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {

                getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    public void onAutoFocus(boolean success, Camera camera) {

                        imgFocus.setImageResource(success ? R.drawable.focus_succeed
                                : R.drawable.focus_failed);
                        focusHandler.postDelayed(focusRunnable, 1000);

                    }
                });
                needFocus = false;
            }

        } catch (Exception e) {

        }
    }

    /**
     * Turns the controls to match the device angle and, for the landscape angles, moves the bars
     * along the screen edges. Angle 90 becomes a rotation of -90 and 270 becomes +90, so the text
     * reads upright. All animations take 300 ms and run linearly.
     */
    private void rotateViews(int degree) {
        if (degree == imgGallery.getTargetDegree()) {
            return;
        }
        int rotation = -degree;
        if (degree == 270) {
            rotation = 90;
        }
        // The compass panel is shifted by half its height sideways and half its width upward, so
        // after turning a quarter it stays in view on the matching side.
        int compassTranslationY = 0;
        int compassTranslationX;
        if (rotation == -90) {
            compassTranslationX = layCompass.getHeight() / 2;
            compassTranslationY = -layCompass.getWidth() / 2;
        } else if (rotation == 90) {
            compassTranslationX = -layCompass.getHeight() / 2;
            compassTranslationY = -layCompass.getWidth() / 2;
        } else {
            compassTranslationX = 0;
        }
        ViewPropertyAnimator animator = bottomViews.animate();
        float angle = rotation;
        animator.rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        dialogContainer.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        focusBtn.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        roadBtn.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        compassBtn.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        road.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        layCompass.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        layInfoSettings.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        layCompass.animate().translationY(compassTranslationY).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        layCompass.animate().translationX(compassTranslationX).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        autoFocusDoneView.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        txtFlash.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        txtFlash.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        // These custom views get the raw angle and do their own rotation. imgGallery's target
        // angle is what the early return at the top compares against.
        imgGallery.setDegree(screenDegree);
        flashIcon.setDegree(screenDegree);
        btnSwitchCamera.setDegree(screenDegree);
        if (degree == 270) {
            // Rotation is about the view's centre. With a 1000 x 200 bar, x = -500 + 100 = -400
            // puts the centre at 100, so the turned bar, now 200 px wide, spans 0 to 200 along the
            // left edge.
            bottomViews.animate().x(-bottomViews.getWidth() / 2 + bottomViews.getHeight() / 2).setDuration(300)
                    .setInterpolator(new LinearInterpolator()).start();
            // Centres the turned bar vertically in the area above the bottom bar, plus a fixed
            // pixel offset.
            bottomViews.animate()
                    .y((mGPUImageView.getHeight() - bottomViews.getHeight() - bottomBar.getHeight()) / 2 + 75)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layInfoSettings.animate().x(mGPUImageView.getWidth() / 2 - layInfoSettings.getHeight() / 2)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layInfoSettings.animate()
                    .y((mGPUImageView.getHeight() - layInfoSettings.getHeight() - bottomBar.getHeight()) / 2 - 45)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            // The vertical position is derived from the button's recorded x, not from a y value,
            // and is the same formula for both landscape angles.
            dialogContainer.animate().x(-dialogContainer.getWidth() / 2 + dialogContainer.getHeight()).setDuration(300)
                    .setInterpolator(new LinearInterpolator()).start();
            dialogContainer.animate().y((-pointExpDialogContainer.x - dpToPixel(8f)) / 2f).setDuration(300)
                    .setInterpolator(new LinearInterpolator()).start();
        } else if (degree == 90) {
            // Mirror of the 270 case: x = W - w/2 - h/2 puts the bar's centre at W - h/2, so the
            // turned bar lies along the right edge.
            bottomViews.animate().x(mGPUImageView.getWidth() - bottomViews.getWidth() / 2 - bottomViews.getHeight() / 2)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            bottomViews.animate()
                    .y((mGPUImageView.getHeight() - bottomViews.getHeight() - bottomBar.getHeight()) / 2 + 75)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layInfoSettings.animate().x(-mGPUImageView.getWidth() / 2 + layInfoSettings.getHeight() / 2)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layInfoSettings.animate()
                    .y((mGPUImageView.getHeight() - layInfoSettings.getHeight() - bottomBar.getHeight()) / 2 - 45)
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            dialogContainer.animate()
                    .x(mGPUImageView.getWidth() - dialogContainer.getWidth() / 2 - dialogContainer.getHeight())
                    .setDuration(300).setInterpolator(new LinearInterpolator()).start();
            dialogContainer.animate().y((-pointExpDialogContainer.x - dpToPixel(8f)) / 2f).setDuration(300)
                    .setInterpolator(new LinearInterpolator()).start();
        } else {
            // Back at 0 degrees, the positions recorded after the first layout are restored.
            bottomViews.animate().x(pointExpBottomViews.x).setDuration(300).setInterpolator(new LinearInterpolator())
                    .start();
            bottomViews.animate().y(pointExpBottomViews.y).setDuration(300).setInterpolator(new LinearInterpolator())
                    .start();
            layInfoSettings.animate().x(settingsLayPoint.x).setDuration(300).setInterpolator(new LinearInterpolator())
                    .start();
            layInfoSettings.animate().y(settingsLayPoint.y).setDuration(300).setInterpolator(new LinearInterpolator())
                    .start();
            dialogContainer.animate().x(pointExpDialogContainer.x).setDuration(300)
                    .setInterpolator(new LinearInterpolator()).start();
            dialogContainer.animate().y(pointExpDialogContainer.y).setDuration(300)
                    .setInterpolator(new LinearInterpolator()).start();
        }
    }

    /**
     * Takes a View, in the form of a layout click handler. Resets exposure to 50%, which
     * setExposure maps to the midpoint of the compensation range, and zoom to 1x. The value in
     * currentScale is recomputed by updateZoom when the camera allows zoom.
     */
    public void onResetClicked(View view) {
        exposureValue = 50;
        currentZoom = 1;
        updateZoom();
        setExposure();
    }

    /**
     * Toggles the white balance picker: an open dialog is removed; otherwise the camera's modes
     * become EffectItems and an EffectsDialog is shown inside dialogContainer. On dismiss the
     * chosen mode is applied to the camera and recorded in cameraLoader so it can be restored
     * later.
     */
    private void showWBDialog() {
        if (dialogContainer.getChildCount() > 0) {
            dialogContainer.removeAllViews();
            txtLightMode.setBackgroundColor(Color.TRANSPARENT);

        } else {

            if (getCamera() != null) {
                txtLightMode.setBackgroundColor(0xFF24292D);
                Camera.Parameters parameters;
                try {
                    parameters = getCamera().getParameters();
                } catch (Exception e) {
                    return;
                }
                List<String> supportedWhiteBalance = parameters.getSupportedWhiteBalance();

                String currentWhiteBalance = parameters.getWhiteBalance();
                if (supportedWhiteBalance == null || supportedWhiteBalance.isEmpty()) {
                    return;
                }
                List<EffectItem> effects = new ArrayList<>();
                for (String value : supportedWhiteBalance) {
                    // A mode's label comes from a string resource named after it with dashes
                    // turned into underscores, so "cloudy-daylight" looks up "cloudy_daylight". If
                    // no such resource exists, the raw mode name is shown.
                    int resourceId = getResources().getIdentifier(value.replace('-', '_'), "string", getPackageName());
                    EffectItem item;
                    if (resourceId == 0) {
                        item = new EffectItem(value, value);
                    } else {
                        item = new EffectItem(value, getResources().getString(resourceId));
                    }
                    effects.add(item);

                }

                // The starting selection is the current mode's position in the supported list, or
                // -1 if it is not in the list.
                EffectsContainer model = new EffectsContainer(effects, supportedWhiteBalance.indexOf(currentWhiteBalance));
                // The parameters read when the dialog opened are changed and written back on
                // dismiss, so any other setting changed while the dialog was open would be
                // overwritten with the older value.
                final Camera.Parameters finalParameters = parameters;
                EffectsDialog dialog = new EffectsDialog();
                dialog.setParentView(dialogContainer, model);
                dialog.setOnDismissListener(new EffectsDialog.OnDismissListener() {

                    @Override
                    public void onDismiss(EffectItem item) {
                        txtLightMode.setBackgroundColor(Color.TRANSPARENT);
                        try {
                            finalParameters.setWhiteBalance(item.getName());
                            cameraLoader.setCurrentWhiteBalance(item.getName());
                            getCamera().setParameters(finalParameters);
                        } catch (Exception e) {

                        }

                    }
                });

            }
        }
    }

    /**
     * Takes a picture, focusing first unless the camera focuses continuously.
     */
    private void capture() {
        if (checkPermissionsForCapture()) {

            if (getCamera() == null) {
                return;
            }

            lastCapture = System.currentTimeMillis();
            if (isRecording) {
                takePicture();
            } else {
                try {
                    Camera.Parameters parameters = getCamera().getParameters();
                    String focusMode = parameters.getFocusMode();
                    if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        takePicture();
                    } else {
                        getCamera().autoFocus(new Camera.AutoFocusCallback() {
                            public void onAutoFocus(boolean success, Camera camera) {
                                takePicture();
                            }
                        });
                    }
                } catch (Exception e) {
                    takePicture();
                }
            }
        }
    }

    /**
     * True when the active network is connected or connecting. GetAddressTask uses it to skip the
     * geocoder when offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Marks focus as needed and restarts the one-second quiet period measured by timerRunnable.
     */
    private void needFocus() {
        needFocus = true;
        lastNeedFocus = new Date().getTime();
    }

    /**
     * Returns false after requesting WRITE_EXTERNAL_STORAGE only below Android 11 and only when it
     * is not granted. Request code 100 is the one onRequestPermissionsResult checks.
     */
    private boolean checkPermissionsForCapture() {


        int hasWritePermission = ContextCompat.checkSelfPermission(GpsStampMainActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // From Android 11 the app saves without the storage permission, which is no longer granted.
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ActivityCompat.requestPermissions(GpsStampMainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
            return false;
        }

        return true;

    }

    /**
     * Registers a saved photo with the media store through a direct insert. If the insert throws,
     * it asks the media scanner to index the file instead; failures of either are ignored.
     */
    private void addToGallery(File mediaFile, ContentValues contentValuesImages) {


        boolean contentUri = false;
        try {
            getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValuesImages);
            contentUri = true;


        } catch (Exception ex) {

        }

        // fall back to the media scanner when the insert failed
        if (!contentUri) {
            try {

                MediaScannerConnection.scanFile(GpsStampMainActivity.this,
                        new String[]{mediaFile.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });


            } catch (Exception ex) {

            }
        }
    }


    /** Create a File for saving an image */
    private File getOutputMediaFile(int type) {
        File mediaFile;
        File mediaStorageDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getString(R.string.folder_name));

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("MyCameraApp", "failed to create directory");
            return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.US).format(new Date());
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size. The view must already be
     * laid out, because Bitmap.createBitmap rejects a zero width or height.
     */
    public Bitmap captureView(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        view.draw(c);
        return b;
    }


    /**
     * Loads the newest photo from FileManager into the gallery thumbnail. With showAnimation it
     * also flashes viewAnim to full opacity over 200 ms and then sets it back to transparent, as a
     * shutter effect.
     */
    private void displayImage(boolean showAnimation) {

        String lastImage = FileManager.getInstance().getLastPhotoUri();
        if (lastImage != null) {
            ImageLoader.getInstance().displayImage(lastImage, imgGallery);
        }

        if (showAnimation) {
            viewAnim.animate().alpha(1f).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(
                    new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewAnim.setAlpha(0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }
            ).start();
        }
    }

    /**
     * Asks the preview to save its current frame. The callback then builds the stamped photo: it
     * turns the frame upright, draws it under the overlay in captureLayout, writes the result as a
     * quality-100 JPEG to Pictures/<folder>/<millis>.jpg, and registers it with FileManager and
     * the media store.
     */
    private void takePicture() {

        //region get output filePath -------------------------------------------------------------
        final String albumName = getString(R.string.folder_name);
        final String fileName = System.currentTimeMillis() + ".jpg";
        mGPUImageView.saveToPictures(getString(R.string.folder_name),
                fileName, screenDegree, new GPUImageView.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(Bitmap bitmap) {
                        // Only 90 and 270 need turning back, by minus the screen angle; the
                        // orientation listener never produces 180.
                        if (screenDegree != 0 && screenDegree != 180) {
                            android.graphics.Matrix m = new android.graphics.Matrix();
                            m.postRotate(-screenDegree);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                        }
                        // render the photo together with the overlay layout
                        imgLand.setImageBitmap(bitmap);
                        // The snapshot includes imgLand, so the photo must be set just before it.
                        // Clearing it afterwards keeps the photo out of the live screen.
                        Bitmap stamped = captureView(captureLayout);
                        imgLand.setImageBitmap(null);

                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        File file = new File(dir, albumName + "/" + fileName);

                        //noinspection ResultOfMethodCallIgnored
                        file.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            stamped.compress(Bitmap.CompressFormat.JPEG, 100, out);

                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(GpsStampMainActivity.this, "Failed to save the photo", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Runs only after the write succeeded, so the thumbnail and gallery entry
                        // always refer to a complete file.
                        FileManager.getInstance().addPhoto(file);
                        displayImage(true);
                        ContentValues contentValuesImages = new ContentValues();
                        contentValuesImages.put(MediaStore.Images.Media.TITLE,
                                getString(R.string.app_name));
                        contentValuesImages.put(MediaStore.Images.Media.DESCRIPTION,
                                getString(R.string.app_name));

                        contentValuesImages.put(MediaStore.Images.Media.DATE_TAKEN,
                                System.currentTimeMillis());

                        // The bucket id is the hash of the lowercased album folder path.
                        contentValuesImages.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                                file.getParent().toLowerCase(Locale.US)
                                        .hashCode());
                        contentValuesImages.put(
                                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                                file.getParentFile().getName());

                        // "_data" is the media store's file-path column; it lets the inserted row
                        // point at the file just written.
                        contentValuesImages.put("_data", file.getAbsolutePath());

                        addToGallery(file, contentValuesImages);


                    }
                });
        //endregion
    }

    private ViewGroup layCompass;


    /**
     * Tears down in an order that keeps each step valid. The flash is turned off while the camera
     * is still held, and recording stops before the preview view is paused and removed. onResume
     * builds a new GPUImageView, so the old one is removed here. Settings are saved last.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopTimer();

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
        isActivityPaused = true;

        compass.stop();

        turnOffFlash();
        if (isRecording) {
            isRecording = false;
            mMovieWriter.stopRecording();
        }

        mSensorManager.unregisterListener(this);
        cameraLoader.releaseCamera();
        if(mGPUImageView != null) {
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        }

        myOrientationEventListener.disable();
        saveUserDefaults();

    }

    /**
     * Adds a new preview at child index 0, behind the overlay views, at the 16:9 preview size, and
     * gives it to cameraLoader. When autofocus is off, a press focuses on a rectangle the size of
     * the touch ellipse.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(previewWidth, previewHeight));
        cameraLoader.setGpuImageView(mGPUImageView);

        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !autoFocusEnabled) {
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();


                    float touchMajor = motionEvent.getTouchMajor();
                    float touchMinor = motionEvent.getTouchMinor();

                    Rect touchRect = new Rect((int) (x - touchMajor / 2),
                            (int) (y - touchMinor / 2), (int) (x + touchMajor / 2),
                            (int) (y + touchMinor / 2));
                    touchFocus(touchRect, new Point((int) motionEvent.getRawX(),
                            (int) motionEvent.getRawY()));
                }
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });
    }

    /**
     * Applies the date and time format settings, starts the clock loop, then builds the preview
     * and opens the camera. If either throws, a toast is shown and the method returns, so the
     * controls, sensors and location updates below are not started on that resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityPaused = false;
        imgFocus.setVisibility(View.GONE);

        // Format type 0 means month first and 24-hour time; any other value gives day first and
        // 12-hour time with AM/PM.
        dateFormat.applyPattern(AppManager.getInstance().dateFormatType == 0 ? "MM.dd.yyyy" : "dd.MM.yyyy");
        timeFormat.applyPattern(AppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.applyPattern(AppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        startTimer();

        try {
            initGpuImageView();
            cameraLoader.openCamera();
        } catch (Exception ex) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            return;
        }

        // These read the freshly opened camera, so they must follow openCamera. setFilter creates
        // scaleFilter and reapplies the saved zoom through updateZoom.
        updateEffectButtons();
        updateExposureSeekBar();

        setFilter();

        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
        compass.start();

        mSensorManager.registerListener(this, mAccel,
                SensorManager.SENSOR_DELAY_UI);

        // Location updates are requested again only if a previous request succeeded, since onPause
        // removed them.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()
                && mRequestingLocationUpdates) {
            startLocationUpdates();
        }

        FileManager.getInstance().initPhotosPaths();

        // The thumbnail is refreshed after initPhotosPaths reloads the photo list, without the
        // shutter flash.
        displayImage(false);

        updateLocationUI();
    }

    /**
     * Connecting here leads to onConnected once the client is ready; onStop disconnects it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();

    }

    /**
     * Handles only request 100, the storage permission from checkPermissionsForCapture. If every
     * result is granted, which includes an empty result array, capture is retried after one
     * second, provided a preview exists. Otherwise the info panel explains why a photo can't be
     * saved.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (requestCode == 100) {
            if (allGranted) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mGPUImageView != null) {
                            capture();
                        }
                    }
                }, 1000);
            } else {
                txtInfo.setText(getString(R.string.capture_permission));
                layInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Routes each control by view id. Toggles update their flags and views at once; the flags are
     * saved in onPause.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.txtLightMode:
                showWBDialog();
                break;

            case R.id.btnGrid:
                // The grid button shows as selected when the grid is hidden, the inverse of
                // showGrid.
                showGrid = !showGrid;
                btnGrid.setSelected(!showGrid);
                updateGrid();
                break;



            case R.id.focusBtn:
                autoFocusEnabled = !autoFocusEnabled;
                focusBtn.setText(autoFocusEnabled ? "ON" : "OFF");
                if (autoFocusEnabled) {
                    autoFocusDoneView.setVisibility(View.VISIBLE);
                } else {
                    autoFocusDoneView.setVisibility(View.GONE);
                }

                break;


            case R.id.roadBtn:

                roadEnabled = !roadEnabled;

                if (roadEnabled) {
                    road.setVisibility(View.VISIBLE);
                } else {
                    road.setVisibility(View.GONE);
                }

                break;


            case R.id.compassBtn:

                compassEnabled = !compassEnabled;

                if (compassEnabled) {
                    layCompass.setVisibility(View.VISIBLE);
                } else {
                    layCompass.setVisibility(View.GONE);
                }


                break;


            case R.id.btnSettings:
                GpsStampSettingsActivity.start(this);
                break;

            case R.id.flashBtn:
                // Devices without a flash get a message and no state change. Otherwise the
                // button's selected state follows the new flash state, even if the camera call
                // inside turnOnFlash or turnOffFlash fails.
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isFlashOn) {
                    flashBtn.setSelected(false);
                    turnOffFlash();
                } else {
                    flashBtn.setSelected(true);
                    turnOnFlash();
                }

                break;

            case R.id.btnCapture:
                capture();
                break;

            // The torch is turned off first, while the old camera is still held. After the switch,
            // zoom, the white balance button and the exposure readout are recomputed for the new
            // camera's ranges.
            case R.id.btnSwitchCamera:
                if (getCamera() != null) {
                    if (isFlashOn) {
                        turnOffFlash();
                    }
                    cameraLoader.switchCamera();
                    updateZoom();
                    updateEffectButtons();
                    updateExposureSeekBar();
                }
                break;

            case R.id.imgGallery:
                Intent intent = new Intent(this, GalleryActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    private TextView txtExposure;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Turns the camera's current exposure step into a percentage of its range. With a range of -12
     * to 12 and a current value of 0, the range is 24 and the percentage is (0 + 12) / 24 * 100 =
     * 50. The percentage also becomes exposureValue, so the next slider press starts from it.
     */
    private void updateExposureSeekBar() {

        if (cameraLoader.supportExposure()) {
            Camera.Parameters parameters = getCamera().getParameters();
            int currExposure = cameraLoader.getCurrentExposure();
            int minExposure = parameters.getMinExposureCompensation();
            int range = Math.abs(parameters.getMaxExposureCompensation() - minExposure);
            int percent = (int) ((float) (currExposure - minExposure) / range * 100);

            txtExposure.setText(String.format(Locale.US, "%d%%", percent));
            exposureValue = percent;

        }
    }

    /**
     * Shows the white balance button only when cameraLoader reports support; onResume and the
     * camera switch both call this.
     */
    private void updateEffectButtons() {
        if (cameraLoader.supportWhiteBalance()) {
            txtLightMode.setVisibility(View.VISIBLE);
        } else {
            txtLightMode.setVisibility(View.GONE);
        }


    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Watches the accelerometer for movement with autofocus on. The first event only seeds the
     * previous values. After that, a change above 0.5 on any axis (for example z going from 9.8 to
     * 10.4) calls needFocus, which restarts the one-second wait in timerRunnable.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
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
        // the device moved noticeably, so focus is needed again
        if (autoFocusEnabled && (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5)) {
            needFocus();
        }
        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    /**
     * A visible info panel is closed first. Otherwise the first press shows a toast and arms
     * doubleBackToExitPressedOnce for 2 seconds, and a second press inside that time leaves the
     * activity.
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
        Toast.makeText(this, "Please click BACK again to exit",
                Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {


            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;


            }
        }, 2000);
    }


    // region public-function [updateGrid]--------------------------------------------------------
	/*
     * Update the grid view
	 */
    private TextView txtInfo;

    /**
     * Passes showGrid to the grid view through setShowOnlyTarget.
     */
    private void updateGrid() {
        cameraGrid.setShowOnlyTarget(showGrid);
    }
    //endregion

    //region inner class [GetAddressTask] --------------------------------------------------------
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... params) {


            // When offline, or on an empty result or IOException, the task returns an empty
            // string, which onPostExecute treats as no new address.
            if (!isOnline()) {

                return "";
            }

            try {
                List<Address> addresses = geocoder.getFromLocation(
                        params[0], params[1], 1);

                if (addresses.size() == 0)
                    return "";

                Address addr = addresses.get(0);

                String streetAddress = addr.getAddressLine(0);
                String area = addr.getAdminArea();
                String city = addr.getLocality();
                String country = addr.getCountryName();
                String postalCode = addr.getPostalCode();

                String address = "";
                if (streetAddress == null || streetAddress.length() <= 0 || streetAddress.contentEquals("Unnamed Road")) {

                    if (area != null && area.length() > 0) {
                        address += area;
                        address += ", ";
                    }

                    if (city != null && city.length() > 0) {
                        address += city;
                        address += ", ";
                    }

                    if (country != null && country.length() > 0) {
                        address += country;
                        address += ", ";
                    }

                    if (postalCode != null && postalCode.length() > 0) {
                        address += postalCode;
                        address += ", ";
                    }
                    // drop the trailing separator
                    if (address.length() > 0) {
                        // Every part added ends with ", ", so the last two characters are cut off.
                        address = address.substring(0, address.length() - 2);
                    }
                } else {
                    address += streetAddress;
                }

                return address;
            } catch (IOException e) {
                e.printStackTrace();
            }


            return "";
        }

        /**
         * Allows the next lookup whatever the result. An empty result keeps any address already
         * shown and hides the field only if it has never shown one.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loadAddress = true;
            if (txtAddress == null)
                return;
            if (result.length() > 0) {

                txtAddress.setText(result);
                txtAddress.setVisibility(View.VISIBLE);
            } else if (txtAddress.getText().length() == 0) {
                txtAddress.setVisibility(View.GONE);
            }
        }
    }
    //endregion

    private void setFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(mMovieWriter = new GPUImageMovieWriter());

        GPUImageFilterGroup group = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(group);
        updateZoom();
    }

    /**
     * Same chain as setFilter with a saturation filter at 0 in between, which renders the preview
     * in grayscale.
     */
    private void setBWFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(new GPUImageSaturationFilter(0));
        filters.add(mMovieWriter = new GPUImageMovieWriter());

        GPUImageFilterGroup group = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(group);
        updateZoom();
    }


    /**
     * Writes the keys onCreate reads, under the same names, then has cameraLoader save its own
     * state.
     */
    private void saveUserDefaults() {


        UserDefaults.putFloat(GpsStampMainActivity.this, "currentZoom", currentZoom);
        UserDefaults.putFloat(GpsStampMainActivity.this, "currentScale", currentScale);
        UserDefaults.putBoolean(GpsStampMainActivity.this, "autoFocusEnabled", autoFocusEnabled);
        UserDefaults.putBoolean(GpsStampMainActivity.this, "show_grid", showGrid);
        UserDefaults.putBoolean(GpsStampMainActivity.this, "roadEnabled", roadEnabled);
        UserDefaults.putBoolean(GpsStampMainActivity.this, "compassEnabled", compassEnabled);

        cameraLoader.saveState(this);

    }

    /**
     * Shows the percentage, then maps it to a whole compensation step. With a range of -12 to 12
     * and 75%, round(24 * 0.75 - 12) = 6. The camera is written only when that step differs from
     * its current one, and the step is also stored in cameraLoader. Any camera error is ignored.
     */
    private void setExposure() {
        txtExposure.setText(String.format(Locale.US, "%d%%", (int) exposureValue));
        try {
            Camera.Parameters parameters = getCamera().getParameters();

            int minEV = parameters.getMinExposureCompensation();
            int maxEV = parameters.getMaxExposureCompensation();
            int startExposure = parameters.getExposureCompensation();

            // map the 0..100 percentage onto the camera's compensation range, to the nearest
            // step: 0% is minEV, 50% is 0 (neutral) on a symmetric range and 100% is maxEV
            int currValue = Math.round((maxEV - minEV) * (exposureValue / 100) + minEV);
            if (startExposure != currValue) {
                parameters.setExposureCompensation(currValue);
                cameraLoader.setCurrentExposure(currValue);
                getCamera().setParameters(parameters);
            }
        } catch (Exception ex) {

        }
    }

    private Timer timer;
    /**
     * Clock loop on the main thread. Each tick refreshes the date and time text and, once
     * needFocus has been set for more than a second, calls autoFocus. It then posts itself again
     * one second later until stopTimer removes it.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            if (needFocus && new Date().getTime() - lastNeedFocus > 1000) {
                autoFocus();
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Rebuilds the date, local time and GMT time labels from one Date so they agree. Each is shown
     * or hidden by its AppManager flag. The date reads as the uppercase weekday followed by the
     * date in the chosen pattern.
     */
    private void updateTimes() {

        Date date = new Date();
        if (AppManager.getInstance().isDateVisible) {
            txtDate.setVisibility(View.VISIBLE);
            txtDate.setText(String.format("%s %s",
                    dayOfWeekFormat.format(date).toUpperCase(Locale.US),
                    dateFormat.format(date)));
        } else {
            txtDate.setVisibility(View.GONE);
        }
        if (AppManager.getInstance().isTimeVisible) {
            txtTime.setVisibility(View.VISIBLE);
            txtTime.setText(String.format("LOCAL %s", timeFormat.format(date)));
        } else {
            txtTime.setVisibility(View.GONE);
        }
        if (AppManager.getInstance().isGmtTimeVisible) {
            txtGMTTime.setVisibility(View.VISIBLE);
            txtGMTTime.setText(String.format("GMT %s", gmtTimeFormat.format(date)));
        } else {
            txtGMTTime.setVisibility(View.GONE);
        }


    }

    /**
     * Takes a View, in the form of a layout click handler. Hides the info panel and opens this
     * app's system details screen, where the user can grant the denied permission.
     */
    public void btnTurnOn_Click(View view) {

        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * A new Handler is made on each resume, and stopTimer removes the runnable from the current
     * one, so only one loop runs at a time.
     */
    private void startTimer() {

        handler = new Handler();
        handler.post(timerRunnable);

    }

    private void stopTimer() {

        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Adds a hundredth of the slider value to the zoom and clamps it to 1..TOTAL_ZOOM. From 1.0, a
     * value of 250 gives 3.5x. currentScale is set to the same value, and updateZoom replaces it
     * when the camera supports zoom.
     */
    public void zoomIn(float value) {

        currentZoom += (value / 100f);
        if (currentZoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1) {
            currentZoom = 1;
        }
        currentScale = currentZoom;
        updateZoom();
    }

    private float zoomValue;
}
