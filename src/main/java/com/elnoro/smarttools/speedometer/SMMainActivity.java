/*
 * Runs the speedometer screen. It takes fused location fixes from Google Play services, turns each
 * fix's speed into gauge needle angles and text in km/h or mph, and records a trip while tracking
 * plays. onLocationChanged is the hub: it stores the fix, grows the route, distance, maximum speed
 * and stop time, then calls updateSpeed, updateLabels, the map fragment and the weather helper.
 * The Start and End buttons drive TrackStatus, the one-second dotRunnable and the paused-time
 * counters in the AppManager singleton, and End hands the totals to saveTrip before refreshInfo
 * clears them. Unit, vehicle, north and temperature choices live in AppManager; each toggle saves
 * them and redraws what depends on them.
 */
package com.elnoro.smarttools.speedometer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.google.android.gms.maps.model.LatLng;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.PermissionsActivity;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.utils.CompassMagnetic;
import com.elnoro.smarttools.utils.JsonUtils;
import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;
import com.elnoro.smarttools.weather.WeatherCallBack;
import com.elnoro.smarttools.weather.WeatherInfo;
import com.elnoro.smarttools.weather.YahooWeatherHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Connection callbacks, connection failures, location fixes and the settings-check result are all
 * delivered to this same activity instance.
 */
public class SMMainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult> {
    protected static final String TAG = "SpeedoMain";

    /**
     * Fix interval and fastest accepted interval in milliseconds, used by createLocationRequest;
     * the settings check is built from that same request.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10L;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5L;
    /**
     * Request code passed to startResolutionForResult in onResult and matched again in
     * onActivityResult.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Needle angle for zero speed and the end of the dial. The scales below put each full range at
     * 49 + 260 = 309 degrees, one degree short of MAX_ANGLE.
     */
    static final public float MIN_ANGLE = 49f;
    static final public float MAX_ANGLE = 310f;
    /**
     * Top of each dial face in its own unit. Each one pairs with a degrees-per-unit factor in
     * updateSpeed, setLowSpeed and setHighSpeed: 260 km/h × 1, 130 mph × 2, 104 km/h × 2.5 and 52
     * mph × 5 all span 260 degrees.
     */
    private final int kCarMaxMPH = 130;
    private final int kCarMaxKM = 260;
    private final int kBikeMaxMPH = 52;
    private final int kBikeMaxKM = 104;
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    /**
     * True once a location update request has been acknowledged; startLocationUpdates checks it so
     * it does not request twice.
     */
    protected Boolean mRequestingLocationUpdates = false;
    /**
     * Kept in a field so onDestroy can unregister the same callback that onCreate added.
     */
    WeatherCallBack listener;
    private FrameLayout fragContainer;
    private OrientationEventListener myOrientationEventListener;
    /**
     * Last snapped orientation applied to the landscape overlay. It starts at -1, which matches no
     * band, so the first valid reading always applies.
     */
    private int screenDegree = -1;
    private View laySpeedometer;
    private GaugeView gaugeView;
    private View layLand, layLandRoot;
    private TextView txtHudSpeed;
    private TextView txtSpeed;
    private ImageView imgSpeedometer;
    private ImageView btnTabTrack;
    private ImageView btnTabCompass;
    private ImageView btnTabWeather;
    private View layTrack;
    private View layCompass;
    private View layWeather;
    private SMMapFragment mapFragment;
    private TextView txtLat;
    private TextView txtLng;
    private TextView txtGPSCourse;
    private TextView txtCity;
    private TextView txtDate;
    private TextView txtTemp;
    private TextView txtLow;
    private TextView txtHigh;
    private TextView txtCondition;
    private TextView txtSunriseSunset;
    private TextView txtStartTime;
    private TextView txtTimeElapsed;
    private TextView txtDistance;
    private TextView txtAvgSpeed;
    private TextView txtMaxSpeed;
    private TextView txtAltitude;
    private TextView txtStartTime1;
    private TextView txtTimeElapsed1;
    private TextView txtDistance1;
    private TextView txtAvgSpeed1;
    private TextView txtMaxSpeed1;
    private TextView txtAltitude1;
    private TextView txtSpeedDir;
    private TextView txtVisibility;
    private ImageView btnCar;
    private ImageView btnBike;
    private ImageView btnMetric;
    private ImageView btnImperial;
    private SpeedLimitView speedLimitView;
    private ImageView btnCelsius;
    private ImageView btnFaren;
    private ImageView btnStart;
    private ImageView btnEnd;
    private TextView btnTrackingState;
    /**
     * Latest non-null fix. It stays null until the first fix arrives, and until then updateLabels
     * returns without changing anything and updateSpeed shows zero.
     */
    private Location currentLocation;
    private ImageView btnTrueNorth;
    private ImageView btnMagneticNorth;
    private CompassMagnetic compass;
    private ImageView btnSpeedLimit;
    /**
     * Total time spent at zero speed in closed intervals during play, in milliseconds.
     */
    private long stopTimeMilliSeconds = 0;//milliSeconds
    /**
     * Epoch milliseconds at which the open zero-speed interval began, or 0 when no interval is
     * open.
     */
    private long stopTimeStart = 0;
    /**
     * Epoch milliseconds at which the current pause began, or 0 when not paused. The pause length
     * is passed to AppManager on resume or at End.
     */
    private long pausedTime = 0;
    private TextView txtTempType;

    /**
     * Highest raw fix speed in m/s seen while playing. It is converted only when shown.
     */
    private double maxSpeed = 0;
    /**
     * Sum of the straight-line distances between consecutive distinct route points of the current
     * trip.
     */
    private double distanceInMeters = 0;
    /**
     * Alternates between 0 and 1 on each dotRunnable tick.
     */
    private int dotIndex;

    /**
     * Last point added to routePoints. Null means the next fix during play starts the route
     * without adding any distance.
     */
    private LatLng prevLatLng;
    /**
     * Points recorded in order during play. saveTrip stores them as JSON, and refreshInfo clears
     * them.
     */
    private final List<LatLng> routePoints = new ArrayList<>();
    /**
     * Starts at TrackStop; only the Start and End buttons change it.
     */
    private TrackStatus trackStatus = TrackStatus.TrackStop;

    /**
     * Dial maximum in the current unit, set by changeSpeedometerType. The speed needle and both
     * limit needles are clamped to it.
     */
    private int currentMaxLimitedSpeed = 0;

