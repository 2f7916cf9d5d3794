/*
 * Runs a full-screen camera screen that shows a live filtered preview, overlays location, course,
 * altitude, accuracy, address and a clock, and saves photos stamped with that overlay.
 * CameraLoader opens the camera and hands it to a GPU preview view whose filter group holds a
 * scale transform and an exposure filter, driven by the zoom and exposure seek bars. Fused
 * location updates flow into updateLocationUI, which rewrites the live labels and starts at most
 * one reverse-geocode task at a time. On capture, the live label text is copied into portrait and
 * landscape overlay layouts, the preview frame arrives as a bitmap, a description is asked for,
 * and saveImage draws the overlay matching the device orientation into a JPEG and registers it
 * with the media store. onResume creates the preview view before opening the camera and building
 * filters, and onPause releases them.
 */
package com.elnoro.smarttools;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.utils.CameraHelper;
import com.elnoro.smarttools.utils.Compass;
import com.elnoro.smarttools.utils.CustomTypefaceSpan;
import com.elnoro.smarttools.utils.FileManager;
import com.elnoro.smarttools.gps_stamp.utils.GPUImageFilterTools;
import com.elnoro.smarttools.weather_app.Typefaces;
import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;
import com.elnoro.smarttools.widgets.CompassView;
import com.elnoro.smarttools.gps_stamp.widgets.RotateImageViewN;
import com.elnoro.smarttools.nightmode.GalleryActivity;
import com.elnoro.smarttools.nightmode.NightModePhotoViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CameraActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        ResultCallback<LocationSettingsResult> {

    protected static final String TAG = "DemoUser";
    /**
     * Upper bound for zoomTo; the zoom bar maps progress p to (p + 1) / 10, and the result is
     * clamped to the range 1 to 30.
     */
    private static final float TOTAL_ZOOM = 30;
    private Compass compass;
    private Geocoder geocoder;
    /**
     * True while no geocode task is running: getAddress clears it before starting one and
     * GetAddressTask.onPostExecute sets it back, so at most one lookup is in flight.
     */
    private boolean loadAddress = true;
    /**
     * The plain labels are the live on-screen overlay; the copies ending in 1 belong to the
     * portrait stamp layout and those ending in 2 to the landscape one, filled by takePicture.
     */
    private TextView txtAddress, txtAddress1, txtAddress2;

    /**
     * hasFlash comes from the package manager in onCreate; isFlashOn is set only after the torch
     * parameters were applied without an exception.
     */
    private boolean hasFlash;
    private boolean isFlashOn;
    /**
     * Created fresh in each startTimer and used by timerRunnable to repost itself.
     */
    private Handler handler;

    /**
     * Desired update interval for the fused location request, in milliseconds.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * Lower limit in milliseconds on how often fused updates may be delivered.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    /**
     * Both formats are used only by updateTimes, which runs on the handler posted from onResume.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy", Locale.US);
    private ImageView imgLand;
    private ImageView imgPort;

    /**
     * Reposts itself every 1000 ms, so the clock label ticks once a second until stopTimer removes
     * the callback.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    protected Location mCurrentLocation;
    /**
     * Becomes true only when the result of the update request arrives and false when the removal
     * result arrives; startLocationUpdates returns early while it is true.
     */
    protected Boolean mRequestingLocationUpdates = false;


    /**
     * Same naming rule as the address labels: no suffix is live, 1 is the portrait stamp, 2 is the
     * landscape stamp.
     */
    private TextView txtDateTime, txtDateTime1, txtDateTime2;
    private TextView txtLat, txtLat1, txtLat2;

    /**
     * Panel shown when the storage permission is refused; the back key hides it before it would
     * close the screen.
     */
    private View layInfo;
    private ImageView btnFlash;
    private ImageView btnCapture;
    private ImageView btnNV;

    private ImageView imgFocus;

    private View layExp;
    private SeekBar seekBarExposure;
    /**
     * Wraps the exposure filter of the current group; setFilter replaces it, and it is null until
     * the first setFilter.
     */
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    private GPUImageExposureFilter exposureFilter;

    private View layZoom;
    private SeekBar seekBarZoom;
    private TextView txtZoom;
    /**
     * currentZoom is the requested total zoom (1 to 30); currentScale is the part done by scaling
     * the preview, equal to currentZoom divided by the hardware ratio in use.
     */
    private float currentZoom = 1;
    private float currentScale = 1;

    private RotateImageViewN imgGallery;
    private RotateImageViewN btnRefresh;
    private RotateImageViewN btnSwitchCamera;

    /**
     * White overlay flashed by displayImage after a photo is saved.
     */
    private View viewAnim;

    private RelativeLayout layRoot;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private OrientationEventListener myOrientationEventListener;

    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 0x1;

    private CameraHelper mCameraHelper;
    private CameraLoader mCamera;
    private GPUImageView mGPUImageView;
    private GPUImageFilter mFilter;

    /**
     * First filter of the group; recreated by setFilter, and its transform is rewritten by
     * updateZoom.
     */
    private GPUImageTransformFilter scaleFilter;


    /**
     * Pixel size of the default display, filled by initScreenSize before onCreate positions the
     * overlay layouts.
     */
    private int screenHeight;
    private int screenWidth;

    private TextView txtCourse, txtGPSCourse, txtCourse1, txtGPSCourse1, txtCourse2, txtGPSCourse2;
    private TextView lblAlt, lblAccur, lblAlt1, lblAccur1, lblAlt2, lblAccur2;


    private View layPort, layLand, layLandInfo;
    private TextView txtDescPort, txtDescLand;


    /**
     * Bucketed device rotation (0, 90 or 270) from the orientation listener; capturedScreenDegree
     * freezes it at takePicture, so turning the device while the description dialog is open does
     * not change how the photo is stamped.
     */
    private int screenDegree = 0;
    private int capturedScreenDegree = 0;

    /**
     * Checked by the preview touch handler and set back to true on every ACTION_UP.
     */
    private boolean canFocus = true;

    /**
     * focusRunnable hides the focus ring; autoFocus removes any pending one before posting, so
     * only the latest tap decides when the ring disappears.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Registers this activity for connection callbacks and failures; onStart connects the client
     * and onStop disconnects it.
     */
    protected void buildGoogleApiClient() {
        synchronized (this) {
            Log.i(TAG, "Building GoogleApiClient");
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Asks for high-accuracy fixes every 10 s, accepting them as often as every 5 s.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Wraps mLocationRequest, so createLocationRequest has to run first, as it does in onCreate.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }


    protected void startLocationUpdates() {
        // Either location permission is enough; with neither, no request is made.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Skips a second registration once the request's result has been delivered.
        if (mRequestingLocationUpdates) {
            return;
        }

        try {

            PendingResult<com.google.android.gms.common.api.Status> result = LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);

            // The flag flips when the request's pending result is delivered, not at the time of
            // the call.
            result.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    mRequestingLocationUpdates = true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Called from onPause only while the client is connected; the flag is cleared once the removal
     * result arrives.
     */
    protected void stopLocationUpdates() {
        PendingResult<Status> result = LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);

        result.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                mRequestingLocationUpdates = false;
            }
        });
    }

    /**
     * Update Location UI
     */
    private void updateLocationUI() {
        // Stays null until a fix arrives; getLastLocation can also yield null, in which case the
        // labels keep their text.
        if (mCurrentLocation != null) {

            // Latitude and longitude, each in degrees-minutes-seconds form, joined by a single
            // space.
            txtLat.setText(UnitConverter.convertLatitudeToDMS(mCurrentLocation.getLatitude()) + " " + UnitConverter.convertLongitudeToDMS(mCurrentLocation.getLongitude()));



            // Bearing rounded to whole degrees and wrapped by getSpannableString: a bearing of
            // 87.6 becomes " 88° ", shown as "COURSE 88° GPS".
            txtGPSCourse.setText(getSpannableString(String.format(Locale.US, " %.0f° ", mCurrentLocation.getBearing())));
            // Starts a reverse-geocode lookup only if none is running, so fast fixes do not pile
            // up tasks.
            getAddress();

            double acc = mCurrentLocation.getAccuracy();
            double alt = mCurrentLocation.getAltitude();

            // Accuracy is shown with one decimal and altitude as a whole number, in metres, or
            // converted to feet when the metric setting is off.
            if (AppManager.getInstance().isMetric) {
                lblAccur.setText(String.format(Locale.US, "%.1f M", acc));
                lblAlt.setText(String.format(Locale.US, "%.0f %s", alt, "M"));
            } else {
                lblAccur.setText(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(acc)));
                lblAlt.setText(String.format(Locale.US, "%.0f %s", UnitConverter.meterToFeet(alt), "FT"));
            }

        }
    }

    /**
     * The thread-pool executor lets the lookup run alongside other AsyncTasks instead of waiting
     * on the serial executor; latitude and longitude arrive as params[0] and params[1].
     */
    private void getAddress() {
        if (loadAddress) {
            loadAddress = false;
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "Connected to GoogleApiClient");
        startLocationUpdates();
        if (mCurrentLocation == null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            updateLocationUI();
            checkLocationSettings();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        updateLocationUI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);

        // Screen size is needed below to size layLandInfo and to move the stamp layouts
        // off-screen.
        initScreenSize();
        layInfo = findViewById(R.id.layPermissionInfo);
        viewAnim = findViewById(R.id.viewAnim);

        layRoot = findViewById(R.id.layRoot);


        imgFocus = findViewById(R.id.imgFocus);
        btnFlash = findViewById(R.id.btnFlash);
        btnCapture = findViewById(R.id.btnCapture);
        btnNV = findViewById(R.id.btnNV);

        imgGallery = findViewById(R.id.imgGallery);
        btnRefresh = findViewById(R.id.btnRefresh);


        txtGPSCourse = findViewById(R.id.txtGPSCourse);
        txtCourse = findViewById(R.id.txtCourse);
        lblAlt = findViewById(R.id.lblAlt);
        lblAccur = findViewById(R.id.lblAccur);

        txtGPSCourse1 = findViewById(R.id.txtGPSCourse1);
        txtCourse1 = findViewById(R.id.txtCourse1);
        lblAlt1 = findViewById(R.id.lblAlt1);
        lblAccur1 = findViewById(R.id.lblAccur1);

        txtGPSCourse2 = findViewById(R.id.txtGPSCourse2);
        txtCourse2 = findViewById(R.id.txtCourse2);
        lblAlt2 = findViewById(R.id.lblAlt2);
        lblAccur2 = findViewById(R.id.lblAccur2);

        txtLat = findViewById(R.id.txtLat);
        txtDateTime = findViewById(R.id.txtDateTime);
        txtAddress = findViewById(R.id.txtAddress);

        layPort = findViewById(R.id.layPort);
        imgPort = findViewById(R.id.imgPort);
        txtLat1 = findViewById(R.id.txtLat1);
        txtDateTime1 = findViewById(R.id.txtDateTime1);
        txtAddress1 = findViewById(R.id.txtAddress1);
        txtDescPort = findViewById(R.id.txtDescPort);

        layLand = findViewById(R.id.layLand);
        layLandInfo = findViewById(R.id.layLandInfo);
        imgLand = findViewById(R.id.imgLand);
        txtLat2 = findViewById(R.id.txtLat2);
        txtDateTime2 = findViewById(R.id.txtDateTime2);
        txtAddress2 = findViewById(R.id.txtAddress2);
        txtDescLand = findViewById(R.id.txtDescLand);


        btnRefresh.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        btnNV.setOnClickListener(this);

        findViewById(R.id.btnClose).setOnClickListener(this);

        layExp = findViewById(R.id.layExp);
        seekBarExposure = findViewById(R.id.seekBarExposure);
        seekBarExposure.setOnSeekBarChangeListener(this);


        layZoom = findViewById(R.id.layZoom);
        txtZoom = findViewById(R.id.txtZoom);
        seekBarZoom = findViewById(R.id.seekBarZoom);
        seekBarZoom.setOnSeekBarChangeListener(this);

        mCameraHelper = new CameraHelper(this);
        mCamera = new CameraLoader();

        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);

        // The switch button is kept only when both a front and a back camera exist.
        if (!mCameraHelper.hasFrontCamera() || !mCameraHelper.hasBackCamera()) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }

        // Buckets the sensor angle: 45 to 134 gives 90, 225 to 314 gives 270, everything else
        // gives 0; e.g. 100 gives 90, 300 gives 270, and 180 (upside down) gives 0.
        myOrientationEventListener = new OrientationEventListener(CameraActivity.this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;

                if (orientation >= 45 && orientation < 135) {
                    screenDegree = 90;
                } else if (orientation >= 135 && orientation < 225) {
                    screenDegree = 0;
                } else if (orientation >= 225 && orientation < 315) {
                    screenDegree = 270;
                } else {
                    screenDegree = 0;
                }

                rotateViews(screenDegree);

            }
        };

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        seekBarExposure.setProgress(0);


        // Compass strip with white lines and text, no marker, and a 270-degree visible range.
        CompassView compassView = findViewById(R.id.compass);
        compassView.setDegrees(0);
        compassView.setLineColor(Color.WHITE);
        compassView.setTextColor(Color.WHITE);
        compassView.setShowMarker(false);
        compassView.setRangeDegrees(270);

        // The compass drives the strip and writes the azimuth into txtCourse, which takePicture
        // later copies into both stamps.
        compass = new Compass(this);
        compass.setHorizontalCompass(compassView);
        compass.setAzimuthTextView(txtCourse, true);


        // Addresses come back in the device's default locale.
        geocoder = new Geocoder(this, Locale.getDefault());

        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();

        // The landscape info strip is later rotated by 90 or 270 degrees, so its width is set to
        // the screen height to lie along the long side.
        layLandInfo.getLayoutParams().width = screenHeight;
        // Moving the stamp layouts right by a full screen width keeps them laid out and measured
        // for captureView while keeping them out of view.
        layPort.setX(screenWidth);
        layLand.setX(screenWidth);

        layZoom.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // runs once after layout, when the view sizes are known
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            layZoom.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            layZoom.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        View layControls = findViewById(R.id.bottomBar);
                        View layTools = findViewById(R.id.layTools);

                        // Places the zoom panel's left edge at half its width plus 32 dp in from
                        // the right edge of the screen.
                        layZoom.setX(screenWidth - layZoom.getWidth() / 2 - dpToPx(32));
                        // Centres the panel vertically in the gap between the bottom of the tool
                        // bar and the top of the bottom bar, then lifts it by 25 dp.
                        layZoom.setY((screenHeight - layZoom.getHeight() - layControls.getHeight() + layTools.getY() + layTools.getHeight()) / 2f - AppManager.getInstance().pxFromDp(25f));

                    }
                });


        // Coordinates use the regular face and the other labels the bold face, applied identically
        // to the live labels and both stamp copies.
        Typeface tf = Typefaces.get(this, getString(R.string.font_arial));
        txtLat.setTypeface(tf);

        tf = Typefaces.get(this, getString(R.string.font_arial_bold));
        txtGPSCourse.setTypeface(tf);
        txtAddress.setTypeface(tf);
        txtDateTime.setTypeface(tf);
        lblAccur.setTypeface(tf);
        lblAlt.setTypeface(tf);


        tf = Typefaces.get(this, getString(R.string.font_arial));
        txtLat1.setTypeface(tf);

        tf = Typefaces.get(this, getString(R.string.font_arial_bold));
        txtGPSCourse1.setTypeface(tf);
        txtAddress1.setTypeface(tf);
        txtDateTime1.setTypeface(tf);
        lblAccur1.setTypeface(tf);
        lblAlt1.setTypeface(tf);


        tf = Typefaces.get(this, getString(R.string.font_arial));
        txtLat2.setTypeface(tf);

        tf = Typefaces.get(this, getString(R.string.font_arial_bold));
        txtGPSCourse2.setTypeface(tf);
        txtAddress2.setTypeface(tf);
        txtDateTime2.setTypeface(tf);
        lblAccur2.setTypeface(tf);
        lblAlt2.setTypeface(tf);

    }

    /**
     * Uses the horizontal physical dpi rather than the scaled density: with xdpi 320, 32 dp
     * becomes round(32 × 2) = 64 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * A new preview view is made on each resume and added at index 0 so it draws beneath every
     * other child of layRoot; onPause removes it again.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(
                mGPUImageView, 0,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {

            private int CLICK_ACTION_THRESHHOLD = 200;
            private float startX;
            private float startY;

            // Movement of up to 200 px on each axis still counts as a tap: down at (100, 100) and
            // up at (250, 120) gives differences of 150 and 20, so it is a tap.
            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                if (differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD) {
                    return false;
                }
                return true;
            }


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false while no camera is open lets the touch go to other handlers.
                if (mCamera == null || mCamera.mCameraInstance == null) {
                    return false;
                }

                // Only single-finger gestures are considered for tap-to-focus.
                if (event.getPointerCount() == 1 && canFocus) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            startY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float endX = event.getX();
                            float endY = event.getY();
                            if (isAClick(startX, endX, startY, endY)) {
                                autoFocus(event);
                            }
                            break;
                        default:
                            break;
                    }

                }


                if (event.getAction() == MotionEvent.ACTION_UP)
                    canFocus = true;


                // Consuming every event is what makes the matching ACTION_UP reach this listener
                // after ACTION_DOWN.
                return true;
            }

        });
    }

    /**
     * Centres the focus ring on the tap, switches the camera to auto focus, restarts the preview
     * and runs one focus pass; the callback swaps in the success or failure icon and hides the
     * ring after 1 s.
     */
    void autoFocus(final MotionEvent event) {
        if (mCamera == null || mCamera.mCameraInstance == null) return;
        // Drops a hide still pending from an earlier tap so it cannot remove the new ring early.
        focusHandler.removeCallbacks(focusRunnable);
        imgFocus.setX(event.getX() - imgFocus.getWidth() / 2);
        imgFocus.setY(event.getY() - imgFocus.getHeight() / 2);
        imgFocus.setImageResource(R.drawable.focus);
        imgFocus.setVisibility(View.VISIBLE);

        try {
            final Camera localCamera = mCamera.mCameraInstance;

            // Any focus pass in progress is cancelled before the parameters change.
            localCamera.cancelAutoFocus();

            Camera.Parameters parameters = localCamera.getParameters();

            String currentFocusMode = parameters.getFocusMode();
            // switch to auto focus mode if it is not active yet
            if (!currentFocusMode.contentEquals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            localCamera.cancelAutoFocus();
            localCamera.setParameters(parameters);
            localCamera.startPreview();
            localCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean isSuccess, Camera camera) {
                    imgFocus.setImageResource(isSuccess ? R.drawable.focus_succeed : R.drawable.focus_failed);
                    focusHandler.postDelayed(focusRunnable, 1000);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
    }


    public void initScreenSize() {
        // Width and height in pixels as reported by getMetrics for the default display.
        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

    }

    private void rotateViews(int degree) {
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnClose:
                finish();
                break;
            case R.id.btnFlash:
                // Without a flash the button only shows a toast and the torch state is not
                // touched.
                if (!hasFlash) {
                    // device doesn't support flash
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                break;

            case R.id.btnCapture:
                capture();
                break;

            case R.id.imgGallery:
                // The gallery starts first and, when photos exist, the photo viewer at position 0
                // is started after it, so it lands on top.
                startActivity(new Intent(this, GalleryActivity.class));
                int filesCount = FileManager.getInstance().getFilesCount();
                if (filesCount > 0) {
                    Intent intent = new Intent(this, NightModePhotoViewActivity.class);
                    intent.putExtra("pos", 0);
                    startActivity(intent);
                }
                break;
            case R.id.btnNV:
                // Toggles the exposure panel with a 300 ms fade; hiding it also resets exposure to
                // 0 through the seek bar listener.
                view.setSelected(!view.isSelected());
                if (view.isSelected()) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(layExp, "alpha", 1);
                    anim.setDuration(300);
                    anim.start();
                    layExp.setVisibility(View.VISIBLE);
                } else {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(layExp, "alpha", 0);
                    anim.setDuration(300);
                    anim.start();
                    seekBarExposure.setProgress(0);
                }
                break;
            case R.id.btnRefresh:
                // As for a switch, the torch goes off while the old camera is still open.
                if (isFlashOn) {
                    turnOffFlash();
                }
                // Reopens the same camera, then zeroes both bars and rebuilds the filter group
                // with fresh, default filters.
                mCamera.refreshCamera();
                seekBarZoom.setProgress(0);
                seekBarExposure.setProgress(0);
                setFilter(false);
                break;

            case R.id.btnSwitchCamera: {
                if (isFlashOn) {
                    turnOffFlash();
                }
                // The torch is switched off first because its state belongs to the camera being
                // released.
                mCamera.switchCamera();
                break;
            }
        }
    }


    /**
     * Needs the storage permission; when it is missing the request is made here and
     * onRequestPermissionsResult retries capture after 1 s.
     */
    private void capture() {


        if (!checkPermissionsForCapture()) {
            return;
        }

        // Reopens the camera if it is not open, for example after an earlier failed open.
        if (mCamera.mCameraInstance == null) {
            mCamera.mCameraInstance = mCamera.getCameraInstance(mCamera.mCurrentCameraId);
        }

        if (mCamera.mCameraInstance == null) {
            return;
        }


        try {


            // In continuous-picture mode the camera is already focusing, so the shot is taken at
            // once; otherwise one auto-focus pass runs first when supported, its result is
            // ignored, and any failure falls back to shooting without focusing.
            String focusMode = mCamera.mCameraInstance.getParameters().getFocusMode();
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                takePicture();
            } else {
                List<String> modes = mCamera.mCameraInstance.getParameters().getSupportedFocusModes();
                if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {

                    try {
                        mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                takePicture();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        takePicture();
                    }
                } else {
                    takePicture();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            takePicture();
        }


    }

    /**
     * Copies the live label text into both stamp layouts so the saved overlay shows the values at
     * the moment of the shot, not when the dialog is closed.
     */
    private void takePicture() {
        txtLat1.setText(txtLat.getText());
        txtDateTime1.setText(txtDateTime.getText());
        txtAddress1.setText(txtAddress.getText());
        txtAddress1.setVisibility(txtAddress.getVisibility());
        txtGPSCourse1.setText(txtGPSCourse.getText());
        txtCourse1.setText(txtCourse.getText());
        lblAlt1.setText(lblAlt.getText());
        lblAccur1.setText(lblAccur.getText());

        txtLat2.setText(txtLat.getText());
        txtDateTime2.setText(txtDateTime.getText());
        txtAddress2.setText(txtAddress.getText());
        txtGPSCourse2.setText(txtGPSCourse.getText());
        txtCourse2.setText(txtCourse.getText());
        lblAlt2.setText(lblAlt.getText());
        lblAccur2.setText(lblAccur.getText());

        final String folderName = FileManager.getInstance().folderName;
        // The file name is the current time in milliseconds with a .jpg extension.
        final String fileName = System.currentTimeMillis() + ".jpg";
        capturedScreenDegree = screenDegree;
        // The listener receives the preview frame as a bitmap; the dialog opened from it decides
        // whether the stamp carries a description.
        mGPUImageView.saveToPictures(folderName, fileName, 0, new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(final Bitmap bitmap) {


                AlertDialog.Builder alert = new AlertDialog.Builder(CameraActivity.this);

                final EditText edittext = new EditText(CameraActivity.this);

                alert.setMessage("Enter Description");
                alert.setView(edittext);

                // OK shows the typed text on both stamps; Cancel hides both description labels;
                // both buttons then save the same bitmap.
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        txtDescPort.setText(edittext.getText().toString());
                        txtDescLand.setText(edittext.getText().toString());
                        txtDescPort.setVisibility(View.VISIBLE);
                        txtDescLand.setVisibility(View.VISIBLE);
                        saveImage(folderName, fileName, bitmap);

                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        txtDescPort.setVisibility(View.INVISIBLE);
                        txtDescLand.setVisibility(View.INVISIBLE);
                        saveImage(folderName, fileName, bitmap);

                    }
                });
                // With cancelling disabled, one of the two buttons has to be pressed, so saveImage
                // runs exactly once per dialog.
                alert.setCancelable(false);
                alert.show();

                // After 300 ms a synthetic tap at (0, 0) is sent to the text field, which gives it
                // focus.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                }, 300);


            }
        });

    }

    /**
     * Portrait shots go into the portrait stamp as they are; for 90 or 270 the description and
     * info strip are rotated and placed along the long side, the overlay is drawn, and the result
     * is turned upright before writing.
     */
    private void saveImage(String folderName, String fileName, Bitmap bitmap) {


        // 90 and 270 count as landscape; 0 and 180 count as portrait.
        boolean isLand = (capturedScreenDegree == 0 || capturedScreenDegree == 180) ? false : true;
        if (!isLand) {
            imgPort.setImageBitmap(bitmap);

        } else {

            if (capturedScreenDegree == 270) {
                txtDescLand.setRotation(90);
                // Views rotate about their centres, so X and Y account for that: with width 1000
                // and height 100, X is 450 and the rotated strip spans x 900 to 1000.
                txtDescLand.setY((screenHeight - txtDescLand.getHeight()) / 2);
                txtDescLand.setX(txtDescLand.getWidth() / 2 - txtDescLand.getHeight() / 2);

                layLandInfo.setRotation(90);
                // With screen height 1920 and strip height 200, X is −860, its centre lands at
                // 100, and the rotated strip covers x 0 to 200, against the left edge of the
                // landscape stamp.
                layLandInfo.setY((screenHeight - layLandInfo.getHeight()) / 2);
                layLandInfo.setX((-screenHeight + layLandInfo.getHeight()) / 2);


            } else {

                txtDescLand.setRotation(270);
                txtDescLand.setY((screenHeight - txtDescLand.getHeight()) / 2);
                // Mirror of the 90-degree case: with width 1000 and height 100, X is −450 and the
                // rotated strip spans x 0 to 100.
                txtDescLand.setX(-(txtDescLand.getWidth() / 2 - txtDescLand.getHeight() / 2));


                layLandInfo.setRotation(270);
                layLandInfo.setY((screenHeight - layLandInfo.getHeight()) / 2);
                // With screen height 1920, width 1080 and strip height 200, X is −860 + 1080 − 200
                // = 20, its centre is 980, and the strip covers x 880 to 1080, against the right
                // edge.
                layLandInfo.setX(-(screenHeight - layLandInfo.getHeight()) / 2 + screenWidth - layLandInfo.getHeight());
            }

            imgLand.setImageBitmap(bitmap);
        }

        // captureView draws the off-screen layout at its current size. That layout must already be
        // measured, since Bitmap.createBitmap rejects a zero width or height.
        // With the watermark setting off, the picture is saved without the overlay.
        Bitmap picture = AppManager.getInstance().includeWatermark ? captureView(isLand ? layLand : layPort) : bitmap;


        // Turns the whole capture by the frozen angle, so at 90 a 1080 × 1920 bitmap becomes 1920
        // × 1080.
        if (isLand) {

            Matrix matrix = new Matrix();
            matrix.postRotate(capturedScreenDegree);
            picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
        }


        // Writes Pictures/folderName/fileName at JPEG quality 100, creating parent folders first;
        // on an IOException nothing after this step runs, so the photo is neither listed nor
        // registered.
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(root, folderName + "/" + fileName);
        try {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Adds the file to the in-app list before displayImage picks up the newest path for the
        // thumbnail.
        FileManager.getInstance().addPhoto(file);

        displayImage(true);


        try {
            // Registers the written file with the media store under its absolute path; the bucket
            // id is the hash of the lower-cased full path. A failure here is only logged, since
            // the file already exists.
            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
            values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());


            values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                    file.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
            values.put("_data", file.getAbsolutePath());
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkPermissionsForCapture() {

        // Request code 100 is the one onRequestPermissionsResult matches to retry the capture.
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // From Android 11 an app writes its own photos into Pictures without this permission,
        // which is no longer granted.
        if (perm == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        return false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.seekBarExposure) {
            if (mFilterAdjuster != null) {
                mFilterAdjuster.adjust(progress);
            }

        } else if (seekBar.getId() == R.id.seekBarZoom) {
            zoomTo((progress + 1) / 10f);
        }
    }


    /**
     * Clamps to 1..30 and starts with the preview doing the whole zoom; updateZoom reduces the
     * scale when the camera can zoom.
     */
    public void zoomTo(float zoomValue) {
        currentZoom = zoomValue;
        if (currentZoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1) {
            currentZoom = 1;
        }
        currentScale = currentZoom;
        updateZoom();
    }

    /**
     * Splits the zoom between the camera and the preview, updates the transform filter and the
     * label; an exception ends the activity.
     */
    private void updateZoom() {
        try {
            // Without an open camera (it is opened again later) the preview does the whole zoom.
            Camera.Parameters parameters = mCamera.mCameraInstance == null ? null : mCamera.mCameraInstance.getParameters();
            if (parameters != null && parameters.isZoomSupported()) {
                List<Integer> zoomRatios = parameters.getZoomRatios();
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    // Without a ratio list a single 1.0 ratio is assumed, so index 0 is chosen and
                    // the preview does the whole zoom.
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }
                int zoomIndex = getCurrentZoomIndex(zoomRatios);
                if (parameters.getZoom() != zoomIndex) {
                    parameters.setZoom(zoomIndex);
                    mCamera.mCameraInstance.setParameters(parameters);
                }
                // the zoom beyond the camera's ratio (between two ratios, or past the largest) is
                // done by scaling the preview
                float ratio = zoomRatios.get(zoomIndex) / 100f;
                // Example: ratios 100, 150, 200 and zoom 1.8 pick index 1, so the camera zooms 1.5
                // and the preview scales by 1.2; with a largest ratio of 400 and zoom 10, the
                // preview scales by 2.5.
                currentScale = currentZoom / ratio;
            }
            // Uniform scale on an identity 4 × 4 matrix, handed to the transform filter at the
            // head of the group.
            float[] transform = new float[16];
            android.opengl.Matrix.setIdentityM(transform, 0);
            android.opengl.Matrix.scaleM(transform, 0, currentScale, currentScale, currentScale);
            scaleFilter.setTransform3D(transform);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        // E.g. "X 1.8".
        txtZoom.setText(String.format(Locale.US, "X %.1f", currentZoom));
    }

    /**
     * Returns the lower index of the first neighbouring pair that brackets currentZoom, or the
     * last index when none does; a value equal to a ratio matches the lower pair first, so 2.0
     * with ratios 1.0, 1.5, 2.0 gives index 1.
     */
    private int getCurrentZoomIndex(List<Integer> zoomRatios) {
        for (int i = 0; i < zoomRatios.size() - 1; i++) {
            double lower = zoomRatios.get(i) / 100.0;
            double upper = zoomRatios.get(i + 1) / 100.0;
            if (lower <= currentZoom && currentZoom <= upper) {
                return i;
            }
        }
        return zoomRatios.size() - 1;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onPause() {
        super.onPause();

        stopTimer();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }

        turnOffFlash();
        compass.stop();
        myOrientationEventListener.disable();
        try {
            mCamera.onPause();
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void startTimer() {
        // Posts at once so the clock shows the time without waiting a second.
        handler = new Handler();
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }


    private void updateTimes() {
        // Time as HH:mm:ss, three spaces, then the date as MM.dd.yyyy.
        Date now = new Date();
        txtDateTime.setText(String.format("%s   %s", timeFormat.format(now), dateFormat.format(now)));
    }

    /**
     * Shows the newest photo as the gallery thumbnail when a path exists; with isAnim true it also
     * fades the white overlay in over 200 ms and snaps it back to transparent when the animation
     * ends.
     */
    private void displayImage(boolean isAnim) {
        String path = FileManager.getInstance().getNewPhotoUri();
        if (path != null) {
            ImageLoader.getInstance().displayImage(path, imgGallery);
        }

        if (!isAnim) {
            return;
        }

        viewAnim.animate()
                .alpha(1)
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewAnim.setAlpha(0);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();

    }


    private void toggleButtonImage() {
        // The button's selected state mirrors the torch state.
        btnFlash.setSelected(isFlashOn);
    }


    /**
     * Sets torch mode on the open camera; does nothing if the torch is already on or no camera is
     * open, and marks it on only after setParameters returned.
     */
    private void turnOnFlash() {

        try {
            if (!isFlashOn) {
                if (mCamera.mCameraInstance == null) {
                    return;
                }

                Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.mCameraInstance.setParameters(parameters);


                // changing button/switch image
                isFlashOn = true;
                toggleButtonImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void turnOffFlash() {
        // Turns the torch off only while it is marked on and a camera is open; the state flips
        // only after setParameters returned.
        if (isFlashOn) {
            if (mCamera.mCameraInstance == null) {
                return;
            }


            try {
                Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.mCameraInstance.setParameters(parameters);

                // changing button/switch image
                isFlashOn = false;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the permission panel and opens this app's page in the system settings, where the
     * permission can be granted.
     */
    public void btnTurnOn_Click(View v) {
        layInfo.setVisibility(View.GONE);

        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);

    }

    /**
     * Allocates an ARGB_8888 bitmap at the view's current size and draws the view tree into it;
     * 1080 × 1920 takes about 8.3 MB.
     */
    public Bitmap captureView(View androidView) {
        Bitmap returnedBitmap = Bitmap.createBitmap(androidView.getWidth(), androidView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        androidView.draw(canvas);
        return returnedBitmap;
    }


    /**
     * Builds "COURSE" + text + "GPS": the first 6 characters at 0.8 size and the last 3 at 0.9,
     * both in the regular face, while the degrees keep the label's bold face.
     */
    private SpannableString getSpannableString(String text) {
        SpannableString spannableString = new SpannableString("COURSE" + text + "GPS");
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
        spannableString.setSpan(sizeSpan, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sizeSpan = new RelativeSizeSpan(0.9f);
        spannableString.setSpan(sizeSpan, spannableString.length() - 3, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, getString(R.string.font_arial))), spannableString.length() - 3, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Builds a fresh group with scaling first and exposure second; applyProgress true re-applies
     * the current bar positions to the new filters, false returns both bars to 0.
     */
    private void setFilter(boolean applyProgress) {
        final List<GPUImageFilter> filters = new LinkedList<>();


        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0));

        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);


        mFilter = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(mFilter);

        if (applyProgress) {
            onProgressChanged(seekBarZoom, seekBarZoom.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);

        } else {
            seekBarExposure.setProgress(0);
            seekBarZoom.setProgress(0);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        startTimer();
        compass.start();

        imgFocus.setVisibility(View.GONE);

        // If any of the three is missing, the activity finishes before the camera or location is
        // touched. The timer and compass have already started, so onPause still has them to stop.
        boolean cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED;
        boolean coarsePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED;
        boolean finePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED;

        if (!cameraPermission || !coarsePermission || !finePermission) {
            finish();
            return;
        }

        // Restarts updates when the client is still connected; otherwise onConnected starts them
        // once the connection is made.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }

        initGpuImageView();
        mCamera.onResume();
        setFilter(true);

        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }

        // Loads the photo list for this key and shows the newest as the thumbnail, without the
        // flash.
        FileManager.getInstance().initPhotosPaths("SAMPLESOFT_COMPASS");
        displayImage(false);

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Connecting leads to onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    /**
     * True when the active network is connected or connecting; GetAddressTask calls it before
     * contacting the geocoder.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied. The client can initialize location
                // requests here.
                Log.i(TAG, "All location settings are satisfied.");
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied. But could be fixed by showing the user
                // a dialog.
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog toupgrade location settings ");
                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(CameraActivity.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied and cannot be fixed here,
                // so no dialog is shown.
                Log.i(TAG, "Location settings are inadequate, and cannot be " +
                        "fixed here. Dialog not created.");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    protected void checkLocationSettings() {
        // Result arrives in onResult.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
        result.setResultCallback(this);
    }

    @Override
    public void onBackPressed() {
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        boolean isGranted = true;

        for(int i = 0; i < grantResults.length; i++)
        {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                isGranted = false;
                break;
            }
        }

        if (requestCode == 100) {
            if (isGranted) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mGPUImageView == null) {
                            return;
                        }
                        capture();
                    }
                }, 1000);
            } else {
                layInfo.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Returns "" when offline, when nothing is found, or on an IOException; uses only the first
     * match.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... params) {

            if (!isOnline())
                return "";

            List<Address> addresses = null;

            try {
                addresses = geocoder.getFromLocation(params[0], params[1], 1);

                if (addresses == null || addresses.size() == 0) {
                    return "";
                }

                Address address = addresses.get(0);


                String addressText = "";
                String name = address.getAddressLine(0);
                String area = address.getAdminArea();
                String city = address.getLocality();
                String country = address.getCountryName();
                String postCode = address.getPostalCode();

                // Prefers the first address line unless it is "Unnamed Road"; otherwise joins
                // area, city, country and postcode with ", " and drops the trailing separator, so
                // area "A", city "B", no country and postcode "1" give "A, B, 1".
                if (name != null && name.length() > 0 && !name.contentEquals("Unnamed Road")) {
                    addressText += name;
                } else {
                    if (area != null && area.length() > 0) {
                        addressText += area;
                        addressText += ", ";
                    }

                    if (city != null && city.length() > 0) {
                        addressText += city;
                        addressText += ", ";
                    }

                    if (country != null && country.length() > 0) {
                        addressText += country;
                        addressText += ", ";
                    }

                    if (postCode != null && postCode.length() > 0) {
                        addressText += postCode;
                        addressText += ", ";
                    }

                    if (addressText.length() > 0) {
                        addressText = addressText.substring(0, addressText.length() - 2);
                    }

                }


                return addressText;


            } catch (IOException e) {
                e.printStackTrace();
            }

            return "";


        }

        @Override
        protected void onPostExecute(String result) {
            // Re-arms loadAddress before anything else so the next fix can start another lookup.
            super.onPostExecute(result);

            loadAddress = true;
            if (txtAddress == null) {
                return;
            }


            // A non-empty result is shown in upper case; an empty one keeps the previous address
            // on screen and hides the label only if it never had text.
            if (result.length() > 0) {
                txtAddress.setText(result.toUpperCase());
                txtAddress.setVisibility(View.VISIBLE);
            } else {

                if (txtAddress.getText().length() == 0) {
                    txtAddress.setVisibility(View.GONE);
                }
            }


        }
    }

    /**
     * Holds the current camera id and the open Camera; each setup opens a camera and hands it to
     * the preview view with its display orientation.
     */
    private class CameraLoader {
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;

        void refreshCamera() {
            releaseCamera();
            setUpCamera(mCurrentCameraId);
        }

        void switchCamera() {
            releaseCamera();
            // Cycles ids modulo the camera count: with 2 cameras, 0 goes to 1 and 1 goes back to
            // 0.
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        private boolean isCameraResumed = false;

        /**
         * Returns null when opening fails; while resumed it also schedules a full refreshCamera
         * after 3 s, and after onPause no retry is scheduled.
         */
        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
                if (isCameraResumed) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshCamera();
                        }
                    }, 3000);
                }

            }
            return c;
        }

        /**
         * Prefers continuous-picture focus when supported; a failure while setting parameters is
         * logged and setup goes on.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);


            if (mCameraInstance == null) {
                return;
            }


            try {

                Camera.Parameters params = mCameraInstance.getParameters();
                List<String> focusModes = params.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    // set the focus mode
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                mCameraInstance.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }


            int degree = mCameraHelper.getCameraDisplayOrientation(CameraActivity.this, mCurrentCameraId);
            CameraHelper.CameraInfo2 info = new CameraHelper.CameraInfo2();

            mCameraHelper.getCameraInfo(mCurrentCameraId, info);
            // Front cameras are mirrored horizontally in the preview.
            boolean flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;


            mGPUImageView.getGPUImage().setUpCamera(mCameraInstance, degree, flipHorizontal, false);
        }

        void changeToPhoto() {

            // get camera parameters
            Camera.Parameters cameraParameters = mCameraInstance.getParameters();

            // set continuous picture focus if supported
            List<String> focusModes = cameraParameters.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                // set the focus mode
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            // clear focus areas if supported
            if (cameraParameters.getMaxNumFocusAreas() > 0) {
                cameraParameters.setFocusAreas(null);
            }
            mCameraInstance.setParameters(cameraParameters);
        }


        void changeToVideo() {
            Camera.Parameters cameraParameters = mCameraInstance.getParameters();


            List<String> focusModes = cameraParameters.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            // clear focus areas if supported
            if (cameraParameters.getMaxNumFocusAreas() > 0) {
                cameraParameters.setFocusAreas(null);
            }


            mCameraInstance.setParameters(cameraParameters);
        }

        void onPause() {
            // Clears the flag before releasing so a failed open does not schedule a retry after
            // pause.
            isCameraResumed = false;
            releaseCamera();
        }

        void onResume() {
            // Sets the flag first so a failed open schedules a retry.
            isCameraResumed = true;
            setUpCamera(mCurrentCameraId);
        }

        void releaseCamera() {
            // The preview callback is cleared before release; nulling the field makes a second
            // call do nothing and lets other code detect that no camera is open.
            if (mCameraInstance != null) {
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }
    }


    private File getOutputMediaFile(int type) {


        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FileManager.getInstance().folderName);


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
}
