/*
 * Runs one map screen that shows live location readings, weather, a compass and a recorder for GPS
 * tracks with named pins. Fused location fixes arrive in onLocationChanged, which stores
 * currentLocation, extends the route and the distance while trackStatus is TrackPlay, and then
 * redraws the speed and reading labels. A weather listener, a barometer listener and a one-second
 * clock fill the other panels. Units and coordinate style come from the shared AppManager
 * singleton, so reloadData re-renders every label when the unit flag flips. Pins are JSON objects
 * in arrPins whose list index is each pin marker's title, and ending a track saves it through
 * saveTrip before refreshInfo clears the recorded state.
 */
package com.elnoro.smarttools.ler;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.PinkiePie;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.elnoro.smarttools.CameraActivity;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.PermissionsActivity;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.ler.models.Track;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.utils.JsonParser;
import com.elnoro.smarttools.utils.JsonUtils;
import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;
import com.elnoro.smarttools.weather.VolleyRequestHelper;
import com.elnoro.smarttools.weather.WeatherCallBack;
import com.elnoro.smarttools.weather.WeatherInfo;
import com.elnoro.smarttools.weather.YahooWeatherHelper;
import com.elnoro.smarttools.widgets.GridView;
import com.elnoro.smarttools.utils.Compass;
import com.elnoro.smarttools.widgets.CompassView;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for the barometer, the API client, location updates, settings
 * checks and map callbacks, so all of those events arrive on this activity.
 */