    /**
     * Alert settings set by updateSpeedLimitInfo. updateSpeed compares the limits with the
     * converted speed, so they are in the unit currently shown.
     */
    private boolean isLowSpeedEnabled = false, isHighSpeedEnabled = false;
    private int lowSpeed = 0, highSpeed = 0;   //km/h, mi/h

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Runs once a second while tracking is playing. It toggles the dot between its two drawables
     * and refreshes the elapsed time in three places. It keeps itself alive by reposting, so pause,
     * End and onDestroy stop it with removeCallbacks.
     */
    private final Runnable dotRunnable = new Runnable() {
        @Override
        public void run() {
            //to blink the dot of 'TRACKING ON' text
            dotIndex = (dotIndex + 1) % 2;
            if (dotIndex == 0) {
                btnTrackingState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sm_dot_active, 0, 0, 0);
            } else {
                btnTrackingState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sm_dot_in_active, 0, 0, 0);
            }

            //to update 'TIME ELAPSED'
            txtTimeElapsed.setText(AppManager.getInstance().smElapsedTime());
            txtTimeElapsed1.setText(AppManager.getInstance().smElapsedTime());
            mapFragment.setTimeElapsed(AppManager.getInstance().smElapsedTime());

            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Picks the dial image and maximum from the saved vehicle and unit flags, then repositions
     * both limit needles, whose angles depend on the same scale. For example, a bike in mph sets
     * the maximum to 52, so a high limit of 60 is clamped to 52 and becomes 52 × 5 + 50 = 310
     * degrees.
     */
    private void changeSpeedometerType() {
        if (AppManager.getInstance().isBike) {
            currentMaxLimitedSpeed = AppManager.getInstance().isMetric ? kBikeMaxKM : kBikeMaxMPH;
            imgSpeedometer.setImageResource(AppManager.getInstance().isMetric ? R.drawable.sm_bike_kmh : R.drawable.sm_bike_mph);
        } else {
            currentMaxLimitedSpeed = AppManager.getInstance().isMetric ? kCarMaxKM : kCarMaxMPH;
            imgSpeedometer.setImageResource(AppManager.getInstance().isMetric ? R.drawable.sm_car_kmh : R.drawable.sm_car_mph);
        }
        // The needles must be recomputed after currentMaxLimitedSpeed changes, because both are
        // clamped to it.
        this.setLowSpeed();
        this.setHighSpeed();
    }

    /**
     * Must run before initListeners and every other method here, since they all dereference these
     * view fields.
     */
    private void connectViews() {
        btnSpeedLimit = findViewById(R.id.btnSpeedLimit);
        btnBike = findViewById(R.id.btnBike);
        btnCar = findViewById(R.id.btnCar);
        btnImperial = findViewById(R.id.btnImperial);
        btnMetric = findViewById(R.id.btnMetric);
        btnTrackingState = findViewById(R.id.btnTrackingState);
        btnStart = findViewById(R.id.btnStart);
        btnEnd = findViewById(R.id.btnEnd);

        laySpeedometer = findViewById(R.id.laySpeedometer);
        imgSpeedometer = findViewById(R.id.imgSpeedometer);
        gaugeView = findViewById(R.id.gaugeView);
        btnTabTrack = findViewById(R.id.btnTabTrack);
        btnTabCompass = findViewById(R.id.btnTabCompass);
        btnTabWeather = findViewById(R.id.btnTabWeather);
        layTrack = findViewById(R.id.layTrack);
        layCompass = findViewById(R.id.layCompass);
        layWeather = findViewById(R.id.layWeather);
        fragContainer = findViewById(R.id.fragContainer);
        txtStartTime = findViewById(R.id.txtStartTime);
        txtTimeElapsed = findViewById(R.id.txtTimeElapsed);
        txtDistance = findViewById(R.id.txtDistance);
        txtAvgSpeed = findViewById(R.id.txtAvgSpeed);
        txtMaxSpeed = findViewById(R.id.txtMaxSpeed);
        txtAltitude = findViewById(R.id.txtAltitude);

        // layLandRoot is the holder whose size the rotated layLand is fitted to in initListeners.
        layLandRoot = findViewById(R.id.layLandRoot);
        layLand = findViewById(R.id.layLand);

        // Each field ending in 1 mirrors a trip label inside the landscape overlay and is always
        // written together with its counterpart.
        txtStartTime1 = findViewById(R.id.txtStartTime1);
        txtTimeElapsed1 = findViewById(R.id.txtTimeElapsed1);
        txtDistance1 = findViewById(R.id.txtDistance1);
        txtAvgSpeed1 = findViewById(R.id.txtAvgSpeed1);
        txtMaxSpeed1 = findViewById(R.id.txtMaxSpeed1);
        txtAltitude1 = findViewById(R.id.txtAltitude1);

        txtSpeed = findViewById(R.id.txtSpeed);
        txtHudSpeed = findViewById(R.id.txtHudSpeed);
        txtLat = findViewById(R.id.txtLat);
        txtLng = findViewById(R.id.txtLng);
        txtGPSCourse = findViewById(R.id.txtGPSCourse);
        btnTrueNorth = findViewById(R.id.btnTrueNorth);
        btnMagneticNorth = findViewById(R.id.btnMagneticNorth);
        txtCity = findViewById(R.id.txtCity);
        txtDate = findViewById(R.id.txtDate);
        txtTemp = findViewById(R.id.txtTemp);
        txtTempType = findViewById(R.id.txtTempType);
        txtHigh = findViewById(R.id.txtHigh);
        txtLow = findViewById(R.id.txtLow);
        txtCondition = findViewById(R.id.txtCondition);
        txtSpeedDir = findViewById(R.id.txtSpeedDir);
        txtVisibility = findViewById(R.id.txtVisibility);
        txtSunriseSunset = findViewById(R.id.txtSunriseSunset);

        btnCelsius = findViewById(R.id.btnCelsius);
        btnFaren = findViewById(R.id.btnFaren);

        speedLimitView = findViewById(R.id.speedLimitView);
    }

    /**
     * The argument is in milliseconds. For example, 3,725,000 ms gives Sec 3725,
     * Hours 1, m 62, Minutes 2 and Seconds 5, which prints as "01:02:05". Hours of 100 or more
     * print with as many digits as needed.
     */
    private String getTimeFromMilliSeconds(long milliSeconds) {
        long Sec = milliSeconds / 1000;
        long Hours = Sec / 3600;
        // Sec / 60 is long integer division, so m already holds whole minutes before the floor.
        double m = Math.floor(Sec / 60);
        long Minutes = (long) (m - (Hours * 60));
        long Seconds = Sec - (Minutes * 60) - (Hours * 3600);

        // Only single digits get a leading zero.
        String STRHours = String.format(Locale.US, "%s%d", (Hours < 10 ? "0" : ""), Hours);
        String STRMinutes = String.format(Locale.US, "%s%d", (Minutes < 10 ? "0" : ""), Minutes);
        String STRSeconds = String.format(Locale.US, "%s%d", (Seconds < 10 ? "0" : ""), Seconds);

        return String.format(Locale.US, "%s:%s:%s", STRHours, STRMinutes, STRSeconds);
    }

