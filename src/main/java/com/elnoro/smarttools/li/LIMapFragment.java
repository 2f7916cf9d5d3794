/*
 * Shows a map screen that tracks the device position and reports on whatever point sits at the
 * center of the map camera. GPS and network LocationListeners feed currentLocation, which drives
 * the accuracy, speed and altitude labels and centers the map once on the first fix. Each time the
 * camera stops, onCameraIdle takes the camera target as targetLocation and refreshes the
 * coordinate labels in three formats, the scale distance and a reverse-geocoded address fetched in
 * the background. A one-second Handler loop keeps the local time, UTC time and date current, and a
 * Compass object fills the azimuth and heading views. onResume starts the compass, clock and
 * location requests and onPause stops them, while a metric/imperial button pair decides the units
 * every label uses.
 */
package com.elnoro.smarttools.li;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.PinkiePie;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;
import com.elnoro.smarttools.utils.Compass;
import com.elnoro.smarttools.weather_app.Typefaces;
import com.elnoro.smarttools.widgets.GridView;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Acts as the map's ready callback and camera listener; onCreateView must run first because the
 * map callbacks and location handlers write into the views it looks up.
 */
public class LIMapFragment extends Fragment implements OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraIdleListener {

    private GoogleMap mMap;
    private ImageView btnCompass;
    private View layCompass;
    private ImageButton btnMetric, btnImperial;
    private TextView accurTxt;
    private TextView lblSpeed;
    private TextView lblAlt;
    /**
     * Camera center recorded at the last camera idle; it stays null until the map has stopped
     * moving once, and the coordinate labels show --:-- while it is null.
     */
    private LatLng targetLocation;
    private RelativeLayout layAddress;
    private TextView lblAddress;
    private ImageButton btnArrow;
    private Compass compass;
    private GridView gridView;
    private TextView latDmsTextView;
    private TextView lonDmsTextView;
    private TextView latDTextView;
    private TextView lonDTextView;
    private TextView latDmTextView;
    private TextView lonDmTextView;
    private TextView localTimeTextView;
    private TextView gmtTimeTextView;
    private TextView dateTextView;
    private TextView azimuthTextView;
    private TextView txtHeading;
    private TextView txtDistance;

    private LocationManager locationManager;

    /**
     * The local-time pattern uses the device's default zone, while the next one is pinned to UTC,
     * so the two clocks differ by the zone offset.
     */
    private final DateTimeFormatter localFormat = DateTimeFormat.forPattern("HH:mm:ss");
    private final DateTimeFormatter gmtFormat = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd.MM.yyyy");

    private Geocoder geocoder;

    /**
     * Cleared when the user denies the permission; requestLocationUpdates then skips one request
     * and sets it back to true.
     */
    private boolean locationPermissionAllowed = true;
    /**
     * Ensures the camera jumps to the device only on the first non-null fix, so later fixes do not
     * pull the map away from where the user panned.
     */
    private boolean isMapCentered = false;