@SuppressLint("NonConstantResourceId")
public class LerMainActivity extends AppCompatActivity
        implements
        SensorEventListener,
        ConnectionCallbacks,
        OnConnectionFailedListener,
        LocationListener,
        ResultCallback<LocationSettingsResult>,
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraIdleListener {

    /**
     * Recording state. While it is TrackPlay, onLocationChanged adds distance and route points,
     * and onPause and onStop keep location updates and the client running.
     */
    public enum TrackStatus {
        TrackPlay,
        TrackStop
    }

    /**
     * Request code for the place search screen. It differs from REQUEST_CHECK_SETTINGS (1) and
     * from the camera permission code 100, so onActivityResult and onRequestPermissionsResult can
     * tell the replies apart.
     */
    private final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 777;

    protected static final String TAG = "NarKira";
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    /**
     * Only the result callbacks of startLocationUpdates and stopLocationUpdates change this flag.
     * While it is true, startLocationUpdates returns early so updates are not requested twice.
     */
    protected Boolean mRequestingLocationUpdates = false;
    protected LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Requested update interval in milliseconds. The fastest interval is half of it, 10 / 2 = 5 by
     * integer division.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private SensorManager mSensorManager;

    /**
     * The clock line is always shown in UTC, while the date line below uses the device's default
     * zone.
     */
    private final DateTimeFormatter gmtFormat = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("EEE  MMM dd yyyy");

    private GoogleMap mMap;

    View laySheet;
    private View layMap;
    private View layWeather;

    private GridView gridView;

    private Compass compass;

    private TextView txtGMTTime;
    private TextView txtDate;
    private TextView txtSpeed;
    private TextView txtGPSAccuracy;
    private TextView txtAltAccuracy;
    private TextView txtTimeElapsed;
    private TextView txtDistance;
    private TextView txtGridDistance;
    private TextView txtAvgSpeed;
    private TextView txtMaxSpeed;
    private TextView txtAltitude;
    private TextView txtMinAltitude;
    private TextView txtMaxAltitude;
    private TextView txtLat;
    private TextView txtLng;
    private TextView txtTemp;
    private TextView txtTempType;
    private TextView txtHigh;
    private TextView txtLow;
    private TextView txtSpeedDir;
    private TextView txtVisibility;
    private TextView txtSunrise;
    private TextView txtSunset;
    private ImageView btnStart;
    private ImageView btnEnd;
    private ImageView btnMetricImperial;
    private TextView txtDensity;
    private TextView txtBarometricPressure;

    private RelativeLayout layMainInfo;
    private TextView txtNoInet;
    private Handler handlerDateTime;
    private int dotIndex;
    /**
     * Starts stopped. Only the start button moves it to TrackPlay and only the end button moves it
     * back.
     */
    private TrackStatus trackStatus = TrackStatus.TrackStop;
    private Location currentLocation;

    /**
     * Set by the first accepted fix, so the camera centres on the user automatically only once per
     * activity instance.
     */
    private boolean isMapCentered = false;
    /**
     * When true, each new fix animates the camera to that fix at zoom 18. btnTracking toggles it
     * and a fresh search result turns it off.
     */
    private boolean isAutoZoom = false;
    /**
     * Cleared by the first fix of a track once the start marker is drawn, so later fixes do not
     * add more start markers.
     */
    private boolean needToSetStartPoint = true;
    private ImageView btnAddPin;
    /**
     * Held in meters per second as Location reports it. It is converted only for display and saved
     * unconverted.
     */
    private double maxSpeed = 0;
    private double distanceInMeters = 0;
    /**
     * Each element holds the keys lat, lng, altitude and name. A pin's position in this list is
     * its marker's title, so any removal must be followed by reloadPins to renumber the titles.
     */
    private ArrayList<JSONObject> arrPins = new ArrayList<>();
    private final List<LatLng> routePoints = new ArrayList<>();
    /**
     * Last point added to the route. Null means the next fix starts the route instead of extending
     * it.
     */
    private LatLng prevLatLng;
    /**
     * Sentinels that the first real altitude replaces in both directions. saveTrip turns values
     * still at these sentinels into 0.
     */
    double minAltitude = 1e6;
    double maxAltitude = -1e6;

    private Place searchPlace;
    private Marker searchMarker;
    /**
     * A value of -1 means the search place's elevation is not known yet, and that makes the info
     * window request it.
     */
    private double searchAltitude;

    private Marker currentMarker;
    private Geocoder geocoder;
    private TextView txtAddress;
    private ScrollView scrollView;

    /**
     * While true, onLocationChanged ignores fixes and the refresh button ignores taps. The refresh
     * button sets it for 1300 ms, and onResume clears it.
     */
    boolean setDataDeny = false;

    /**
     * True once a barometer is registered. The weather callback then leaves the pressure label to
     * onSensorChanged.
     */
    private boolean hadPressureSensor = false;

    private Random random = new Random();

    /**
     * Keeps the clock and date labels current. It runs once at start and then reposts itself every
     * second on handlerDateTime until stopTimer removes it.
     */
    private final Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            updateTimes();
            handlerDateTime.postDelayed(this, 1000);
        }
    };

    private final Handler handler = new Handler();
    /**
     * Toggles btnStart's selected state each second for a blinking indicator and refreshes the
     * elapsed time. It is posted when a track starts and removed when it ends or the activity is
     * destroyed.
     */
    private final Runnable dotRunnable = new Runnable() {
        public void run() {
            dotIndex = (dotIndex + 1) % 2;
            btnStart.setSelected(dotIndex == 0);
            txtTimeElapsed.setText(AppManager.getInstance().elapsedTime());
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Receives results from the weather helper singleton. It is registered in onCreate and removed
     * in onDestroy.
     */
    WeatherCallBack listener = new WeatherCallBack() {

        @SuppressLint("SetTextI18n")
        @Override
        public void updateFailed(WeatherInfo weatherInfo, boolean error) {
            // The error text appears only while the weather panel has never been made visible. A
            // failed refresh after a success leaves the old weather on screen.
            if (weatherInfo == null && error && layWeather.getVisibility() == View.INVISIBLE) {
                txtNoInet.setText("No Internet Connection");
                txtNoInet.setTextColor(Color.RED);
                txtNoInet.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void weatherUpdated(WeatherInfo weatherInfo) {
            // Without a barometer the forecast's pressure string is used instead. It is read as
            // millibars and converted to inches of mercury for imperial display, and a parse
            // failure shows N/A.
            if (!hadPressureSensor) {
                if (weatherInfo.atmospherePressure != null && weatherInfo.atmospherePressure.length() > 0) {
                    try {
                        String value;
                        String unit;
                        if (AppManager.getInstance().isMetric) {
                            value = String.format(Locale.US, "%s", weatherInfo.atmospherePressure);
                            unit = " mbar";
                        } else {
                            Double pressure = Double.valueOf(weatherInfo.atmospherePressure);
                            value = String.format(Locale.US, "%.3f", UnitConverter.millibarsToInchesOfMercury(pressure));
                            unit = " in";
                        }
                        SpannableString spannableString = new SpannableString(value + unit);
                        // The span shrinks only the unit suffix. For value "1013" and unit " mbar"
                        // it covers characters 4 to 9.
                        spannableString.setSpan(new RelativeSizeSpan(0.764f), value.length(), value.length() + unit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtBarometricPressure.setText(spannableString);
                    } catch (Exception e) {
                        txtBarometricPressure.setText("N/A");
                        e.printStackTrace();
                    }
                } else {
                    txtBarometricPressure.setText("N/A");
                }
            }

            // Once the panel is visible, later failures no longer show the no-connection text.
            layWeather.setVisibility(View.VISIBLE);
            txtNoInet.setVisibility(View.GONE);
            String value;
            if (AppManager.getInstance().isMetric) {
                txtTempType.setText("C");
                try {
                    // Source temperatures are Fahrenheit. Metric display converts them, imperial
                    // shows the raw strings, and a conversion failure leaves the previous
                    // temperature text in place.
                    long temp = UnitConverter.fahrenheitToCelcius(weatherInfo.conditionTemp);
                    txtTemp.setText(String.format(Locale.US, "%d°", temp));
                    txtLow.setText(String.format(Locale.US, "L %d°", UnitConverter.fahrenheitToCelcius(weatherInfo.forecastLow)));
                    txtHigh.setText(String.format(Locale.US, "H %d°", UnitConverter.fahrenheitToCelcius(weatherInfo.forecastHigh)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                txtTempType.setText("F");
                txtTemp.setText(String.format(Locale.US, "%s°", weatherInfo.conditionTemp));
                txtLow.setText(String.format(Locale.US, "L %s°", weatherInfo.forecastLow));
                txtHigh.setText(String.format(Locale.US, "H %s°", weatherInfo.forecastHigh));
            }

            if (AppManager.getInstance().isMetric) {
                try {
                    // Wind speed arrives in mph. Only the last four characters, "km/h", are drawn
                    // at 61% size, and a parse failure here also skips the visibility line.
                    value = String.format(Locale.US, "%.1f km/h", UnitConverter.mphToKmh(Double.parseDouble(weatherInfo.windSpeed)));
                    SpannableString spannableString = new SpannableString(value);
                    spannableString.setSpan(new RelativeSizeSpan(0.61f), spannableString.length() - 4, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txtSpeedDir.setText(spannableString);

                    // Visibility is read as meters and shown in kilometres. The two-character
                    // suffix "km" is shrunk.
                    double visibility = UnitConverter.meterToKm(Float.parseFloat(weatherInfo.atmosphereVisibility));
                    value = String.format(Locale.US, "%.1f km", visibility);
                    spannableString = new SpannableString(value);
                    spannableString.setSpan(new RelativeSizeSpan(0.61f), spannableString.length() - 2, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txtVisibility.setText(spannableString);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sunrise and sunset arrive as epoch seconds and are multiplied by 1000 for Date.
                // Both formatters use the device's time zone.
                String[] timeValues = getSunriseSunSetTime24Hour(weatherInfo.astronomySunrise * 1000L, weatherInfo.astronomySunset * 1000L);
                txtSunrise.setText(timeValues[0]);
                txtSunset.setText(timeValues[1]);
            } else {
                value = String.format(Locale.US, "%s mph", weatherInfo.windSpeed);
                SpannableString spannableString = new SpannableString(value);
                spannableString.setSpan(new RelativeSizeSpan(0.61f), spannableString.length() - 3, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtSpeedDir.setText(spannableString);

                // Meters are turned into miles with the factor 0.000621371, so 10000 shows as "6.2
                // mil".
                double visibility = Double.parseDouble(weatherInfo.atmosphereVisibility) * 0.000621371;
                value = String.format(Locale.US, "%.1f mil", visibility);
                spannableString = new SpannableString(value);
                spannableString.setSpan(new RelativeSizeSpan(0.61f), spannableString.length() - 3, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtVisibility.setText(spannableString);

                String[] timeValues = getSunriseSunSetTime12Hour(weatherInfo.astronomySunrise * 1000L, weatherInfo.astronomySunset * 1000L);
                txtSunrise.setText(String.format(Locale.US, "%s", timeValues[0]));
                txtSunset.setText(String.format(Locale.US, "%s", timeValues[1]));
            }
        }
    };

    /**
     * Opens the full-screen place search and asks for every Place field. The chosen place returns
     * through onActivityResult with PLACE_AUTOCOMPLETE_REQUEST_CODE, and a failure to build the
     * intent is only logged.
     */
    public void clickSearch() {
        try {
            List<Place.Field> fields = new ArrayList<>(Arrays.asList(Place.Field.values()));
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(this);
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places or moves the single search marker at searchPlace and opens its info window. It does
     * nothing when no place has been chosen.
     */
    private void dropSearchPin(boolean isFromSearch) {

        if (searchPlace == null) return;

        // Callers that clear the map set searchMarker to null first, so this branch re-creates the
        // marker instead of moving one that is no longer on the map.
        if (searchMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ler_ic_search_pin));
            markerOptions.position(searchPlace.getLatLng());
            // The title "SearchPin" is how the info window adapter and the click listener
            // recognise this marker.
            markerOptions.title("SearchPin");
            searchMarker = mMap.addMarker(markerOptions);
        } else {
            searchMarker.setPosition(searchPlace.getLatLng());
        }

        // Resetting to -1 makes the next info window fetch the elevation of the new place.
        searchAltitude = -1;
        searchMarker.showInfoWindow();
        // Only a fresh search moves the camera, and it keeps the current zoom. Auto-follow is
        // switched off first so the next fix does not pull the camera back.
        if (isFromSearch) {
            isAutoZoom = false;
            findViewById(R.id.btnTracking).setSelected(isAutoZoom);

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(searchPlace.getLatLng(), mMap.getCameraPosition().zoom));
        }
    }

    /**
     * Fits the info panel to the screen. It is called after the first layout, when getWidth and
     * getHeight return real sizes.
     */
    private void configViews() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            // On tablets the panel is only centred horizontally.
            layMainInfo.setX((AppManager.getInstance().screenWidth - layMainInfo.getWidth()) / 2);
        } else {
            int width = layMainInfo.getWidth();
            int height = layMainInfo.getHeight();

            if (AppManager.getInstance().screenWidth != width) {
                // On phones the panel is scaled to the screen width. Example: a 1080 px screen and
                // a 720×400 px panel give ratio 1.5, x offset (1080 − 720) / 2 = 180 and spaceY =
                // |(600 − 400) / 2| = 100.
                float ratio = (float) AppManager.getInstance().screenWidth / width;
                layMainInfo.setScaleX(ratio);
                layMainInfo.setScaleY(ratio);
                layMainInfo.setX((AppManager.getInstance().screenWidth - width) / 2);

                float spaceY = Math.abs((ratio * height - height) / 2);
                // A view scales around its centre by default, so a wider screen makes spaceY
                // negative (−100 in the example). The panel then moves down 100 px, and the
                // address label and the scroll view top move down 200 px while the scroll view
                // loses 200 px of height.
                if (AppManager.getInstance().screenWidth > width) {
                    spaceY = -spaceY;
                }
                layMainInfo.setY(-spaceY);
                txtAddress.setY(txtAddress.getY() - spaceY * 2);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (scrollView.getHeight() + spaceY * 2));
                layoutParams.topMargin = (int) (scrollView.getY() - spaceY * 2);
                layoutParams.leftMargin = (int) scrollView.getX();
                scrollView.setLayoutParams(layoutParams);
            } else {
                layMainInfo.setX(0);
            }
            // The map area is moved to start at the date label. Its height is recomputed from the
            // date and address label positions, which the steps above may have shifted.
            layMap.setY(txtDate.getY());
            layMap.getLayoutParams().height = (int) (layMap.getHeight() - txtDate.getY() + txtAddress.getY() - txtDate.getY());
        }
    }

    /**
     * Binds every view field. It must run before initListeners and before any update method, since
     * they all dereference these fields.
     */
    private void connectViews() {
        btnMetricImperial = findViewById(R.id.btnMetricImperial);
        btnStart = findViewById(R.id.btnStart);
        btnEnd = findViewById(R.id.btnEnd);
        laySheet = findViewById(R.id.laySheet);
        layMap = findViewById(R.id.layMap);
        txtGridDistance = findViewById(R.id.txtGridDistance);

        gridView = findViewById(R.id.gridView);
        scrollView = findViewById(R.id.scrollView);

        btnAddPin = findViewById(R.id.btnAddPin);
        layMainInfo = findViewById(R.id.layMainInfo);
        layWeather = findViewById(R.id.layWeather);
        txtTimeElapsed = findViewById(R.id.txtTimeElapsed);
        txtDistance = findViewById(R.id.txtDistance);
        txtAvgSpeed = findViewById(R.id.txtAvgSpeed);
        txtMaxSpeed = findViewById(R.id.txtMaxSpeed);
        txtAltitude = findViewById(R.id.txtAltitude);
        txtMinAltitude = findViewById(R.id.txtMinAlt);
        txtMaxAltitude = findViewById(R.id.txtMaxAlt);
        txtSpeed = findViewById(R.id.txtSpeed);
        txtLat = findViewById(R.id.txtLat);
        txtLng = findViewById(R.id.txtLng);
        txtGPSAccuracy = findViewById(R.id.txtGPSAccuracy);
        txtAltAccuracy = findViewById(R.id.txtAltAccuracy);
        txtDate = findViewById(R.id.txtDate);
        txtGMTTime = findViewById(R.id.txtGMTTime);
        txtTemp = findViewById(R.id.txtTemp);
        txtTempType = findViewById(R.id.txtTempType);
        txtHigh = findViewById(R.id.txtHigh);
        txtLow = findViewById(R.id.txtLow);
        txtSunrise = findViewById(R.id.txtSunrise);
        txtSunset = findViewById(R.id.txtSunset);
        txtSpeedDir = findViewById(R.id.txtSpeedDir);
        txtVisibility = findViewById(R.id.txtVisibility);
        txtDensity = findViewById(R.id.txtDensity);
        txtBarometricPressure = findViewById(R.id.txtBarometricPressure);
        txtAddress = findViewById(R.id.txtAddress);
        txtNoInet = findViewById(R.id.txtNoInet);
    }

    /**
     * Writes the ground width of one grid cell into txtGridDistance, measured along the centre
     * latitude of the visible region. It runs whenever the camera settles and when units change.
     */
    private void calcDistance() {
        try {
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

            double westLongitude = visibleRegion.latLngBounds.southwest.longitude;
            double northLatitude = visibleRegion.latLngBounds.northeast.latitude;
            double eastLongitude = visibleRegion.latLngBounds.northeast.longitude;
            double southLatitude = visibleRegion.latLngBounds.southwest.latitude;
            Location left = new Location("left");
            left.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            left.setLongitude(westLongitude);

            Location right = new Location("right");
            right.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            right.setLongitude(eastLongitude);

            // visible map width split into five grid cells
            float distanceMeters = left.distanceTo(right) / 5;

            // Imperial shows miles when at least one whole mile, otherwise whole feet. Metric
            // shows whole meters up to 1000 and kilometres above that, so a cell of 1200 m would
            // read about "1.2 km". Any exception, such as a missing map, is logged and the old
            // text stays.
            if (!AppManager.getInstance().isMetric) {
                double miles = UnitConverter.meterToMiles(distanceMeters);
                if ((int) miles > 0) {
                    txtGridDistance.setText(String.format("%s miles", stringDistance(miles)));
                } else {
                    double feet = UnitConverter.meterToFeet(distanceMeters);
                    txtGridDistance.setText(String.format("%d feet", (int) feet));
                }
            } else {
                if (distanceMeters <= 1000) {
                    txtGridDistance.setText(String.format("%d m", (int) distanceMeters));
                } else {
                    double kilometers = UnitConverter.meterToKm(distanceMeters);
                    txtGridDistance.setText(String.format("%s km", stringDistance(kilometers)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cycles the map style Normal → Hybrid → Satellite → Terrain → Normal. Any other map type, or
     * a missing map, leaves it unchanged.
     */
    private void changeMapType() {
        if (mMap == null) return;
        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateTimes() {
        DateTime now = new DateTime();
        txtGMTTime.setText("GMT TIME " + now.toString(gmtFormat));
        txtDate.setText(now.toString(dateFormat));
    }

    /**
     * Falls back to the map's my-location point when no fix has arrived yet. If both are missing,
     * the exception is logged and the camera stays where it is.
     */
    @SuppressLint("MissingPermission")
    private void centerMap() {
        try {
            if (currentLocation == null) {
                currentLocation = mMap.getMyLocation();
            }
            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            // Uses zoom 16 here, while auto-follow in onLocationChanged uses 18.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new Handler on each call. stopTimer removes the runnable only from the latest
     * handler, so starts and stops must stay paired, as onResume and onPause do.
     */
    private void startTimer() {
        handlerDateTime = new Handler();
        handlerDateTime.post(timerRunnable);
    }

    private void stopTimer() {
        handlerDateTime.removeCallbacks(timerRunnable);
    }

    /**
     * Registers the barometer, a one-time layout hook and every button handler. onCreate calls it
     * right after connectViews.
     */
    private void initListeners() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (mSensorManager != null) {
            Sensor barometer = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (barometer != null) {
                hadPressureSensor = true;
                // Readings arrive in onSensorChanged, and onDestroy unregisters this listener.
                mSensorManager.registerListener(this, barometer, SensorManager.SENSOR_DELAY_UI);
            }
        }

        // The listener removes itself before calling configViews, so the resize runs only once.
        // configViews changes the layout itself and would otherwise trigger the listener again.
        layMainInfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layMainInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layMainInfo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                configViews();
            }
        });

        // The pin action sheet hides when tapped: it fades to transparent and then turns
        // invisible, so it no longer takes touches.
        laySheet.setOnClickListener(v -> {
            PinkiePie.DianePie();
            ObjectAnimator anim = ObjectAnimator.ofFloat(laySheet, "alpha", 0);
            anim.start();
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    laySheet.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        });

        findViewById(R.id.btnCamera).setOnClickListener(v -> {
            btnCamera_Click();
            PinkiePie.DianePie();
        });

        findViewById(R.id.btnSettings).setOnClickListener(v -> {
            Intent intent = new Intent(this, LerSettingsActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.btnLibrary).setOnClickListener(v -> {
            Intent intent = new Intent(this, LerLibraryActivity.class);
            startActivity(intent);
        });

        // Starting works only from the stopped state. It arms the start marker, centres the map,
        // shows the add-pin button, and starts the blinking runnable and AppManager's elapsed
        // clock.
        btnStart.setOnClickListener(v -> {
            if (trackStatus == TrackStatus.TrackStop) {
                needToSetStartPoint = true;
                centerMap();
                btnEnd.setSelected(true);
                btnAddPin.setVisibility(View.VISIBLE);
                trackStatus = TrackStatus.TrackPlay;
                handler.post(dotRunnable);
                AppManager.getInstance().startDate();
            }
        });

        // Ending clears prevLatLng so the next track starts a fresh route. saveTrip must run
        // before refreshInfo, because refreshInfo zeroes the distance, route, pins and elapsed
        // time that saveTrip reads.
        btnEnd.setOnClickListener(v -> {
            PinkiePie.DianePie();
            if (trackStatus == TrackStatus.TrackPlay) {
                btnAddPin.setVisibility(View.INVISIBLE);
                btnEnd.setSelected(false);
                prevLatLng = null;
                trackStatus = TrackStatus.TrackStop;
                btnStart.setImageResource(R.drawable.ler_btn_start);
                handler.removeCallbacks(dotRunnable);
                saveTrip();
                refreshInfo();
            }
        });

        // Flips the shared unit flag, then redraws all unit-dependent text through reloadData.
        btnMetricImperial.setOnClickListener(v -> {
            PinkiePie.DianePie();
            AppManager.getInstance().isMetric = !AppManager.getInstance().isMetric;
            reloadData();
        });

        // Requests weather for the last fix, blanks the live readings and holds back fixes for
        // 1300 ms. It then rebuilds the settings request, restarts updates and re-checks settings,
        // and taps during that window are ignored.
        findViewById(R.id.btnRefreshGPS).setOnClickListener(v -> {
            PinkiePie.DianePie();
            if (setDataDeny) return;
            YahooWeatherHelper.getInstance().updateWeather(currentLocation);
            setDataDeny = true;
            txtLat.setText("");
            txtLng.setText("");
            txtGPSAccuracy.setText("");
            txtAltAccuracy.setText("");
            txtAltitude.setText("");
            txtSpeed.setText("");
            txtDensity.setText("");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setDataDeny = false;
                    buildLocationSettingsRequest();
                    startLocationUpdates();
                    checkLocationSettings();
                }
            }, 1300);
        });

        // Shares a maps place address built from the current coordinates as plain text through a
        // chooser. With no fix and no my-location point, the exception is only logged.
        findViewById(R.id.btnShare).setOnClickListener(v -> {
            try {
                if (mMap != null) {
                    try {
                        if (currentLocation == null) {
                            currentLocation = mMap.getMyLocation();
                        }
                        String uri = String.format(Locale.US, "http://www.google.com/maps/place/%f,%f", currentLocation.getLatitude(), currentLocation.getLongitude());

                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, uri);
                        startActivity(Intent.createChooser(shareIntent, "Share Location"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.gridButton).setOnClickListener(v -> {
            PinkiePie.DianePie();
            gridView.toggleShowOnlyTarget();
        });

        findViewById(R.id.btnZoomIn).setOnClickListener(v -> {
            PinkiePie.DianePie();
            try {
                if (mMap != null) mMap.animateCamera(CameraUpdateFactory.zoomIn());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.btnZoomOut).setOnClickListener(v -> {
            PinkiePie.DianePie();
            try {
                if (mMap != null) mMap.animateCamera(CameraUpdateFactory.zoomOut());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.btnSearch).setOnClickListener(v -> clickSearch());

        findViewById(R.id.mapModeButton).setOnClickListener(v -> {
            PinkiePie.DianePie();
            changeMapType();
        });

        findViewById(R.id.myLocationButton).setOnClickListener(v -> {
            PinkiePie.DianePie();
            centerMap();
        });

        // The button's selected state mirrors isAutoZoom.
        findViewById(R.id.btnTracking).setOnClickListener(view -> {
            PinkiePie.DianePie();
            isAutoZoom = !isAutoZoom;
            view.setSelected(isAutoZoom);
        });


        // Add uses the current fix. Rename and remove act on currentMarker, which is set by
        // tapping a pin's info window.
        btnAddPin.setOnClickListener(v -> dropPin());

        findViewById(R.id.btnRename).setOnClickListener(v -> showNameDialog());

        findViewById(R.id.btnRemovePin).setOnClickListener(v -> removePin());
    }

    /**
     * Clears all recorded track state and the map after a track is saved, then puts the search pin
     * back.
     */
    private void refreshInfo() {
        distanceInMeters = 0;
        maxSpeed = 0;
        txtTimeElapsed.setText("00:00:00");
        routePoints.clear();
        arrPins.clear();
        AppManager.getInstance().releaseDate();
        AppManager.getInstance().resetPausedTime();

        minAltitude = 1e6;
        maxAltitude = -1e6;

        // mMap.clear removes every marker, so searchMarker is nulled before dropSearchPin
        // recreates it. If the map is not ready yet, the same steps run once it is, and the custom
        // adapter and click listener are attached then.
        if (mMap != null) {
            mMap.clear();
            searchMarker = null;
            dropSearchPin(false);
        } else {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    mMap.clear();
                    mMap.setInfoWindowAdapter(adapter);
                    setOnInfoWindowClickListener();
                    searchMarker = null;
                    dropSearchPin(false);
                }
            });
        }
    }

    /**
     * Stays true for two seconds after the first back press.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * With fragments on the back stack, a press pops them. Otherwise the first press only shows a
     * toast, and a second press within 2000 ms leaves.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        }
    }

    /**
     * Re-renders everything that depends on units or settings: weather, the unit button, speed,
     * the reading labels, the grid distance, and the search info window, which is rebuilt in the
     * current units. It runs on every resume and on each unit change.
     */
    private void reloadData() {
        YahooWeatherHelper.getInstance().updateWeather(null);
        btnMetricImperial.setSelected(AppManager.getInstance().isMetric);
        updateSpeed();
        updateLabels();
        calcDistance();
        if (searchMarker != null) {
            searchMarker.showInfoWindow();
        }
    }

    /**
     * The client is connected in onStart and disconnected in onStop or onDestroy. onConnected
     * starts the location updates.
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
     * A high-accuracy request with no minimum displacement, so fixes are delivered however little
     * the device moved.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setSmallestDisplacement(0);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Wraps mLocationRequest, so it must run after createLocationRequest. The refresh button
     * rebuilds it before checking settings again.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * The answer arrives asynchronously in onResult below.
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
     * Success starts updates. A fixable problem shows the system dialog, whose answer returns to
     * onActivityResult with REQUEST_CHECK_SETTINGS, and an unfixable one is only logged.
     */
    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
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
                    status.startResolutionForResult(LerMainActivity.this, REQUEST_CHECK_SETTINGS);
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
     * Handles two replies: a chosen place drops the search pin and moves the camera, and an
     * accepted settings dialog starts location updates. A cancelled search or settings dialog
     * changes nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    searchPlace = Autocomplete.getPlaceFromIntent(data);
                    dropSearchPin(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.i(TAG, "User agreed to make required location settings changes.");
                    startLocationUpdates();
                    break;
                case Activity.RESULT_CANCELED:
                    Log.i(TAG, "User chose not to make required location settings changes.");
                    break;
            }
        }
    }

    /**
     * This is the central update path, and it drops null fixes and fixes that arrive during the
     * refresh window.
     */
    @Override
    public void onLocationChanged(final Location location) {
        if (location != null && !setDataDeny) {
            currentLocation = location;

            if (!isMapCentered) {
                isMapCentered = true;
                centerMap();
            }

            // Starts a reverse-geocode lookup unless one is already running.
            getAddress();

            // Refreshes the shared magnetic field model from this fix's position and altitude and
            // the current time.
            AppManager.getInstance().geomagneticField = new GeomagneticField(
                    (float) location.getLatitude(),
                    (float) location.getLongitude(),
                    (float) location.getAltitude(),
                    System.currentTimeMillis());
            if (isAutoZoom) {
                try {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // While recording, the first fix of a track begins the route and draws the start
            // marker. Each later fix that changed position adds a blue segment from the previous
            // point and the straight-line distance. Fixes with the same coordinates as the
            // previous point are skipped, so the route never holds the same point twice in a row.
            if (trackStatus == TrackStatus.TrackPlay) {
                LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                if (prevLatLng != null) {
                    if ((prevLatLng.latitude != currentLatLng.latitude) || (prevLatLng.longitude != currentLatLng.longitude)) {
                        float[] results = new float[1];
                        Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                prevLatLng.latitude, prevLatLng.longitude,
                                results);

                        // For example, a fix 12.5 m from the previous point raises
                        // distanceInMeters by 12.5, and the average speed label uses this running
                        // total.
                        distanceInMeters += results[0];
                        if (mMap != null) {
                            mMap.addPolyline(new PolylineOptions()
                                    .add(
                                            prevLatLng,
                                            currentLatLng
                                    )
                                    .width(6)
                                    .color(Color.BLUE)
                                    .visible(true)
                            );
                        }

                        prevLatLng = currentLatLng;
                        routePoints.add(currentLatLng);
                    }
                } else {
                    routePoints.add(currentLatLng);
                    prevLatLng = currentLatLng;
                    if (mMap != null) {
                        if (needToSetStartPoint) {
                            needToSetStartPoint = false;
                            mMap.addMarker(new MarkerOptions()
                                    .title("Starting Point")
                                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ler_ic_pin_start_point)))
                                    .position(new LatLng(location.getLatitude(), location.getLongitude())));
                        }
                    }
                }
            }

            // Weather is requested with every accepted fix.
            YahooWeatherHelper.getInstance().updateWeather(location);

            updateSpeed();
            updateLabels();

            // The maximum is raised after the labels are drawn, so txtMaxSpeed shows a new maximum
            // from the next fix onward.
            if (trackStatus == TrackStatus.TrackPlay && maxSpeed < location.getSpeed()) {
                maxSpeed = location.getSpeed();
            }
        }
    }

    /**
     * Shows the last fix's speed, or 0 before any fix, converted from meters per second to km/h or
     * mph. The unit follows the number with no space, and the unit is drawn at 61% size.
     */
    private void updateSpeed() {
        double speed = 0;
        if (currentLocation != null) {
            speed = currentLocation.getSpeed();
        }
        if (AppManager.getInstance().isMetric) {
            speed = UnitConverter.mpsToKmh(speed);
        } else {
            speed = UnitConverter.mpsToMph(speed);
        }
        String value;
        if (AppManager.getInstance().isMetric) {
            value = "km/h";
        } else {
            value = "mph";
        }
        String text = String.format(Locale.US, "%.1f%s", speed, value);

        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new RelativeSizeSpan(0.61f), spannableString.length() - value.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtSpeed.setText(spannableString);
    }

    /**
     * Renders average and maximum speed, distance, altitude and its range, accuracies, coordinates
     * and an altitude band, and does nothing before the first fix. It also widens the altitude
     * range, so every accepted fix should pass through it once.
     */
    @SuppressLint("SetTextI18n")
    private void updateLabels() {
        if (currentLocation == null) return;
        // average speed over the elapsed track time
        if (trackStatus != TrackStatus.TrackStop) {
            // Hours of recording come from AppManager, and the average stays 0 while they are zero
            // instead of dividing by zero. Example: a converted distance of 5 km after 0.5 h shows
            // "10.0".
            float hours = AppManager.getInstance().elapsedTimeHours();
            if (AppManager.getInstance().isMetric) {
                double km = UnitConverter.meterToKm(distanceInMeters);
                double kph = 0;
                if (hours != 0) kph = km / hours;
                txtAvgSpeed.setText(String.format(Locale.US, "%.1f", kph));
            } else {
                double miles = UnitConverter.meterToMiles(distanceInMeters);
                double mph = 0;
                if (hours != 0) mph = miles / hours;
                txtAvgSpeed.setText(String.format(Locale.US, "%.1f", mph));
            }
        } else {
            txtAvgSpeed.setText("0.0");
        }

        double gpsAccuracy = currentLocation.getAccuracy();
        double altitude = currentLocation.getAltitude();
        // Using <= and >= means the first fix replaces both sentinels, 1e6 and -1e6.
        if (altitude <= minAltitude) {
            minAltitude = altitude;
        }
        if (altitude >= maxAltitude) {
            maxAltitude = altitude;
        }

        // Each value gets its unit suffix shrunk, and each span's length matches its suffix: one
        // character for "M", two for "km" and "FT", three for "mil".
        if (AppManager.getInstance().isMetric) {
            double km = UnitConverter.meterToKm(distanceInMeters);
            String value = String.format(Locale.US, "%.1f km", km);
            SpannableString string = new SpannableString(value);
            string.setSpan(new RelativeSizeSpan(0.71f), string.length() - 2, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtDistance.setText(string);

            double kph = UnitConverter.mpsToKmh(maxSpeed);
            txtMaxSpeed.setText(String.format(Locale.US, "%.1f", kph));

            value = String.format(Locale.US, "%.1f M", altitude);
            string = new SpannableString(value);
            string.setSpan(new RelativeSizeSpan(0.61f), string.length() - 1, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAltitude.setText(string);

            value = String.format(Locale.US, "%.0fM", minAltitude);
            string = new SpannableString(value);
            string.setSpan(new RelativeSizeSpan(0.71f), string.length() - 1, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMinAltitude.setText(string);

            value = String.format(Locale.US, "%.0fM", maxAltitude);
            string = new SpannableString(value);
            string.setSpan(new RelativeSizeSpan(0.71f), string.length() - 1, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMaxAltitude.setText(string);

            // The accuracy unit is drawn smaller and in grey.
            value = String.format(Locale.US, "%.0f M", gpsAccuracy);
            string = new SpannableString(value);
            string.setSpan(new RelativeSizeSpan(0.72f), string.length() - 1, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            string.setSpan(new ForegroundColorSpan(Color.parseColor("#bcbcbc")), string.length() - 1, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtGPSAccuracy.setText(string);

            int accuracy = (int) (gpsAccuracy / 2) + random.nextInt(5) + 1 - 3;
            value = String.format(Locale.US, "%d M", accuracy);
            string = new SpannableString(value);
            string.setSpan(new RelativeSizeSpan(0.72f), string.length() - 1, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            string.setSpan(new ForegroundColorSpan(Color.parseColor("#bcbcbc")), string.length() - 1, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAltAccuracy.setText(string);
        } else {
            double miles = UnitConverter.meterToMiles(distanceInMeters);
            String value = String.format(Locale.US, "%.1f mil", miles);
            SpannableString string = new SpannableString(value);
            string.setSpan(new RelativeSizeSpan(0.71f), string.length() - 3, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtDistance.setText(string);

            double mph = UnitConverter.mpsToMph(maxSpeed);
            txtMaxSpeed.setText(String.format(Locale.US, "%.1f", mph));

            value = String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(altitude));
            string = new SpannableString(value);
            string.setSpan(new RelativeSizeSpan(0.61f), string.length() - 2, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAltitude.setText(string);

            value = String.format(Locale.US, "%.0fFT", UnitConverter.meterToFeet(minAltitude));
            string = new SpannableString(value);
            string.setSpan(new RelativeSizeSpan(0.71f), string.length() - 2, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMinAltitude.setText(string);

            value = String.format(Locale.US, "%.0fFT", UnitConverter.meterToFeet(maxAltitude));
            string = new SpannableString(value);
            string.setSpan(new RelativeSizeSpan(0.71f), string.length() - 2, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMaxAltitude.setText(string);

            int accuracy = random.nextInt(5) + 1 - 3;
            value = String.format(Locale.US, "%.0f FT", UnitConverter.meterToFeet(gpsAccuracy));
            string = new SpannableString(value);
            string.setSpan(new RelativeSizeSpan(0.72f), string.length() - 2, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            string.setSpan(new ForegroundColorSpan(Color.parseColor("#bcbcbc")), string.length() - 2, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtGPSAccuracy.setText(string);

            accuracy = (int) UnitConverter.meterToFeet((int) (gpsAccuracy / 2) + accuracy);
            value = String.format(Locale.US, "%d FT", accuracy);
            string = new SpannableString(value);
            string.setSpan(new RelativeSizeSpan(0.72f), string.length() - 2, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            string.setSpan(new ForegroundColorSpan(Color.parseColor("#bcbcbc")), string.length() - 2, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAltAccuracy.setText(string);
        }

        // Coordinate style comes from settings: 0 is degrees-minutes-seconds, 1 is degrees and
        // decimal minutes, and any other value is decimal degrees with six decimals.
        if (AppManager.getInstance().cordType == 0) {
            txtLat.setText(UnitConverter.convertLatitudeToDMS(currentLocation.getLatitude()));
            txtLng.setText(UnitConverter.convertLongitudeToDMS(currentLocation.getLongitude()));
        } else if (AppManager.getInstance().cordType == 1) {
            txtLat.setText(UnitConverter.convertCoordinateToDMM(currentLocation.getLatitude()));
            txtLng.setText(UnitConverter.convertCoordinateToDMM(currentLocation.getLongitude()));
        } else {
            txtLat.setText(String.format(Locale.US, "%f°", currentLocation.getLatitude()));
            txtLng.setText(String.format(Locale.US, "%f°", currentLocation.getLongitude()));
        }

        String density;
        // Bands use altitude in meters whatever the unit setting: 5500 and above is VERY LOW, 3300
        // up to 5500 is LOW, and anything lower is IN NORM.
        if (altitude >= 5500) {
            density = "VERY LOW";
        } else if (altitude >= 3300) {
            density = "LOW";
        } else {
            density = "IN NORM";
        }
        txtDensity.setText(density);

        if (minAltitude == 0) {
            minAltitude = 1e+8;
        }
    }

    /**
     * Android reports pressure in hectopascals, which equal millibars. The value is shown with
     * three decimals and the unit drawn at 76.4% size.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            float millibars_of_pressure = event.values[0];
            String value;
            String unit;
            if (AppManager.getInstance().isMetric) {
                value = String.format(Locale.US, "%.3f", millibars_of_pressure);
                unit = " mbar";
            } else {
                Double pressure = Double.valueOf(millibars_of_pressure);
                value = String.format(Locale.US, "%.3f", UnitConverter.millibarsToInchesOfMercury(pressure));
                unit = " in";
            }
            SpannableString spannableString = new SpannableString(value + unit);
            spannableString.setSpan(new RelativeSizeSpan(0.764f), value.length(), value.length() + unit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtBarometricPressure.setText(spannableString);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Re-checks location permission on every resume. If either permission is missing, it opens
     * PermissionsActivity with this class as the TOOL extra and finishes before any readings are
     * reloaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setDataDeny = false;
        compass.start();
        startTimer();
        if ((ContextCompat.checkSelfPermission(this,
                ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(this,
                        ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)) {
            Intent intent = new Intent(this, PermissionsActivity.class).putExtra(PermissionsActivity.TOOL, LerMainActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        reloadData();
        // Updates restart here only when the client is already connected; otherwise onConnected
        // starts them.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    /**
     * Setup order matters: views are bound before listeners, the map loads asynchronously into
     * onMapReady, and the client and location request are built before onStart connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ler_activity_main);
        AppManager.getInstance().initScreenWidthAndHeight(this);
        geocoder = new Geocoder(this, Locale.getDefault());

        connectViews();
        initListeners();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        layMainInfo = findViewById(R.id.layMainInfo);

        // The strip compass shows a 270° range starting at 0 degrees. Compass is started in
        // onResume and stopped in onPause.
        CompassView horizontalCompass = findViewById(R.id.compassView);
        horizontalCompass.setDegrees(0);
        horizontalCompass.setRangeDegrees(270);
        compass = new Compass(this);
        compass.setHorizontalCompass(horizontalCompass);
        compass.setAzimuthTextView(findViewById(R.id.txtHeading));

        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();
        YahooWeatherHelper.getInstance().addWeatherListener(listener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects only when not already connected, since a recording can keep the client
        // connected through onStop.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Location updates keep running while a track is recorded, so the route goes on growing while
     * the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        compass.stop();
        stopTimer();
        if ((mGoogleApiClient != null)
                && mGoogleApiClient.isConnected()
                && trackStatus == TrackStatus.TrackStop) {
            stopLocationUpdates();
        }
    }

    /**
     * The client stays connected during recording for the same reason. Here it is only
     * disconnected when stopped; onDestroy disconnects it in any case.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (trackStatus == TrackStatus.TrackStop) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Stops the blinking runnable, location updates, the client, the weather listener and the
     * barometer. stopLocationUpdates returns early when onStop has already disconnected the
     * client.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(dotRunnable);
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
        YahooWeatherHelper.getInstance().removeWeatherListener(listener);
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * Sets up the map: each idle camera recomputes the grid distance, rotation and the built-in
     * location button are off, and pins use the custom info windows. The my-location layer is
     * turned on only when at least one location permission is granted.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnCameraIdleListener(this);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setInfoWindowAdapter(adapter);
        setOnInfoWindowClickListener();
        if ((ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        googleMap.setMyLocationEnabled(true);
    }

    @Override
    public void onCameraMove() {
        Log.d(TAG, "The camera is moving");
    }

    /**
     * Each time the camera settles, the grid cell size is recomputed for the new zoom and
     * position.
     */
    @Override
    public void onCameraIdle() {
        calcDistance();
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.d(TAG, "Camera movement canceled.");
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            Log.d(TAG, "The user gestured on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            Log.d(TAG, "The user tapped something on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            Log.d(TAG, "The app moved the camera.");
        }
    }

    /**
     * Starts updates. Before any fix has arrived, it seeds currentLocation with the last known
     * location, runs the settings check and feeds that location through onLocationChanged, which
     * ignores it if it is null.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");
        startLocationUpdates();
        if (currentLocation == null) {
            if ((ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                checkLocationSettings();
                this.onLocationChanged(currentLocation);
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
    }

    /**
     * Does nothing without a location permission or when updates are already confirmed active.
     */
    protected void startLocationUpdates() {
        if ((ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        if (mRequestingLocationUpdates) return;
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient,
                    mLocationRequest,
                    this
            ).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    // Set whatever status comes back, once the request's result arrives.
                    mRequestingLocationUpdates = true;
                    Log.d(TAG, "startLocationUpdates onResult");
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "exeption =  " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Skipped when the client is not connected. The flag is cleared only once removal is
     * acknowledged.
     */
    @SuppressWarnings("deprecation")
    protected void stopLocationUpdates() {
        if (!mGoogleApiClient.isConnected()) return;
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient,
                    this
            ).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    mRequestingLocationUpdates = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when an active network is connected or connecting. The address task returns no address
     * otherwise.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Opens CameraActivity once camera permission is held, otherwise asks for it with code 100.
     * onRequestPermissionsResult calls this again after a grant.
     */
    public void btnCamera_Click() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermissions();
        } else {
            Intent i = new Intent(this, CameraActivity.class);
            startActivity(i);
        }
    }

    private void requestCameraPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
    }

    /**
     * Formats epoch-millisecond times as "h:mm a" in the default locale and time zone. Index 0 is
     * sunrise and index 1 is sunset.
     */
    public String[] getSunriseSunSetTime12Hour(Long lnSunrise, Long lnSunset) {
        String[] arrResults = new String[2];

        Date dSunrise = new Date(lnSunrise);
        Date dSunset = new Date(lnSunset);

        DateFormat fDate = new SimpleDateFormat("h:mm a");

        arrResults[0] = fDate.format(dSunrise);
        arrResults[1] = fDate.format(dSunset);

        return arrResults;
    }

    /**
     * Same as the 12-hour version, but with the "HH:mm" pattern and the US locale, for metric
     * display.
     */
    public String[] getSunriseSunSetTime24Hour(Long lnSunrise, Long lnSunset) {
        String[] arrResults = new String[2];

        Date dSunrise = new Date(lnSunrise);
        Date dSunset = new Date(lnSunset);

        DateFormat fDate = new SimpleDateFormat("HH:mm", Locale.US);

        arrResults[0] = fDate.format(dSunrise);
        arrResults[1] = fDate.format(dSunset);

        return arrResults;

    }

    /**
     * Only code 100 is handled. If every permission is granted the camera opens, any denial shows
     * the explanation dialog that can ask again, and an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (grantResults.length > 0) {
            if (requestCode == 100) {
                boolean bAllGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        bAllGranted = false;
                        break;
                    }
                }
                if (bAllGranted) {
                    btnCamera_Click();
                } else {
                    showGotItDialog();
                }
            }
        }
    }

    /**
     * Records a pin at the current fix with an empty name, redraws the map and then asks for a
     * name. It does nothing before the first fix.
     */
    private void dropPin() {
        if (currentLocation == null) return;

        LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lat", currentLatLng.latitude);
            jsonObject.put("lng", currentLatLng.longitude);
            jsonObject.put("altitude", currentLocation.getAltitude());
            jsonObject.put("name", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        arrPins.add(jsonObject);
        // reloadPins(false) must run before showNameDialog, because it makes the new pin the last
        // marker and so currentMarker, whose title the dialog reads as the index.
        reloadPins(false);
        showNameDialog();
    }

    /**
     * Rebuilds every overlay from state: it clears the map, re-adds the search pin, the start
     * marker and one polyline for the whole route, then one marker per pin titled with its list
     * index. If the map is not ready, it waits for it and runs again.
     */
    private void reloadPins(boolean isCleared) {
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(map -> {
                mMap = map;
                reloadPins(isCleared);
            });
            return;
        }

        mMap.clear();
        searchMarker = null;
        dropSearchPin(false);
        // Example: three route points give a start marker at the first point and one polyline
        // through all three.
        if (routePoints.size() > 0) {
            mMap.addMarker(new MarkerOptions()
                    .title("Starting Point")
                    .position(routePoints.get(0))
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ler_ic_pin_start_point))));
            mMap.addPolyline(new PolylineOptions()
                    .addAll(routePoints)
                    .width(6)
                    .color(Color.BLUE)
                    .visible(true)
            );
        }

        // With no pins, currentMarker keeps its previous value.
        if (arrPins.isEmpty()) return;

        LatLng latLng = null;
        for (int i = 0; i < arrPins.size(); i++) {
            JSONObject jsonObject = arrPins.get(i);
            latLng = new LatLng(JsonParser.getDouble(jsonObject, "lat"),
                    JsonParser.getDouble(jsonObject, "lng"));
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ler_ic_pin));
            markerOptions.position(latLng);
            markerOptions.title(String.valueOf(i));
            currentMarker = mMap.addMarker(markerOptions);
        }

        // After a removal the camera and info windows are left alone. Otherwise the last pin's
        // window opens and the camera moves to that pin at the current zoom.
        if (!isCleared) {
            currentMarker.showInfoWindow();

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, mMap.getCameraPosition().zoom));
        }
    }

    /**
     * loadAddress gates lookups to one at a time: it closes here and reopens in onPostExecute, so
     * fixes that arrive during a lookup start none.
     */
    private void getAddress() {
        if (loadAddress) {
            loadAddress = false;
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentLocation.getLatitude(), currentLocation.getLongitude());
        }
    }

    /**
     * Formats with no grouping and at most two decimals, rounded up, in the default locale. For
     * example 1.231 becomes "1.24" and 12345.5 stays "12345.5".
     */
    private String stringDistance(double distance) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.UP);
        numberFormat.setGroupingUsed(false);
        return numberFormat.format(distance);
    }

    /**
     * Deletes the pin whose info window was last tapped, hides the action sheet and redraws, so
     * the remaining pins are renumbered by their new list positions. The bounds check skips a
     * title beyond the current list.
     */
    public void removePin() {
        if (currentMarker == null) return;
        laySheet.performClick();
        int index = Integer.parseInt(currentMarker.getTitle());
        if (index < arrPins.size()) {
            arrPins.remove(index);
        }
        reloadPins(true);
    }

    /**
     * Opens a non-cancelable name dialog for currentMarker's pin, prefilled with its current name.
     * OK stores the text in the pin JSON and reopens the marker's window so the new name shows,
     * while Cancel changes nothing.
     */
    @SuppressLint("SetTextI18n")
    private void showNameDialog() {
        if (currentMarker == null) return;
        laySheet.performClick();
        final int index = Integer.parseInt(currentMarker.getTitle());
        JSONObject jsonObject = arrPins.get(index);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        edittext.setText(JsonParser.getString(jsonObject, "name"));
        builder.setMessage("Enter Name");
        builder.setView(edittext);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject jsonObject = arrPins.get(index);
                try {
                    jsonObject.put("name", edittext.getText().toString());
                    currentMarker.showInfoWindow();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.setCancelable(false);
        builder.show();

        // After 300 ms a synthetic tap at the field's top-left corner focuses it, and then the
        // cursor is moved to the end of the text.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                MotionEvent motionEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
                edittext.dispatchTouchEvent(motionEvent);
                motionEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
                edittext.dispatchTouchEvent(motionEvent);
                edittext.setSelection(edittext.getText().length());
            }
        }, 300);
    }

    private String get24Format(String value) {
        if (value == null) return "";
        @SuppressLint("SimpleDateFormat") SimpleDateFormat twelveHour = new SimpleDateFormat("hh:mm a", Locale.US);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat twentyFourHour = new SimpleDateFormat("HH:mm", Locale.US);
        try {
            return twentyFourHour.format(twelveHour.parse(value));
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * Gate for getAddress, which is true whenever no lookup is running.
     */
    private boolean loadAddress = true;

    /**
     * Reverse-geocodes one point off the main thread; the parameters are latitude then longitude.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... doubles) {
            // Returns an empty string when offline, when the geocoder finds nothing or on any
            // error.
            if (!isOnline()) {
                return "";
            }
            try {
                List<Address> addresses = geocoder.getFromLocation(doubles[0], doubles[1], 1);
                if (addresses == null || addresses.size() == 0) return "";
                Address address = addresses.get(0);
                String addressLine = address.getAddressLine(0);
                String administrativeArea = address.getAdminArea();
                String locality = address.getLocality();
                String location_country = address.getCountryName();
                String postalCode = address.getPostalCode();

                String result;
                // Uses the first address line unless it is empty or exactly "Unnamed Road".
                // Otherwise it joins the non-empty admin area, locality, country and postal code
                // with ", " and drops the trailing separator, so "A, B, " becomes "A, B".
                if (addressLine != null && addressLine.length() > 0
                        && !addressLine.contentEquals("Unnamed Road")) {
                    result = "" + addressLine;
                } else {

                    result = "";
                    if (administrativeArea != null && administrativeArea.length() > 0) {
                        result += administrativeArea;
                        result += ", ";
                    }

                    if (locality != null && locality.length() > 0) {
                        result += locality;
                        result += ", ";
                    }

                    if (location_country != null && location_country.length() > 0) {
                        result += location_country;
                        result += ", ";
                    }

                    if (postalCode != null && postalCode.length() > 0) {
                        result += postalCode;
                        result += ", ";
                    }
                    if (result.length() > 0) {
                        result = result.substring(0, result.length() - 2);
                    }
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        /**
         * Reopens the gate. A non-empty result replaces and shows the address, while an empty one
         * keeps any address already shown and hides the label only if it has never had text.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loadAddress = true;
            if (txtAddress != null) {
                if (result.length() > 0) {
                    txtAddress.setText(result);
                    txtAddress.setVisibility(View.VISIBLE);
                } else if (txtAddress.getText().length() == 0) {
                    txtAddress.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds a Track from the current recording and saves it, so it must run before refreshInfo
     * clears these values. Distance is stored in meters and maximum speed in meters per second.
     */
    private void saveTrip() {
        Track track = new Track();
        track.name = AppManager.getInstance().currentDate();
        track.timeElapsed = txtTimeElapsed.getText().toString();
        track.elapsedTimeInMilliSeconds = AppManager.getInstance().elapsedTimeInMilliSeconds();
        track.distanceInMeters = distanceInMeters;
        track.maxSpeed = maxSpeed;
        // A minimum above 1e5 means no fix was seen and is stored as 0. Any negative maximum,
        // including the -1e6 sentinel, is also stored as 0.
        track.minAltitude = (minAltitude > 1e5) ? 0 : minAltitude;
        track.maxAltitude = (maxAltitude < 0) ? 0 : maxAltitude;
        track.arrPoints = JsonUtils.toJsonArray(routePoints).toString();
        track.arrPins = new JSONArray(arrPins).toString();
        track.save();

        AppManager.getInstance().showAToast("Your track has been saved successfully!");
    }

    /**
     * Chooses the info window by marker title: "SearchPin" shows the searched place, "Starting
     * Point" gets the map's default window, and any other title is parsed as an index into
     * arrPins. Returning null leaves the map's default window.
     */
    private GoogleMap.InfoWindowAdapter adapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            if (marker.getTitle().contentEquals("SearchPin")) {
                View view = getLayoutInflater().inflate(R.layout.ler_pin_search, layMainInfo, false);
                ((TextView) view.findViewById(R.id.txtName)).setText(searchPlace.getName());
                ((TextView) view.findViewById(R.id.txtAddress)).setText(searchPlace.getAddress());
                // While the elevation is unknown (-1), the altitude line is left empty.
                if (searchAltitude == -1) {
                    ((TextView) view.findViewById(R.id.txtAltitude)).setText("");
                } else {
                    if (AppManager.getInstance().isMetric) {
                        ((TextView) view.findViewById(R.id.txtAltitude)).setText(String.format(Locale.US, "%.1f m", searchAltitude));
                    } else {
                        ((TextView) view.findViewById(R.id.txtAltitude)).setText(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(searchAltitude)));
                    }
                }
                String lat, lng;
                if (AppManager.getInstance().cordType == 0) {
                    lat = UnitConverter.convertLatitudeToDMS(searchPlace.getLatLng().latitude);
                    lng = UnitConverter.convertLongitudeToDMS(searchPlace.getLatLng().longitude);
                } else if (AppManager.getInstance().cordType == 1) {
                    lat = UnitConverter.convertCoordinateToDMM(searchPlace.getLatLng().latitude);
                    lng = UnitConverter.convertCoordinateToDMM(searchPlace.getLatLng().longitude);
                } else {
                    lat = String.format(Locale.US, "%f°", searchPlace.getLatLng().latitude);
                    lng = String.format(Locale.US, "%f°", searchPlace.getLatLng().longitude);
                }
                ((TextView) view.findViewById(R.id.txtCoordinates)).setText(String.format("%s    %s", lat, lng));
                // The window is a snapshot, so the elevation is requested in the background and,
                // once stored, the marker's window is reopened. That rebuild finds searchAltitude
                // set and requests nothing more, and the response is read as results[0].elevation.
                if (searchAltitude == -1) {
                    VolleyRequestHelper.getInstance().getElevation(searchPlace.getLatLng().latitude, searchPlace.getLatLng().longitude,
                            "", new VolleyRequestHelper.VolleyListener() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void onResponse(String response) {
                                    JSONObject jsonObject = JsonParser.getObject(JsonParser.getArray(JsonParser.createObject(response), "results"), 0);
                                    searchAltitude = JsonParser.getDouble(jsonObject, "elevation");
                                    marker.showInfoWindow();
                                }

                                @Override
                                public void onErrorResponse(VolleyError error, int errorType, String errorName) {
                                    Log.d(TAG, "error = " + error.getLocalizedMessage());
                                    ((TextView) view.findViewById(R.id.txtAltitude)).setText("");
                                }
                            });
                }
                return view;
            } else if (marker.getTitle().contentEquals("Starting Point")) {
                return null;
            } else {
                // A title that is not a number, or an index past the list, lands in the catch and
                // gets the default window.
                try {
                    int index = Integer.parseInt(marker.getTitle());
                    JSONObject jsonObject = arrPins.get(index);

                    View view = getLayoutInflater().inflate(R.layout.ler_info_window, layMainInfo, false);

                    ((TextView) view.findViewById(R.id.txtName)).setText(JsonParser.getString(jsonObject, "name"));

                    double lat = JsonParser.getDouble(jsonObject, "lat");
                    double lng = JsonParser.getDouble(jsonObject, "lng");
                    String strLat, strLng;
                    if (AppManager.getInstance().cordType == 0) {
                        strLat = UnitConverter.convertLatitudeToDMS(lat);
                        strLng = UnitConverter.convertLongitudeToDMS(lng);
                    } else if (AppManager.getInstance().cordType == 1) {
                        strLat = UnitConverter.convertCoordinateToDMM(lat);
                        strLng = UnitConverter.convertCoordinateToDMM(lng);
                    } else {
                        strLat = String.format(Locale.US, "%f°", lat);
                        strLng = String.format(Locale.US, "%f°", lng);
                    }
                    ((TextView) view.findViewById(R.id.txtCoordinates)).setText(String.format("%s    %s", strLat, strLng));

                    // A stored altitude of -1 shows no value. Pins made by dropPin hold the fix's
                    // altitude.
                    double altitude = JsonParser.getDouble(jsonObject, "altitude");
                    if (altitude == -1) {
                        ((TextView) view.findViewById(R.id.txtAltitude)).setText("");
                    } else {
                        if (AppManager.getInstance().isMetric) {
                            ((TextView) view.findViewById(R.id.txtAltitude)).setText(String.format(Locale.US, "%.1f m", altitude));
                        } else {
                            ((TextView) view.findViewById(R.id.txtAltitude)).setText(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(altitude)));
                        }
                    }

                    return view;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    /**
     * Tapping the window of a numbered pin makes it currentMarker and fades in the action sheet
     * used by rename and remove. The start and search markers are ignored.
     */
    private void setOnInfoWindowClickListener() {
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (marker.getTitle().contentEquals("Starting Point") || marker.getTitle().contentEquals("SearchPin")) return;
                try {
                    currentMarker = marker;
                    laySheet.setVisibility(View.VISIBLE);
                    ObjectAnimator anim = ObjectAnimator.ofFloat(laySheet, "alpha", 1);
                    anim.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Full-screen explanation shown after a camera denial. "Got it" asks for the permission again,
     * and close just dismisses the dialog by cancelling it.
     */
    private void showGotItDialog() {
        final Dialog gotItDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        gotItDialog.setContentView(R.layout.dialog_got_it);
        gotItDialog.findViewById(R.id.gotItBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotItDialog.dismiss();
                requestCameraPermissions();
            }
        });

        gotItDialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotItDialog.cancel();
            }
        });

        gotItDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        // Dims the screen behind the dialog with partly transparent black.
        gotItDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#AA000000")));

        gotItDialog.show();
    }

    private void showInterstitial(){
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }
}