    /**
     * Wires the landscape overlay, the orientation listener and every button. The orientation
     * listener is only created here; onResume enables it and onPause disables it. Most handlers
     * send a local NVApplication.SHOW_AD broadcast after acting.
     */
    private void initListeners() {
        layLandRoot.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first so the resize runs once, on the first layout. The API check
                // picks the method name that exists before JELLY_BEAN.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layLandRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layLandRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Swaps the root's width and height onto layLand, turns it 90 degrees, then shifts
                // it by half the size difference so its centre matches the root's. For example, a
                // 1080 × 1920 root gives layLand a size of 1920 × 1080, an X of -420 and a Y of
                // 420.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layLand.getLayoutParams();
                params.width = layLandRoot.getHeight();
                params.height = layLandRoot.getWidth();
                layLand.setLayoutParams(params);
                layLand.setRotation(90);
                layLand.setX(-(layLandRoot.getHeight() - layLandRoot.getWidth()) / 2);
                layLand.setY((layLandRoot.getHeight() - layLandRoot.getWidth()) / 2);
            }
        });

        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;  //Unknown Rotation
                }
                // onCreate parks fragContainer at an X equal to its width, and btnMap slides it to
                // 0, so an X of 0 means the map is showing.
                if (fragContainer.getX() == 0) {
                    return;  //Map View is shown currently.
                }
                // Snaps the raw angle to 40-degree bands around 0, 90, 180 and 270, and treats 180
                // like upright. A reading between bands leaves newOrientation at -1, so the last
                // state holds until the device is clearly turned. For example, 95 becomes 90,
                // while 130 is ignored.
                int newOrientation = -1;
                if (orientation >= 340 || orientation < 20) {
                    newOrientation = 0;
                } else if (orientation >= 70 && orientation < 110) {
                    newOrientation = 90;
                } else if (orientation >= 160 && orientation < 200) {
                    newOrientation = 0;
                } else if (orientation >= 250 && orientation < 290) {
                    newOrientation = 270;
                }

                if (newOrientation == -1) {
                    return;  //No modification
                }

                // Acts only on a change, so steady readings do not rewrite the overlay.
                if (screenDegree == newOrientation) {
                    return;
                }
                screenDegree = newOrientation;
                // Upright hides the overlay. Either side shows it, turned the opposite way: 270
                // uses a rotation of 90 and 90 uses 270.
                if (screenDegree != 0) {
                    layLandRoot.setVisibility(View.VISIBLE);
                    if (screenDegree == 270) {
                        layLand.setRotation(90);
                    } else {
                        layLand.setRotation(270);
                    }
                } else {
                    layLandRoot.setVisibility(View.INVISIBLE);
                }
            }
        };

        // Each press moves the state from Stop to Play, from Play to Pause, or from Pause back to
        // Play; only End returns to Stop. End is made visible on every press, including the first.
        btnStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnEnd.setVisibility(View.VISIBLE);

                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                if (trackStatus == TrackStatus.TrackStop) {
                    // A new trip starts map tracking, starts the dot ticker at once and records
                    // the start date in AppManager.
                    mapFragment.startTracking();

                    btnTrackingState.setText(getString(R.string.tracking_on));
                    btnStart.setImageResource(R.drawable.sm_btn_pause);

                    trackStatus = TrackStatus.TrackPlay;
                    handler.post(dotRunnable);
                    AppManager.getInstance().smStartDate();

                    // trackStatus is already TrackPlay at this point, which setStartTime requires
                    // because it returns early in TrackStop.
                    setStartTime();
                } else if (trackStatus == TrackStatus.TrackPlay) {
                    // Pausing stops the ticker and leaves the dot drawn as inactive.
                    handler.removeCallbacks(dotRunnable);
                    btnTrackingState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sm_dot_in_active, 0, 0, 0);

                    btnTrackingState.setText(getString(R.string.tracking_paused));
                    trackStatus = TrackStatus.TrackPause;
                    btnStart.setImageResource(R.drawable.sm_btn_resume);

                    //Calc Paused time? or not?
                    pausedTime = System.currentTimeMillis();
                    // Closes any open zero-speed interval, so standing still while paused is
                    // counted as paused time and not also as stop time. No new interval opens
                    // during the pause, because onLocationChanged tracks only in play.
                    if(stopTimeStart > 0) {
                        stopTimeMilliSeconds += System.currentTimeMillis() - stopTimeStart;
                        stopTimeStart = 0;
                    }
                } else {
                    // On resume the paused span is added to AppManager's paused total, which
                    // saveTrip later subtracts from the elapsed time.
                    handler.post(dotRunnable);

                    btnTrackingState.setText(getString(R.string.tracking_on));
                    trackStatus = TrackStatus.TrackPlay;
                    btnStart.setImageResource(R.drawable.sm_btn_pause);

                    //Calc Paused time
                    if(pausedTime > 0) {
                        AppManager.getInstance().smAddPausedTime(System.currentTimeMillis() - pausedTime);
                    }
                    pausedTime = 0;
                }
            }
        });

        btnEnd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                // Cleared so the first fix of the next trip starts a new route instead of
                // measuring from this trip's last point.
                prevLatLng = null;
                trackStatus = TrackStatus.TrackStop;
                mapFragment.stopTracking();

                btnStart.setImageResource(R.drawable.sm_btn_start);
                handler.removeCallbacks(dotRunnable);
                btnTrackingState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sm_dot_in_active, 0, 0, 0);
                btnTrackingState.setText(getString(R.string.tracking_off));

                btnEnd.setVisibility(View.GONE);
                // saveTrip must run before refreshInfo, because refreshInfo zeroes the distance,
                // maximum speed, stop time and route that saveTrip reads, and resets AppManager's
                // start date and paused total.
                saveTrip();
                refreshInfo();
            }
        });

        findViewById(R.id.btnHud).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // txtHudSpeed is mirrored vertically in onCreate; this only toggles whether it
                // shows.
                if (txtHudSpeed.getVisibility() == View.GONE) {
                    txtHudSpeed.setVisibility(View.VISIBLE);
                } else {
                    txtHudSpeed.setVisibility(View.GONE);
                }
                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        findViewById(R.id.btnMap).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides the map container to an X of 0, the value that onBackPressed and the
                // orientation listener check to tell whether the map is showing.
                fragContainer.animate().x(0).setDuration(300);
                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        findViewById(R.id.btnTabLibrary).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the library screen; unlike most buttons here, it sends no ad broadcast.
                startActivity(new Intent(SMMainActivity.this, SMLibraryActivity.class));
            }
        });

        btnTabTrack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three tab buttons selects itself and shows its panel. The other two
                // panels become INVISIBLE rather than GONE, so they keep their layout space.
                btnTabTrack.setSelected(true);
                btnTabCompass.setSelected(false);
                btnTabWeather.setSelected(false);

                layTrack.setVisibility(View.VISIBLE);
                layCompass.setVisibility(View.INVISIBLE);
                layWeather.setVisibility(View.INVISIBLE);
                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        btnTabCompass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnTabTrack.setSelected(false);
                btnTabCompass.setSelected(true);
                btnTabWeather.setSelected(false);

                layTrack.setVisibility(View.INVISIBLE);
                layCompass.setVisibility(View.VISIBLE);
                layWeather.setVisibility(View.INVISIBLE);
                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        btnTabWeather.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnTabTrack.setSelected(false);
                btnTabCompass.setSelected(false);
                btnTabWeather.setSelected(true);

                layTrack.setVisibility(View.INVISIBLE);
                layCompass.setVisibility(View.INVISIBLE);
                layWeather.setVisibility(View.VISIBLE);
                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });


        btnCelsius.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the choice, then calls updateWeather with null. The listener added in
                // onCreate reads isCelsius when it formats temperatures.
                btnCelsius.setSelected(true);
                btnFaren.setSelected(false);

                AppManager.getInstance().isCelsius = true;
                AppManager.getInstance().save();

                YahooWeatherHelper.getInstance().updateWeather(null);
                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        btnFaren.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCelsius.setSelected(false);
                btnFaren.setSelected(true);

                AppManager.getInstance().isCelsius = false;
                AppManager.getInstance().save();

                YahooWeatherHelper.getInstance().updateWeather(null);
                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        btnTrueNorth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the saved flag and the button states change here; the compass object is not
                // called.
                AppManager.getInstance().isTrueNorth = true;
                AppManager.getInstance().save();
                btnTrueNorth.setSelected(true);
                btnMagneticNorth.setSelected(false);
                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        btnMagneticNorth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppManager.getInstance().isTrueNorth = false;
                AppManager.getInstance().save();
                btnTrueNorth.setSelected(false);
                btnMagneticNorth.setSelected(true);
                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        btnBike.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A vehicle change alters the dial scale, so the dial image, the maximum, the
                // limit needles and the speed needle are all redone.
                btnBike.setSelected(true);
                btnCar.setSelected(false);

                AppManager.getInstance().isBike = true;
                AppManager.getInstance().save();
                changeSpeedometerType();
                updateSpeed();
                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        btnCar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnBike.setSelected(false);
                btnCar.setSelected(true);

                AppManager.getInstance().isBike = false;
                AppManager.getInstance().save();
                changeSpeedometerType();
                updateSpeed();
                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        btnMetric.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Units affect the dial, the speed text, the trip labels, the start-time format
                // and the weather's wind and visibility text, so each is refreshed in turn.
                btnMetric.setSelected(true);
                btnImperial.setSelected(false);

                AppManager.getInstance().isMetric = true;
                AppManager.getInstance().save();

                YahooWeatherHelper.getInstance().updateWeather(null);

                changeSpeedometerType();
                updateSpeed();
                updateLabels();
                setStartTime();

                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        btnImperial.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMetric.setSelected(false);
                btnImperial.setSelected(true);

                AppManager.getInstance().isMetric = false;
                AppManager.getInstance().save();

                YahooWeatherHelper.getInstance().updateWeather(null);

                changeSpeedometerType();
                updateSpeed();
                updateLabels();
                setStartTime();

                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        btnSpeedLimit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // onBackPressed also hides this panel before it considers exiting.
                if (speedLimitView.getVisibility() == View.GONE) {
                    speedLimitView.setVisibility(View.VISIBLE);
                } else {
                    speedLimitView.setVisibility(View.GONE);
                }
                LocalBroadcastManager.getInstance(SMMainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });
    }

    /**
     * Resets every per-trip counter and AppManager's start date and paused total after a trip has
     * been saved. It does not touch trackStatus, prevLatLng or the start-time labels.
     */
    private void refreshInfo() {
        distanceInMeters = 0;
        maxSpeed = 0;
        stopTimeMilliSeconds = 0;
        stopTimeStart = 0;
        pausedTime = 0;
        txtTimeElapsed.setText("00:00:00");
        txtTimeElapsed1.setText("00:00:00");
        mapFragment.setTimeElapsed("00:00:00");
        routePoints.clear();
        AppManager.getInstance().smReleaseDate();
        AppManager.getInstance().smResetPausedTime();
    }

    private void saveTrip() {
        // A zero-speed interval still open at End is counted up to now.
        if(stopTimeStart > 0) {
            stopTimeMilliSeconds += System.currentTimeMillis() - stopTimeStart;
            stopTimeStart = 0;
        }
        // Likewise a pause that End closes counts as paused time.
        if(pausedTime > 0) {
            AppManager.getInstance().smAddPausedTime(System.currentTimeMillis() - pausedTime);
            pausedTime = 0;
        }

        // Stores one Trip. Travel time is elapsed time minus paused time minus stop time: with
        // 3,600,000 ms elapsed, 600,000 paused and 300,000 stopped, it is 2,700,000 ms, shown as
        // 00:45:00.
        Trip trip = new Trip();
        trip.name = AppManager.getInstance().smCurrentDate();
        // Taken from the label as dotRunnable last wrote it, not from a fresh reading.
        trip.timeElapsed = txtTimeElapsed.getText().toString();
        long elapsedTimeInMilliSeconds = AppManager.getInstance().smElapsedTimeInMilliSeconds();

        // Stop time can't exceed the elapsed time
        if(stopTimeMilliSeconds > elapsedTimeInMilliSeconds) {
            stopTimeMilliSeconds = elapsedTimeInMilliSeconds;
        }

        trip.timeTravel = getTimeFromMilliSeconds(elapsedTimeInMilliSeconds - AppManager.getInstance().getSmPausedTime() - stopTimeMilliSeconds);
        trip.elapsedTimeInMilliSeconds = elapsedTimeInMilliSeconds;
        trip.pausedTimeInMilliSeconds = AppManager.getInstance().getSmPausedTime();
        trip.timeStop = getTimeFromMilliSeconds(stopTimeMilliSeconds);
        trip.distanceInMeters = distanceInMeters;
        trip.maxSpeed = maxSpeed;
        // The route is stored as a JSON string.
        trip.arrPoints = JsonUtils.toJsonArray(routePoints).toString();
        trip.save();

        AppManager.getInstance().showAToast("Your track has been saved successfully!");
    }

    /**
     * Turns the high limit into a needle angle. It clamps the limit to the dial maximum, uses the
     * same degrees-per-unit factor as updateSpeed, then adds MIN_ANGLE plus one degree. For
     * example, a metric bike limit of 40 gives 40 × 2.5 = 100, plus 50, so 150 degrees.
     */
    private void setHighSpeed() {
        int num = (highSpeed > currentMaxLimitedSpeed) ? currentMaxLimitedSpeed : highSpeed;
        float tempAngle;

        if(AppManager.getInstance().isMetric){
            tempAngle = AppManager.getInstance().isBike ? num * 2.5f: num;
        }else{
            tempAngle = AppManager.getInstance().isBike ? num * 5: num*2;
        }

        tempAngle += MIN_ANGLE + 1f;
        gaugeView.setHighCurrentAngle(tempAngle);
    }

    /**
     * Same mapping as setHighSpeed, for the low needle: a car limit of 30 mph gives 30 × 2 + 50 =
     * 110 degrees.
     */
    private void setLowSpeed() {
        int num = (lowSpeed > currentMaxLimitedSpeed) ? currentMaxLimitedSpeed : lowSpeed;
        float tempAngle;

        if(AppManager.getInstance().isMetric){
            tempAngle = AppManager.getInstance().isBike ? num * 2.5f: num;
        }else{
            tempAngle = AppManager.getInstance().isBike ? num * 5: num*2;
        }

        tempAngle += MIN_ANGLE + 1f;
        gaugeView.setLowCurrentAngle(tempAngle);
    }

    /**
     * Does nothing in TrackStop. Metric shows 24-hour time; imperial splits the AM/PM string at
     * its space. For "10:15 PM", time is "10:15", pf is "PM", and the last two characters are
     * drawn at 74% size. With no space, or in metric, pf stays empty and the span covers nothing.
     */
    private void setStartTime() {
        if (trackStatus == TrackStatus.TrackStop) {
            return;
        }
        String time = "";
        String pf = "";
        if (AppManager.getInstance().isMetric) {
            time = AppManager.getInstance().smTime24();
        } else {
            String[] arr = AppManager.getInstance().smTimeAMP().split(" ");
            if (arr.length > 1) {
                time = arr[0];
                pf = arr[1];
            }
        }

        SpannableString ss = new SpannableString(String.format(Locale.US, "%s %s", time, pf));
        ss.setSpan(new RelativeSizeSpan(0.74f), ss.length() - pf.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtStartTime.setText(ss);
        txtStartTime1.setText(ss);
    }

    /**
     * Rewrites the trip labels from the running totals and the latest fix.
     */
    private void updateLabels() {
        if (currentLocation == null) {
            return;
        }

        if (trackStatus != TrackStatus.TrackStop) {
            // Average speed is distance divided by elapsed hours: 12,000 m over 0.5 h reads 24.0
            // KM/H. A time of exactly zero leaves the average at 0.
            float diffTime = AppManager.getInstance().smElapsedTimeHours();
            if (AppManager.getInstance().isMetric) {
                double diffDis = UnitConverter.meterToKm(distanceInMeters);
                double avg = 0;
                if (diffTime != 0) {
                    //Average Speed(KM/H) = Distance(KM) / Time Elapsed(h)
                    avg = diffDis / diffTime;
                }
                txtAvgSpeed.setText(String.format(Locale.US, "%.1f KM/H", avg));
                txtAvgSpeed1.setText(String.format(Locale.US, "%.1f KM/H", avg));
            } else {
                double diffDis = UnitConverter.meterToMiles(distanceInMeters);
                double avg = 0;
                if (diffTime != 0) {
                    avg = diffDis / diffTime;
                }
                txtAvgSpeed.setText(String.format(Locale.US, "%.1f MPH", avg));
                txtAvgSpeed1.setText(String.format(Locale.US, "%.1f MPH", avg));
            }
        } else {
            // In TrackStop the average is fixed at zero. Distance and maximum speed below are also
            // zero then, since they only grow in play and End clears them.
            if (AppManager.getInstance().isMetric) {
                txtAvgSpeed.setText("0.0 KM/H");
                txtAvgSpeed1.setText("0.0 KM/H");
            } else {
                txtAvgSpeed.setText("0.0 MPH");
                txtAvgSpeed1.setText("0.0 MPH");
            }
        }

        // Accuracy is in meters; its level drives the gauge's accuracy indicator whatever the
        // unit.
        double accur = currentLocation.getAccuracy();  //meter
        int level = UnitConverter.accuracyLevel(accur);
        gaugeView.setAccuracyLevel(level);

        double alti = currentLocation.getAltitude();   //meter
        if (AppManager.getInstance().isMetric) {
            double diffDis = UnitConverter.meterToKm(distanceInMeters);
            txtDistance.setText(String.format(Locale.US, "%.2f KM", diffDis));
            txtDistance1.setText(String.format(Locale.US, "%.2f KM", diffDis));

            txtMaxSpeed.setText(String.format(Locale.US, "%.1f KM/H", UnitConverter.mpsToKmh(maxSpeed)));
            txtMaxSpeed1.setText(String.format(Locale.US, "%.1f KM/H", UnitConverter.mpsToKmh(maxSpeed)));

            // The (int) cast truncates toward zero, so 12.9 m shows as 12 METER.
            txtAltitude.setText(String.format(Locale.US, "%d METER", (int) alti));
            txtAltitude1.setText(String.format(Locale.US, "%d METER", (int) alti));

            // The singular word is used only for exactly 1.0; feet below follow the same rule.
            if (accur == 1.0) {
                gaugeView.setAccuracy(String.format(Locale.US, "ACCUR. +/-%.2f METER", accur));
            } else {
                gaugeView.setAccuracy(String.format(Locale.US, "ACCUR. +/-%.2f METERS", accur));
            }
        } else {
            double diffDis = UnitConverter.meterToMiles(distanceInMeters);
            txtDistance.setText(String.format(Locale.US, "%.2f MIL", diffDis));
            txtDistance1.setText(String.format(Locale.US, "%.2f MIL", diffDis));

            txtMaxSpeed.setText(String.format(Locale.US, "%.1f MPH", UnitConverter.mpsToMph(maxSpeed)));
            txtMaxSpeed1.setText(String.format(Locale.US, "%.1f MPH", UnitConverter.mpsToMph(maxSpeed)));

            txtAltitude.setText(String.format(Locale.US, "%d FEET", (int) UnitConverter.meterToFeet(alti)));
            txtAltitude1.setText(String.format(Locale.US, "%d FEET", (int) UnitConverter.meterToFeet(alti)));

            double accurFeet = UnitConverter.meterToFeet(accur);
            if (accurFeet == 1.0) {
                gaugeView.setAccuracy(String.format(Locale.US, "ACCUR. +/-%.2f FOOT", accurFeet));
            } else {
                gaugeView.setAccuracy(String.format(Locale.US, "ACCUR. +/-%.2f FEET", accurFeet));
            }
        }
    }

    /**
     * Draws the current fix's speed into three text views and the needle, then drives the alert.
     * With no fix yet it shows 0.0. The text uses %.1f with the unit right after it, so 72 km/h
     * reads "72.0KM/H", and each view shrinks the unit part by its own factor.
     */
    private void updateSpeed() {
        double speed = 0;
        if (currentLocation != null) {
            speed = currentLocation.getSpeed(); //m/s
        }

        if (AppManager.getInstance().isMetric) {
            speed = UnitConverter.mpsToKmh(speed);
        } else {
            speed = UnitConverter.mpsToMph(speed);
        }

        String unit = AppManager.getInstance().isMetric ? "KM/H" : "MPH";
        //Speedometer
        SpannableString ss = new SpannableString(String.format(Locale.US, "%.1f%s", speed, unit));
        ss.setSpan(new RelativeSizeSpan(0.625f), ss.length() - unit.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        gaugeView.setSpeed(ss);

        //Real Speed
        ss = new SpannableString(String.format(Locale.US, "%.1f%s", speed, unit));
        ss.setSpan(new RelativeSizeSpan(0.5f), ss.length() - unit.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtSpeed.setText(ss);

        //Speed in HUD
        ss = new SpannableString(String.format(Locale.US, "%.1f%s", speed, unit));
        ss.setSpan(new RelativeSizeSpan(0.5157f), ss.length() - unit.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtHudSpeed.setText(ss);

        // Clamping happens after the text is built, so the text can read above the dial maximum
        // while the needle stops there. For example, a car at 300 km/h shows 300.0 with the needle
        // at 49 + 260 = 309 degrees, and a bike at 20 mph gives 49 + 100 = 149.
        speed = speed > currentMaxLimitedSpeed ? currentMaxLimitedSpeed : speed;
        float tempAngle;
        if(AppManager.getInstance().isMetric){
            tempAngle = (float)(MIN_ANGLE + (AppManager.getInstance().isBike ? speed * 2.5: speed));
        }else{
            tempAngle = (float)(MIN_ANGLE + (AppManager.getInstance().isBike ? speed * 5: speed*2));
        }

        gaugeView.setCurrentAngle(tempAngle);

        // A low speed alert takes precedence over the high speed check
        if (isLowSpeedEnabled && speed < lowSpeed && speed != 0) {
            AudioManager.getInstance().playAlert();
            return;
        }
        AudioManager.getInstance().stopAlert();
        if (isHighSpeedEnabled && speed > highSpeed) {
            AudioManager.getInstance().playAlert();
        } else {
            AudioManager.getInstance().stopAlert();
        }
    }

    /**
     * Registers this activity for connection callbacks and failures. onStart connects the client,
     * and onConnected then requests updates.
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
     * Reads mLocationRequest, so createLocationRequest must run first, as it does in onCreate.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * The result arrives in this activity's onResult(LocationSettingsResult). It is called from
     * onConnected only when no fix is known yet.
     */
    protected void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
        result.setResultCallback(this);
    }

    /**
     * Asks for high-accuracy fixes every 10 ms, accepts them as often as every 5 ms, and sets no
     * minimum movement, so fixes are not filtered by distance.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setSmallestDisplacement(0);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Dial maximum in the unit currently shown.
     */
    public int getCurrentMaxLimitedSpeed() {
        return currentMaxLimitedSpeed;
    }

    /**
     * Running trip distance in meters; zero outside a trip.
     */
    public double getDistanceInMeters() {
        return distanceInMeters;
    }

    /**
     * Formats two epoch-millisecond times with the pattern "h:mm a", in the default locale and
     * time zone; the weather callback passes seconds multiplied by 1000.
     */
    public String[] getSunriseSunSetTime(Long sunrise, Long sunset) {
        String[] timeString = new String[2];

        Date sunriseDate = new Date(sunrise);
        Date sunsetDate = new Date(sunset);

        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");

        timeString[0] = sdf.format(sunriseDate);
        timeString[1] = sdf.format(sunsetDate);

        return timeString;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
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

    /**
     * Set by a first back press and cleared 2000 ms later; a second press within that window
     * exits.
     */
    boolean doubleBackToExitPressedOnce;

    @Override
    public void onBackPressed() {
        // Back closes the map first, then the speed-limit panel, and then needs two presses within
        // two seconds to leave.
        if (fragContainer.getX() == 0) {
            fragContainer.animate().x(fragContainer.getWidth()).setDuration(300);
        } else {
            if (speedLimitView.getVisibility() == View.VISIBLE) {
                speedLimitView.setVisibility(View.GONE);
                return;
            }

            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            // onBackPressed runs on the UI thread, so this new Handler posts the reset to the main
            // looper.
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "Connected to GoogleApiClient");
        startLocationUpdates();

        if (currentLocation == null) {
            // With both permissions denied, no last location is read; onResume sends the user to
            // PermissionsActivity when either one is denied.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            checkLocationSettings();
            onLocationChanged(currentLocation);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Failures are only logged; nothing retries here.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_activity_main);

        AppManager.getInstance().initScreenWidthAndHeight(this);

        connectViews();
        initListeners();
        changeSpeedometerType();

        speedLimitView.setMainActivity(this);

        btnTabTrack.setSelected(true);

        btnTrueNorth.setSelected(AppManager.getInstance().isTrueNorth);
        btnMagneticNorth.setSelected(!AppManager.getInstance().isTrueNorth);
        btnCelsius.setSelected(AppManager.getInstance().isCelsius);
        btnFaren.setSelected(!AppManager.getInstance().isCelsius);
        btnBike.setSelected(AppManager.getInstance().isBike);
        btnCar.setSelected(!AppManager.getInstance().isBike);
        btnMetric.setSelected(AppManager.getInstance().isMetric);
        btnImperial.setSelected(!AppManager.getInstance().isMetric);

        // A Y scale of -1 mirrors the HUD speed text vertically.
        txtHudSpeed.setScaleY(-1);

        compass = new CompassMagnetic(this);
        compass.setArrowImageView(findViewById(R.id.compass));
        compass.setAzimuthTextView(findViewById(R.id.txtHeading));

        // mapFragment is assigned inside the replace call so the handlers and onLocationChanged
        // can reach it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragContainer, mapFragment = new SMMapFragment()).commit();

        fragContainer.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    fragContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    fragContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Parks the map container one width to the right; an X of 0 means the map is
                // showing.
                fragContainer.setX(fragContainer.getWidth());

                //Relocate and resize the Speedometer's position
                int widthDif = 0;
                // When the gauge's bottom runs past the top of the tab bar, the dial image shrinks
                // by the overlap while keeping its aspect ratio, and the buttons on it scale by
                // the same factor. For example, an 800 × 800 image with a 100 px overlap becomes
                // 700 × 700, the factor is 0.875, and widthDif is 50.
                if ((laySpeedometer.getTop() + laySpeedometer.getHeight()) > (findViewById(R.id.layTab)).getTop()) {
                    int overlap = laySpeedometer.getTop() + laySpeedometer.getHeight() - (findViewById(R.id.layTab)).getTop();

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgSpeedometer.getLayoutParams();

                    int oldHeight = imgSpeedometer.getHeight();
                    int oldWidth = imgSpeedometer.getWidth();
                    int newHeight = oldHeight - overlap;
                    float factor = (float) newHeight / oldHeight;
                    int newWidth = (int) (oldWidth * factor);

                    params.height = newHeight;
                    params.width = newWidth;

                    imgSpeedometer.setLayoutParams(params);
                    widthDif = Math.abs(oldWidth - newWidth) / 2;

                    btnBike.setScaleX(factor);
                    btnBike.setScaleY(factor);

                    btnCar.setScaleX(factor);
                    btnCar.setScaleY(factor);

                    btnSpeedLimit.setScaleX(factor);
                    btnSpeedLimit.setScaleY(factor);

                    findViewById(R.id.btnMap).setScaleX(factor);
                    findViewById(R.id.btnMap).setScaleY(factor);

                    gaugeView.setDiameter(newWidth);
                    gaugeView.resizeNeedleWithScale(factor);
                } else {
                    // Here the overlap is zero or negative, that is, free space; the gauge moves
                    // down by half of it, so a 60 px gap moves it 30 px.
                    int overlap = laySpeedometer.getTop() + laySpeedometer.getHeight() - (findViewById(R.id.layTab)).getTop();
                    laySpeedometer.setY(laySpeedometer.getY() + Math.abs(overlap) / 2);
                    gaugeView.setDiameter(imgSpeedometer.getWidth());
                    gaugeView.setPivotsToCenter();
                }

                //Calculate Angle range
                gaugeView.setAngleRange(MIN_ANGLE, MAX_ANGLE);

                //Start Position
                gaugeView.setCurrentAngle(MIN_ANGLE);
                // All three needles start at the zero-speed angle before the first updateSpeed.
                gaugeView.setLowCurrentAngle(MIN_ANGLE);
                gaugeView.setHighCurrentAngle(MIN_ANGLE);

                //Animation Time
                gaugeView.setAnimationTime(500, 500);

                // First draw of the speed, using a fix if one has already arrived.
                updateSpeed();

                // Places the speed-limit panel 2 dp below the limit button and stretches it to the
                // bottom of the root layout; its top line is offset by widthDif.
                speedLimitView.setY(btnSpeedLimit.getY() + btnSpeedLimit.getHeight() + laySpeedometer.getY() + AppManager.getInstance().pxFromDp(2));
                speedLimitView.getLayoutParams().height = (int) (findViewById(R.id.rootLayout).getHeight() - speedLimitView.getY());
                speedLimitView.topLine.setXAndWidth(btnSpeedLimit.getX() + widthDif, btnSpeedLimit.getWidth());
            }
        });

        // onStart, which follows onCreate, connects this client.
        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();

        // Fills the weather panel from each WeatherInfo. Every parse that can throw is wrapped, so
        // a bad field leaves that text unchanged without stopping the rest.
        YahooWeatherHelper.getInstance().addWeatherListener(listener = new WeatherCallBack() {
            @Override
            public void weatherUpdated(WeatherInfo info) {
                txtCity.setText(info.locationCity);

                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM", Locale.US);
                txtDate.setText(String.format(Locale.US, "%s", dateFormat.format(info.updatedDate)));
                txtCondition.setText(info.conditionText);

                String direction = "";
                try {
                    // If windDirection is not an integer, direction stays empty and the wind line
                    // leaves it out.
                    direction = String.format(Locale.US, "DIR.: %s %s\u00B0", UnitConverter.headingSymbol(Integer.parseInt(info.windDirection)), info.windDirection);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sunrise and sunset are taken as seconds and scaled to milliseconds for
                // getSunriseSunSetTime.
                String[] timeString = getSunriseSunSetTime(1000L * info.astronomySunrise, 1000L * info.astronomySunset);
                txtSunriseSunset.setText(String.format(Locale.US, "SUNRISE: %s   SUNSET: %s", timeString[0], timeString[1]));

                if (AppManager.getInstance().isCelsius) {
                    txtTempType.setText("C");
                    try {
                        // Temperatures are converted from Fahrenheit only for Celsius; the
                        // Fahrenheit branch prints the raw values.
                        txtTemp.setText(String.format(Locale.US, "%d\u00B0", UnitConverter.fahrenheitToCelcius(info.conditionTemp)));
                        txtLow.setText(String.format(Locale.US, "L %d\u00B0", UnitConverter.fahrenheitToCelcius(info.forecastLow)));
                        txtHigh.setText(String.format(Locale.US, "H %d\u00B0", UnitConverter.fahrenheitToCelcius(info.forecastHigh)));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    txtTempType.setText("F");
                    txtTemp.setText(String.format(Locale.US, "%s\u00B0", info.conditionTemp));
                    txtLow.setText(String.format(Locale.US, "L %s\u00B0", info.forecastLow));
                    txtHigh.setText(String.format(Locale.US, "H %s\u00B0", info.forecastHigh));
                }

                try{
                    if (AppManager.getInstance().isMetric) {
                        // Wind speed is taken as mph and converted in metric. Visibility is taken
                        // as meters in both branches; imperial multiplies by 0.000621371 miles per
                        // meter.
                        txtSpeedDir.setText(String.format(Locale.US, "WIND: %.1f km/h    %s", UnitConverter.mphToKmh(Double.parseDouble(info.windSpeed)), direction));
                        txtVisibility.setText(String.format(Locale.US, "VISIBILITY: %.2f km", UnitConverter.meterToKm(Float.parseFloat(info.atmosphereVisibility))));
                    }else{
                        txtSpeedDir.setText(String.format(Locale.US, "WIND: %s mph    %s", info.windSpeed, direction));
                        txtVisibility.setText(String.format(Locale.US, "VISIBILITY: %.2f mil", Double.parseDouble(info.atmosphereVisibility) * 0.000621371));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void updateFailed(WeatherInfo info, boolean serverFailed) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(dotRunnable);
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
        YahooWeatherHelper.getInstance().removeWeatherListener(listener);
    }

    @Override
    public void onLocationChanged(@Nullable Location location) {
        if (location == null) {
            return;
        }
        currentLocation = location;

        //To update magnetic north.
        AppManager.getInstance().geomagneticField = new GeomagneticField((float)location.getLatitude(),
                                                                             (float)location.getLongitude(),
                                                                             (float)location.getAltitude(),
                                                                             System.currentTimeMillis());

        // During play a point is recorded only when its coordinates differ from the last one, so
        // repeated identical fixes add neither distance nor points. Distance is the straight line
        // between consecutive points.
        if (trackStatus == TrackStatus.TrackPlay) {
            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            if (prevLatLng != null) {
                if (prevLatLng.latitude != latLng.latitude || prevLatLng.longitude != latLng.longitude) {
                    float[] results = new float[1];
                    Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                            prevLatLng.latitude, prevLatLng.longitude, results);

                    distanceInMeters = distanceInMeters + results[0];
                    prevLatLng = latLng;

                    routePoints.add(latLng);
                }
            } else {
                routePoints.add(latLng);
                prevLatLng = latLng;
            }

            // A zero-speed fix opens a stop interval if none is open, and the next moving fix
            // closes it and adds its length. For example, speed 0 at t = 10,000 ms and movement at
            // t = 25,000 ms add 15,000 ms of stop time.
            if(currentLocation.getSpeed() == 0){
                if(stopTimeStart == 0) {
                    stopTimeStart = System.currentTimeMillis();
                }

            }else{
                if(stopTimeStart > 0) {
                    stopTimeMilliSeconds += System.currentTimeMillis() - stopTimeStart;
                    stopTimeStart = 0;
                }
            }
        }

        // Compares raw m/s, whatever unit is shown.
        if (trackStatus == TrackStatus.TrackPlay && maxSpeed < currentLocation.getSpeed()) {
            maxSpeed = currentLocation.getSpeed();
        }

        //Update weather every time when location is changed
        YahooWeatherHelper.getInstance().updateWeather(currentLocation);

        // updateSpeed and updateLabels run after the totals above have been updated for this fix.
        updateSpeed();
        updateLabels();
        mapFragment.updateLocation(currentLocation);

        SpannableString ss = new SpannableString("LAT:" + UnitConverter.convertLatitudeToDMS(currentLocation.getLatitude()));
        // The first four characters, the "LAT:" prefix, are drawn at 76% size; LON below works the
        // same way.
        ss.setSpan(new RelativeSizeSpan(0.76f), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtLat.setText(ss);

        ss = new SpannableString("LON:" + UnitConverter.convertLongitudeToDMS(currentLocation.getLongitude()));
        ss.setSpan(new RelativeSizeSpan(0.76f), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtLng.setText(ss);

        // The label reads like "COURSE 45.5°GPS", with the six-letter start and three-letter end
        // shrunk to 65%.
        String gpsCourse = String.format(Locale.US, " %.1f\u00B0", currentLocation.getBearing());
        ss = new SpannableString("COURSE" + gpsCourse + "GPS");
        ss.setSpan(new RelativeSizeSpan(0.65f), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.65f), ss.length() - 3, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtGPSCourse.setText(ss);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Sensors always stop. Location updates stop only when no trip is running and no speed
        // alert is on, so a running trip keeps receiving fixes.
        compass.stop();
        myOrientationEventListener.disable();

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            if (trackStatus == TrackStatus.TrackStop && !isLowSpeedEnabled && !isHighSpeedEnabled) {
                stopLocationUpdates();
            }
        }
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog toupgrade location settings ");
                try {
                    status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The compass and orientation listener restart before the permission check.
        compass.start();

        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }

        // If either location permission is denied, this screen is replaced by PermissionsActivity,
        // which gets this class as its TOOL extra, and nothing below runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, PermissionsActivity.class).putExtra(PermissionsActivity.TOOL, SMMainActivity.class));
            finish();
            return;
        }

        // If the client is not connected yet, onConnected requests updates once the connection
        // arrives.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
        gaugeView.enableAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Connects the client unless it stayed connected through onStop because a trip or alert
        // was active.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The client stays connected after the activity stops while a trip is playing or paused,
        // or a speed alert is on, as in onPause.
        if (trackStatus == TrackStatus.TrackStop && !isLowSpeedEnabled && !isHighSpeedEnabled) {
            mGoogleApiClient.disconnect();
            // Clearing the flag lets startLocationUpdates request again after the next connection.
            mRequestingLocationUpdates = false;
        }
    }

    public void setEnableSpeedLimit(final boolean enabled) {
        // Only marks the limit button as selected; the limits themselves arrive through
        // updateSpeedLimitInfo.
        btnSpeedLimit.setSelected(enabled);
    }

    protected void startLocationUpdates() {
        // Needs at least one location permission; without either it returns without requesting.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The flag is set only when the request's result callback runs, and it is cleared by the
        // callback in stopLocationUpdates or when onStop disconnects the client.
        if (mRequestingLocationUpdates) {
            return;
        }

        try {
            // Fixes are delivered to this activity's onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, SMMainActivity.this).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    mRequestingLocationUpdates = true;
                    Log.d(TAG, "startLocationUpdates onResult");
                }
            });
        } catch (Exception e) {
            // A failed request is logged and the flag stays false, so a later call tries again.
            Log.d(TAG, "exeption =  " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    protected void stopLocationUpdates() {
        // Does nothing unless the client is connected; the flag clears only once removal is
        // acknowledged.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, SMMainActivity.this).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    mRequestingLocationUpdates = false;
                }
            });
        }
    }

    /**
     * Stores the alert settings, shows or hides each limit needle and moves both to their new
     * angles. The limits are in the unit currently shown, are clamped to the dial maximum for the
     * needles, and are used for alerts from the next updateSpeed on.
     */
    public void updateSpeedLimitInfo(final boolean isLowSpeedEnabled, final boolean isHighSpeedEnabled, final int lowSpeed, final int highSpeed) {
        this.isLowSpeedEnabled = isLowSpeedEnabled;
        this.isHighSpeedEnabled = isHighSpeedEnabled;
        this.lowSpeed = lowSpeed;
        this.highSpeed = highSpeed;
        gaugeView.setLowNeedleVisibility(isLowSpeedEnabled);
        gaugeView.setHighNeedleVisibility(isHighSpeedEnabled);

        this.setLowSpeed();
        this.setHighSpeed();
    }

    /**
     * TrackStop is the only state in which location updates may stop on pause and the client
     * disconnects on stop, and only while no speed alert is on.
     */
    public enum TrackStatus {
        TrackPlay,
        TrackPause,
        TrackStop
    }
}