    /**
     * X position that leaves only the arrow button of the address panel on screen; it is computed
     * once after the first layout and serves as the collapsed position.
     */
    float addressX = 0;
    private Handler handler;
    /**
     * Reschedules itself 1000 ms after each clock update, so a single post keeps it running until
     * stopTimer removes it.
     */
    private final Runnable timerRunnable = new Runnable() {
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    private void startTimer() {
        // A fresh Handler is created on each resume and binds to the calling thread's looper;
        // stopTimer relies on this field, so onPause must come after onResume.
        handler = new Handler();
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * The network and GPS listeners behave the same: each fix overwrites currentLocation, so
     * whichever provider reported last drives the labels and any later centering.
     */
    private LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            if (null != currentLocation) {
                if (!isMapCentered) {
                    isMapCentered = true;
                    centerMap();
                }
            }
            // update ignores a null fix, so the labels keep their previous values.
            update(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            if (null != currentLocation) {
                if (!isMapCentered) {
                    isMapCentered = true;
                    centerMap();
                }
            }
            update(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    /**
     * Latest fix from either listener, or the last known GPS location; the unit buttons also
     * redraw from it without waiting for a new fix.
     */
    private Location currentLocation;
    /**
     * True while no address lookup is in flight; getAddress clears it and
     * GetAddressTask.onPostExecute sets it again, so at most one lookup runs at a time.
     */
    private boolean loadAddress = true;

    /**
     * Scales by densityDpi over the 160 dpi baseline, e.g. 50 dp on a 480 dpi screen gives 50 * 3
     * = 150 px.
     */
    public float dpToPx(float dp) {
        Resources r = getResources();
        return (dp * ((float) r.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.li_map_fragment,
                container, false);
        // A failure during initialization is only printed; the layout is still wired up and the
        // map is still requested below.
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        layCompass = rootView.findViewById(R.id.layCompass);
        btnCompass = rootView.findViewById(R.id.btnCompass);
        txtHeading = rootView.findViewById(R.id.txtHeading);

        localTimeTextView = rootView.findViewById(R.id.localTimeTextView);
        gmtTimeTextView = rootView.findViewById(R.id.gmtTimeTextView);
        dateTextView = rootView.findViewById(R.id.dateTextView);
        azimuthTextView = rootView.findViewById(R.id.azimuthTextView);

        latDmsTextView = rootView.findViewById(R.id.latDmsTextView);
        lonDmsTextView = rootView.findViewById(R.id.lonDmsTextView);
        latDTextView = rootView.findViewById(R.id.latDTextView);
        lonDTextView = rootView.findViewById(R.id.lonDTextView);
        latDmTextView = rootView.findViewById(R.id.latDmTextView);
        lonDmTextView = rootView.findViewById(R.id.lonDmTextView);

        txtDistance = rootView.findViewById(R.id.txtDistance);

        gridView = rootView.findViewById(R.id.gridView);
        btnMetric = rootView.findViewById(R.id.btnMetric);
        btnImperial = rootView.findViewById(R.id.btnImperial);
        layAddress = rootView.findViewById(R.id.layAddress);
        lblAddress = rootView.findViewById(R.id.lblAddress);

        btnArrow = rootView.findViewById(R.id.btnArrow);
        lblAlt = rootView.findViewById(R.id.lblAlt);
        accurTxt = rootView.findViewById(R.id.accurTxt);
        lblSpeed = rootView.findViewById(R.id.lblSpeed);

        lblAlt.setTypeface(Typefaces.get(getActivity(), getString(R.string.font_arial_bold)));
        lblSpeed.setTypeface(Typefaces.get(getActivity(), getString(R.string.font_arial_bold)));

        // The panel width is only known after layout, so the collapsed position is computed in a
        // one-shot global layout listener that removes itself on its first call.
        btnArrow.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // removeGlobalOnLayoutListener is the older name of this call, used before
                        // API 16.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            btnArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            btnArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // slide the address panel out so that only the arrow button stays visible
                        addressX = layAddress.getX() - layAddress.getWidth() + btnArrow.getWidth() + 10;
                        layAddress.setX(addressX);
                    }
                });

        // The selected state means the panel is expanded: it slides right by its width minus the
        // arrow width and a 50 dp margin, and deselecting slides it back to addressX, each over
        // 500 ms.
        btnArrow.setOnClickListener(v -> {
            PinkiePie.DianePie();
            btnArrow.setSelected(!btnArrow.isSelected());
            if (btnArrow.isSelected()) {
                layAddress.animate().x(layAddress.getX() + layAddress.getWidth() - btnArrow.getWidth() - dpToPx(50)).setDuration(500);
            } else {
                layAddress.animate().x(addressX).setDuration(500);
            }
        });

        // Switching units redraws the speed, altitude and accuracy labels from the stored fix and
        // recomputes the scale text, because both read btnMetric's selected state.
        btnMetric.setOnClickListener(v -> {
            PinkiePie.DianePie();
            btnMetric.setSelected(true);
            btnImperial.setSelected(false);
            update(currentLocation);
            calcDistance();
        });

        btnImperial.setOnClickListener(v -> {
            PinkiePie.DianePie();
            btnMetric.setSelected(false);
            btnImperial.setSelected(true);
            update(currentLocation);
            calcDistance();
        });

        // Metric is the starting unit system; btnImperial starts unselected.
        btnMetric.setSelected(true);

        // The SMS and share buttons both send a place URL built from the camera center, not from
        // the device fix, and do nothing until the map is ready.
        rootView.findViewById(R.id.smsButton).setOnClickListener(v -> {
            if (null == mMap)
                return;

            CameraPosition cameraPosition = mMap.getCameraPosition();
            LatLng target = cameraPosition.target;
            // Locale.US with %f gives a dot as the decimal separator and six fraction digits, e.g.
            // 48.858844.
            String lat = String.format(Locale.US, "%f", target.latitude).replace(",", ".");
            String lng = String.format(Locale.US, "%f", target.longitude).replace(",", ".");
            String url = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", lat, lng);

            // The SMS MIME type and the sms_body extra prefill a message with the URL; if no
            // activity accepts the intent, a toast is shown instead of crashing.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("sms_body", url);
            try {
                startActivity(sendIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "SMS application not found", Toast.LENGTH_LONG).show();
            }
        });

        rootView.findViewById(R.id.shareButton).setOnClickListener(v -> {
            if (null == mMap)
                return;

            CameraPosition cameraPosition = mMap.getCameraPosition();
            LatLng target = cameraPosition.target;
            String lat = String.format(Locale.US, "%f", target.latitude).replace(",", ".");
            String lng = String.format(Locale.US, "%f", target.longitude).replace(",", ".");
            String url = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", lat, lng);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            // The chooser lets the user pick any app that accepts plain text.
            startActivity(Intent.createChooser(sendIntent, "Share Location"));
        });

        rootView.findViewById(R.id.gridButton).setOnClickListener(v -> {
            PinkiePie.DianePie();
            gridView.toggleShowOnlyTarget();
        });

        rootView.findViewById(R.id.mapModeButton).setOnClickListener(v -> {
            PinkiePie.DianePie();
            changeMapType();
        });

        rootView.findViewById(R.id.myLocationButton).setOnClickListener(v -> {
            PinkiePie.DianePie();
            centerMap();
        });

        // INVISIBLE rather than GONE keeps the compass layout's space, so the surrounding views do
        // not shift when it is toggled.
        btnCompass.setOnClickListener(v -> {
            btnCompass.setSelected(!btnCompass.isSelected());
            layCompass.setVisibility(btnCompass.isSelected() ? View.VISIBLE : View.INVISIBLE);
        });

        // Compass writes to the arrow image, azimuth and heading views itself; this fragment only
        // starts and stops it in onResume and onPause.
        compass = new Compass(getActivity());
        compass.setArrowImageView(rootView.findViewById(R.id.compassImageView));
        compass.setAzimuthTextView(azimuthTextView);
        compass.setHeadingTextView(txtHeading);

        geocoder = new Geocoder(getActivity(), Locale.getDefault());


        // The map arrives asynchronously and onMapReady stores it in mMap, so any code that needs
        // the map checks mMap for null until then.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        compass.start();
        startTimer();
        // The LocationManager is fetched before requestLocationUpdates, which uses it;
        // cancelLocationUpdates in onPause relies on it as well.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        requestLocationUpdates();
    }

    /**
     * Cycles from normal to hybrid to satellite to terrain and back to normal on each press; any
     * other map type is left unchanged.
     */
    private void changeMapType() {
        if (null == mMap)
            return;

        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
        }
    }

    /**
     * Zooms to level 16 around currentLocation, falling back to the map's own my-location fix when
     * no fix has arrived. If neither exists or the map is not ready, the exception is caught and
     * printed and the camera stays put.
     */
    private void centerMap() {
        try {

            if (currentLocation == null) {
                currentLocation = mMap.getMyLocation();
            }
            LatLng curloc = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(curloc, 16));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decimal degrees with six fraction digits, e.g. 51.500000°.
     */
    private void updateDTextViews() {
        if (null == targetLocation) {
            latDTextView.setText("--:--");
            lonDTextView.setText("--:--");
        } else {
            latDTextView.setText(String.format(Locale.US, "%f°", targetLocation.latitude));
            lonDTextView.setText(String.format(Locale.US, "%f°", targetLocation.longitude));
        }
    }

    private void updateDmTextViews() {
        if (null == targetLocation) {
            latDmTextView.setText("--:--");
            lonDmTextView.setText("--:--");
        } else {
            latDmTextView.setText(UnitConverter.convertCoordinateToDMM(targetLocation.latitude));
            lonDmTextView.setText(UnitConverter.convertCoordinateToDMM(targetLocation.longitude));
        }
    }

    private void updateDmsTextViews() {
        if (null == targetLocation) {
            latDmsTextView.setText("--:--");
            lonDmsTextView.setText("--:--");
        } else {
            latDmsTextView.setText(UnitConverter.convertLatitudeToDMS(targetLocation.latitude));
            lonDmsTextView.setText(UnitConverter.convertLongitudeToDMS(targetLocation.longitude));
        }
    }

    /**
     * Refreshes all three coordinate formats from targetLocation; each one falls back to --:--
     * when there is no camera target yet.
     */
    private void updateLocation() {
        updateDmsTextViews();

        updateDTextViews();

        updateDmTextViews();
    }

    /**
     * A single DateTime feeds all three labels, so the time and date come from the same instant.
     */
    private void updateTimes() {
        DateTime now = new DateTime();
        localTimeTextView.setText(now.toString(localFormat));
        gmtTimeTextView.setText(now.toString(gmtFormat));
        dateTextView.setText(now.toString(dateFormat));
    }

    /**
     * Called from onCameraIdle after targetLocation is set; while a lookup is pending, further
     * idle events start none, so the label keeps the first pending position's address until an
     * idle that comes after it finishes.
     */
    private void getAddress() {
        if (loadAddress) {
            loadAddress = false;
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetLocation.latitude, targetLocation.longitude);
        }
    }

    /**
     * unit is drawn at 75% size in grey; for "12.3" and "KMH" the span covers characters 4 to 7.
     */
    private SpannableString getSpannableString(String value, String unit) {
        // The spans run from the end of value to the end of the combined text, so only the unit
        // part is styled; the exclusive flags leave text inserted at either edge unstyled.
        SpannableString spanStr = new SpannableString(value + unit);
        spanStr.setSpan(new RelativeSizeSpan(0.75f), value.length(), value.length() + unit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#a9a9a9")), value.length(), value.length() + unit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    /**
     * Combines the camera-center coordinates with the address label, leaving the address out when
     * it holds the no-results text set by GetAddressTask.
     */
    private String shareInfo() {
        LatLng target = mMap.getCameraPosition().target;
        String info = "LAT: " + target.latitude + " LNG: " + target.longitude + "\n";
        if (!lblAddress.getText().toString().contentEquals("Sorry no results found")) {
            return info + lblAddress.getText();
        }
        return info;
    }

    private void showAd() {
        // Sends the SHOW_AD action through LocalBroadcastManager, so only receivers registered
        // inside this app's process get it.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    /**
     * Reports true when an active network exists and is connected or connecting; GetAddressTask
     * checks it before geocoding.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnectedOrConnecting();
    }

    /**
     * Accuracy and altitude come from the Location in metres and speed in metres per second; the
     * imperial branch converts all three, and each label ends in a unit suffix.
     */
    private void update(Location location) {
        if (location == null) {
            return;
        }

        double accuracy = location.getAccuracy();
        double altitude = location.getAltitude();
        double speed = location.getSpeed();

        if (btnMetric.isSelected()) {
            accurTxt.setText(String.format(Locale.US, "GPS ACCUR +/- %.1fM", accuracy));

            lblSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToKmh(speed)),
                    "KMH"));
            lblAlt.setText(getSpannableString(String.format(Locale.US, "%.1f", altitude),
                    "M"));
        } else {
            accurTxt.setText(String.format(Locale.US, "GPS ACCUR +/- %.1fF", UnitConverter.meterToFeet(accuracy)));
            lblSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToMph(speed)),
                    "MPH"));
            lblAlt.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.meterToFeet(altitude)),
                    "F"));
        }
    }

    // Returns true when neither the GPS nor the network provider is enabled.
    public boolean isLocationServiceOff(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Each provider check is wrapped on its own, so a failure on one leaves that provider
        // counted as disabled without skipping the other.
        boolean gpsEnabled = false;
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        boolean networkEnabled = false;
        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }
        return !(gpsEnabled || networkEnabled);
    }


    /**
     * Runs on every resume. It checks the permission, then that a provider is on, and only then
     * subscribes; each failing step returns early without registering a listener.
     */
    private void requestLocationUpdates() {
        // After a denial, the next call only resets the flag, so the request is not raised again
        // on the resume that follows the denied permission dialog.
        if (!locationPermissionAllowed) {
            locationPermissionAllowed = true;
            return;
        }
        // Either the fine or the coarse permission is enough to continue; the request asks only
        // for fine location with code 777, and onRequestPermissionsResult continues from there.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 777);
            return;
        }
        // With both providers off, a dialog offers the location settings screen and no listener is
        // registered; returning from settings resumes the fragment, so this method runs again.
        if (isLocationServiceOff(getContext())) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setMessage("Please enable Location Services!");
            dialog.setPositiveButton("Enable", (dialog1, which) -> {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getContext().startActivity(intent);
            });
            dialog.setNegativeButton("Cancel", null);
            dialog.show();
            return;
        }

        // Network fixes come at most every 1000 ms and only after 10 m of movement, while GPS asks
        // for 10 ms with no distance threshold, so it reports as often as the provider delivers.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    1000,
                    10,
                    networkLocationListener);
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    10,
                    0,
                    gpsLocationListener);
        }
        // Seeds currentLocation with the last GPS fix so that centerMap can work before a listener
        // fires; this value may be null.
        currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Turns on the my-location layer here when the map was ready before the permission was
        // granted; onMapReady covers the other order.
        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Without either location permission no listener was registered, so removal is skipped.
     */
    private void cancelLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(gpsLocationListener);
        locationManager.removeUpdates(networkLocationListener);
    }

    /**
     * As an inner class, the task reads the fragment's geocoder and isOnline, and writes
     * loadAddress and lblAddress.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {
        @Override
        protected String doInBackground(Double... params) {
            // The result string doubles as a status: the no-results and no-connection texts are
            // returned in place of an address, and an IOException from the geocoder also ends with
            // the no-results text.
            String stringAddress = "Sorry no results found";
            if (!isOnline()) {
                stringAddress = "No Internet Connection";
                return stringAddress;
            }
            try {
                List<Address> address = geocoder.getFromLocation(
                        params[0], params[1], 1);

                // getFromLocation was asked for one result; it gives null or an empty list when
                // nothing is found or no geocoding service is available.
                if (address == null || address.size() == 0) {
                    stringAddress = "Sorry no results found";
                    return stringAddress;
                }

                Address addressObject = address.get(0);

                String add = addressObject.getAddressLine(0);
                String area = addressObject.getAdminArea();
                String city = addressObject.getLocality();
                String country = addressObject.getCountryName();
                String code = addressObject.getPostalCode();

                if (add != null && add.length() > 0 && !add.contentEquals("Unnamed Road")) {
                    stringAddress = add + ", ";
                } else {
                    stringAddress = "";
                }
                if (area != null && area.length() > 0) {
                    stringAddress += area + ", ";
                }
                if (city != null && city.length() > 0) {
                    stringAddress += city + ", ";
                }
                if (country != null && country.length() > 0) {
                    stringAddress += country + ", ";
                }
                if (code != null && code.length() > 0) {
                    stringAddress += code + ", ";
                }
                // Cutting two characters removes the final comma and space; an empty string means
                // no part was usable.
                if (stringAddress.length() > 0) {
                    stringAddress = stringAddress.substring(0, stringAddress.length() - 2);
                } else {
                    stringAddress = "Sorry no results found";
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return stringAddress;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loadAddress = true;
            if (null != lblAddress)
                lblAddress.setText(result);
        }
    }

    /**
     * Estimates a scale length from the visible region, measured east-west between its left and
     * right edges at the latitude of the region's center.
     */
    private void calcDistance() {
        if (null == mMap)
            return;
        Projection projection = mMap.getProjection();
        VisibleRegion visibleRegion = projection.getVisibleRegion();

        double left = visibleRegion.latLngBounds.southwest.longitude;
        double top = visibleRegion.latLngBounds.northeast.latitude;
        double right = visibleRegion.latLngBounds.northeast.longitude;
        double bottom = visibleRegion.latLngBounds.southwest.latitude;

        Location leftTop = new Location("left");
        leftTop.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
        leftTop.setLongitude(left);

        Location rightTop = new Location("right");
        rightTop.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
        rightTop.setLongitude(right);

        // a fifth of the visible map width
        float distanceInMeters = leftTop.distanceTo(rightTop) / 5;

        // Imperial shows miles for one mile or more and whole feet below that; metric shows whole
        // metres up to 1000 m and kilometres above. E.g. a view 7000 m wide gives 1400 m, shown as
        // 1.4 km.
        if (!btnMetric.isSelected()) {
            double distanceInMiles = UnitConverter.meterToMiles(distanceInMeters);
            // The int cast truncates, so 0.87 miles gives 0 and falls through to the feet branch.
            if ((int) distanceInMiles > 0)
                txtDistance.setText(String.format("%s miles", stringDistance(distanceInMiles)));
            else
                txtDistance.setText(String.format(Locale.US, "%d feet", (int) UnitConverter.meterToFeet(distanceInMeters)));
        } else {
            if (distanceInMeters <= 1000)
                txtDistance.setText(String.format(Locale.US, "%d m", (int) distanceInMeters));
            else
                txtDistance.setText(String.format("%s km", stringDistance(UnitConverter.meterToKm(distanceInMeters))));
        }
    }

    /**
     * Rounds up to at most two decimals without grouping, e.g. 1.234 gives 1.24 and 12345.6 gives
     * 12345.6; the default locale decides the decimal separator.
     */
    private String stringDistance(double distance) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        format.setRoundingMode(RoundingMode.UP);
        format.setGroupingUsed(false);
        return format.format(distance);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only logs the reason the move started; no state changes here.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            Log.d("LIMapFragment", "The user gestured on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            Log.d("LIMapFragment", "The user tapped something on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            Log.d("LIMapFragment", "The app moved the camera.");
        }
    }

    @Override
    public void onCameraMove() {
        Log.d("LIMapFragment", "The camera is moving");
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.d("LIMapFragment", "Camera movement canceled.");
    }

    /**
     * Each time the camera settles, its target becomes targetLocation and drives the address
     * lookup, the coordinate labels and the scale text; mMap is already set, because this fragment
     * registers itself as the idle listener inside onMapReady.
     */
    @Override
    public void onCameraIdle() {
        CameraPosition cameraPosition = mMap.getCameraPosition();
        targetLocation = cameraPosition.target;
        getAddress();
        updateLocation();
        calcDistance();
    }

    @Override
    public void onPause() {
        // Stops the clock loop, the compass and the location listeners before calling
        // super.onPause, undoing what onResume started.
        stopTimer();
        compass.stop();
        cancelLocationUpdates();
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnCameraIdleListener(this);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        if (ActivityCompat.checkSelfPermission(
                getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                        getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermissionAllowed = true;
            requestLocationUpdates();
        } else {
            locationPermissionAllowed = false;
        }
    }
}
