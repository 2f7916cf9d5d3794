/*
 * Runs a map screen that reads out the camera's centre point as decimal degrees,
 * degrees-decimal-minutes and degrees-minutes-seconds, shows a reverse-geocoded address, a scale
 * distance, local and UTC clocks and a compass, and lets the user search, share, text, zoom,
 * centre on the device and cycle map types. onCreateView wires the views and asks for the map
 * asynchronously; onMapReady stores it and registers the camera-idle callback, and each idle event
 * refreshes targetLocation and then the address, coordinate labels and scale. onResume and onPause
 * start and stop the clock timer, compass and location updates, whose first fix centres the map
 * once. The loadAddress and fromPlace flags coordinate the background geocoder with search
 * results.
 */
package com.elnoro.smarttools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.PinkiePie;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.utils.Compass;
import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;
import com.elnoro.smarttools.widgets.GridView;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener {

    /**
     * Request code for the autocomplete screen; onActivityResult acts only on results carrying
     * this value.
     */
    private final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 666;
    /**
     * Joda formatters are immutable, so one instance each is reused on every timer tick; local,
     * date and day-of-week output use the default zone.
     */
    private final DateTimeFormatter localFormat = DateTimeFormat.forPattern("HH:mm:ss");
    /**
     * Same pattern as localFormat but fixed to UTC, so both clocks format the same instant.
     */
    private final DateTimeFormatter gmtFormat = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd.MM.yyyy");
    private final DateTimeFormatter dayOfWeekFormat = DateTimeFormat.forPattern("EEE");
    private Compass compass;
    private TextView localTimeTextView, gmtTimeTextView, azimuthTextView, latDmsTextView, lonDmsTextView, dateTextView,
            txtDayOfWeek, latDTextView, lonDTextView, latDmTextView,
            lonDmTextView, txtDistance;
    private GridView gridView;
    private ImageButton btnArrow;
    private RelativeLayout layAddress;
    private TextView lblAddress;
    /**
     * Camera centre captured at the last idle event; null until the first one, which the label
     * updaters render as "--:--".
     */
    private LatLng targetLocation;
    /**
     * Latest device fix from either provider or the GPS last-known location; centerMap falls back
     * to the map's own location when this is null.
     */
    private Location currentLocation;
    /**
     * Cleared after a permission denial so the next requestLocationUpdates call skips asking once
     * and re-arms the flag, rather than prompting again immediately.
     */
    private boolean locationPermissionAllowed = true;
    private LocationManager locationManager;
    private Handler handler;
    /**
     * Set by the first non-null fix and never cleared in this class, so automatic centring happens
     * at most once per fragment instance.
     */
    private boolean isMapCentered = false;
    private Geocoder geocoder;
    private GoogleMap mMap;
    /**
     * Set when a search result moves the camera so the resulting idle event keeps the place's
     * address instead of geocoding over it.
     */
    private boolean fromPlace = false;
    /**
     * Collapsed x position of the address panel, computed once after the first layout and reused
     * when the arrow is toggled back.
     */
    float addressX = 0;
    /**
     * Self-rescheduling task: it refreshes the clocks and posts itself again 1000 ms later until
     * stopTimer removes it.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Both listeners share this logic: store the fix and centre the map only for the first
     * non-null one.
     */
    private LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            if (currentLocation != null && !isMapCentered) {
                isMapCentered = true;
                centerMap();
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            if (currentLocation != null && !isMapCentered) {
                isMapCentered = true;
                centerMap();
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };
    /**
     * True when no geocoding task is running; cleared when one starts and set again in
     * onPostExecute, so idle events during a lookup start no second task and are not queued.
     */
    private boolean loadAddress = true;

    public MapFragment() {
    }

    /**
     * Builds the scale text as one fifth of the east-west ground distance across the visible
     * region, measured along its centre latitude. Metric shows whole metres up to 1000 m,
     * otherwise kilometres; imperial shows miles once the value reaches a whole mile, otherwise
     * whole feet. Example: a visible width of 3000 m gives 600 and "600 m". Any failure, such as
     * the map not being ready, is printed and the old text stays.
     */
    private void calcDistance() {
        try {
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
            double left = visibleRegion.latLngBounds.southwest.longitude;
            double top = visibleRegion.latLngBounds.northeast.latitude;
            double right = visibleRegion.latLngBounds.northeast.longitude;
            double bottom = visibleRegion.latLngBounds.southwest.latitude;
            Location locationLeft = new Location("left");
            locationLeft.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            locationLeft.setLongitude(left);
            Location locationRight = new Location("right");
            locationRight.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            locationRight.setLongitude(right);

            // Both points share the centre latitude, so this is a horizontal span; measuring along
            // a top or bottom edge would give a different width away from the equator.
            float width = locationLeft.distanceTo(locationRight) / 5;

            if (AppManager.getInstance().isMetric) {
                if (width <= 1000) {
                    txtDistance.setText(String.format("%d m", (int) width));
                } else {
                    txtDistance.setText(String.format("%s km", stringDistance(UnitConverter.meterToKm(width))));
                }
            } else {
                double miles = UnitConverter.meterToMiles(width);
                // Truncating to int means 0.9 miles falls through to feet, while 1.0 or more uses
                // miles.
                if ((int) miles > 0) {
                    txtDistance.setText(String.format("%s miles", stringDistance(miles)));
                } else {
                    txtDistance.setText(String.format("%d feet", (int) UnitConverter.meterToFeet(width)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns without removing listeners when neither location permission is held, since updates
     * can only have been registered with one of them.
     */
    private void cancelLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(gpsLocationListener);
        locationManager.removeUpdates(networkLocationListener);
    }

    /**
     * Animates to zoom 16 on the stored fix, or on the map's own location when there is none; a
     * null location or unready map raises inside the try and is only printed.
     */
    private void centerMap() {
        try {
            if (currentLocation == null) {
                currentLocation = mMap.getMyLocation();
            }
            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cycles NORMAL → HYBRID → SATELLITE → TERRAIN → NORMAL; any other map type is left as it is.
     */
    private void changeMapType() {
        if (mMap == null)
            return;

        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;

            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;

            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;

            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;

            default:
                break;
        }
    }

    /**
     * Called on every camera idle; the search flag is consumed first so exactly one idle after a
     * place pick skips geocoding.
     */
    private void getAddress() {
        if (fromPlace) {
            fromPlace = false;
            return;
        }

        if (loadAddress) {
            loadAddress = false;
            // The pool executor lets this lookup run alongside other AsyncTasks instead of waiting
            // in the serial queue; latitude and longitude arrive as doubles[0] and doubles[1].
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetLocation.latitude, targetLocation.longitude);
        }
    }

    /**
     * Registers both providers that are enabled and seeds currentLocation from the GPS last-known
     * fix, which may be null. Without either permission it asks only for fine location with
     * request code 777 and stops; the result comes back through onRequestPermissionsResult, which
     * calls this again on a grant.
     */
    private void requestLocationUpdates() {
        if (!locationPermissionAllowed) {
            locationPermissionAllowed = true;
            return;
        }

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 777);
            return;
        }

        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Network updates at most every 1000 ms and after 10 m of movement; GPS below uses
                // a 50 m threshold.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, networkLocationListener);
            }

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 50, gpsLocationListener);
            }

            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The map may not be ready yet when this runs from onResume, so onMapReady enables the
            // location layer as well.
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String shareInfo() {
        LatLng cameraLocation = mMap.getCameraPosition().target;
        String shareBody = "LAT: " + cameraLocation.latitude + " LNG: " + cameraLocation.longitude + "\n";

        if (!lblAddress.getText().toString().contentEquals("Sorry no results found")) {
            shareBody += lblAddress.getText();
        }

        return shareBody;
    }

    private void showAd() {
    }

    /**
     * A fresh Handler is created on each resume; stopTimer must then be called on the same
     * instance, which the onResume/onPause pairing gives.
     */
    private void startTimer() {
        handler = new Handler();
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Formats in the default locale with at most two decimals, rounding up and without thousands
     * separators, e.g. 1.234 becomes "1.24" and 12345.5 becomes "12345.5".
     */
    private String stringDistance(double distance) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        nf.setRoundingMode(RoundingMode.UP);
        nf.setGroupingUsed(false);

        return nf.format(distance);
    }

    private void updateDTextViews() {
        if (targetLocation == null) {
            latDTextView.setText("--:--");
            lonDTextView.setText("--:--");
        } else {
            // %f prints six decimals in the default locale, e.g. 48.85837 becomes "48.858370°".
            latDTextView.setText(String.format("%f°", targetLocation.latitude));
            lonDTextView.setText(String.format("%f°", targetLocation.longitude));
        }
    }

    private void updateDmTextViews() {
        if (targetLocation == null) {
            latDmTextView.setText("--:--");
            lonDmTextView.setText("--:--");
        } else {
            latDmTextView.setText(UnitConverter.convertCoordinateToDMM(targetLocation.latitude));
            lonDmTextView.setText(UnitConverter.convertCoordinateToDMM(targetLocation.longitude));
        }
    }

    private void updateDmsTextViews() {
        if (targetLocation == null) {
            latDmsTextView.setText("--:--");
            lonDmsTextView.setText("--:--");
        } else {
            latDmsTextView.setText(UnitConverter.convertLatitudeToDMS(targetLocation.latitude));
            lonDmsTextView.setText(UnitConverter.convertLongitudeToDMS(targetLocation.longitude));
        }
    }

    /**
     * Refreshes all three coordinate formats from targetLocation; each shows "--:--" when it is
     * null.
     */
    private void updateLocation() {
        updateDmsTextViews();
        updateDTextViews();
        updateDmTextViews();
    }

    /**
     * Runs every second from timerRunnable; the day name is upper-cased, e.g. "MON" under an
     * English locale.
     */
    private void updateTimes() {
        DateTime now = new DateTime();

        localTimeTextView.setText(now.toString(localFormat));
        gmtTimeTextView.setText(now.toString(gmtFormat));
        dateTextView.setText(now.toString(dateFormat));
        txtDayOfWeek.setText(now.toString(dayOfWeekFormat).toUpperCase());
    }

    /**
     * Reports off only when both GPS and network providers are disabled; a provider whose check
     * throws counts as disabled.
     */
    public boolean isLocationServiceOff(Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(
                    LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(
                    LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            return true;
        }

        return false;
    }

    /**
     * Asks the autocomplete screen for every Place field; the chosen place is delivered to
     * onActivityResult under PLACE_AUTOCOMPLETE_REQUEST_CODE.
     */
    public void clickSearch() {
        try {
            // Set the fields to specify which types of place data to return.
            List<Place.Field> fields = new ArrayList<>(Arrays.asList(Place.Field.values()));

            // Start the autocomplete intent.
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                    .build(getActivity());
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing active network gives false; a network still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Shares a maps URL built from the camera centre, not the device's fix; Locale.US fixes the
     * decimal point, e.g. "48.858370,2.294481". Does nothing before the map is ready.
     */
    public void shareLocation(View view) {
        try {
            if (mMap == null)
                return;

            LatLng cameraLocation = mMap.getCameraPosition().target;
            String lat = String.format(Locale.US, "%f", cameraLocation.latitude).replace(",", ".");
            String lng = String.format(Locale.US, "%f", cameraLocation.longitude).replace(",", ".");
            String text = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", lat, lng);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(share, "Share Location"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed searches and other request codes are ignored.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                Place place = Autocomplete.getPlaceFromIntent(data);
                // Set before the camera moves so the idle event at the end of the animation skips
                // geocoding and this place's address stays on the label.
                fromPlace = true;
                // Keeps the current zoom and only moves the centre to the chosen place.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), mMap.getCameraPosition().zoom));
                lblAddress.setText(place.getAddress());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * targetLocation must be stored first, because the address lookup and the label updaters all
     * read it.
     */
    @Override
    public void onCameraIdle() {
        try {
            targetLocation = mMap.getCameraPosition().target;
            getAddress();
            updateLocation();
            calcDistance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCameraMove() {
        Log.d("MapDebug", "The camera is moving");
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.d("MapDebug", "Camera movement canceled.");
    }

    /**
     * Logs only; the map is registered only for idle events in onMapReady.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            Log.d("MapDebug", "The user gestured on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            Log.d("MapDebug", "The user tapped something on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            Log.d("MapDebug", "The app moved the camera.");
        }
    }

    /**
     * Inflates the layout, binds the labels and buttons, attaches the compass and geocoder, and
     * requests the map; mMap stays null until onMapReady, which the button handlers check for.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, container, false);

        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        localTimeTextView = view.findViewById(R.id.localTimeTextView);
        gmtTimeTextView = view.findViewById(R.id.gmtTimeTextView);
        dateTextView = view.findViewById(R.id.dateTextView);
        txtDayOfWeek = view.findViewById(R.id.txtDayOfWeek);
        azimuthTextView = view.findViewById(R.id.azimuthTextView);
        latDmsTextView = view.findViewById(R.id.latDmsTextView);
        lonDmsTextView = view.findViewById(R.id.lonDmsTextView);

        latDTextView = view.findViewById(R.id.latDTextView);
        lonDTextView = view.findViewById(R.id.lonDTextView);
        latDmTextView = view.findViewById(R.id.latDmTextView);
        lonDmTextView = view.findViewById(R.id.lonDmTextView);

        txtDistance = view.findViewById(R.id.txtDistance);
        gridView = view.findViewById(R.id.gridView);

        layAddress = view.findViewById(R.id.layAddress);
        lblAddress = view.findViewById(R.id.lblAddress);
        btnArrow = view.findViewById(R.id.btnArrow);
        // Widths are zero before layout, so the panel's collapsed position is measured after the
        // first layout pass.
        btnArrow.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The listener removes itself so the panel is only shifted once; the
                            // older method name serves pre-Jelly Bean versions.
                            btnArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            btnArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // Slides the panel left until only the arrow width plus 10 px remains
                        // visible. Example: x 0, width 600, arrow 80 gives -510, leaving the
                        // panel's rightmost 90 px on screen.
                        addressX = layAddress.getX() - layAddress.getWidth() + btnArrow.getWidth() + 10;
                        layAddress.setX(addressX);
                    }
                });

        btnArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PinkiePie.DianePie();

                // Selection state doubles as the expanded flag; expanding adds the panel width
                // less the arrow width and 72 dp converted by AppManager, collapsing returns to
                // addressX, each over 500 ms.
                btnArrow.setSelected(!btnArrow.isSelected());
                if (btnArrow.isSelected()) {
                    layAddress.animate()
                            .x(layAddress.getX() + layAddress.getWidth() - btnArrow.getWidth() - AppManager.getInstance().pxFromDp(72))
                            .setDuration(500);
                } else {
                    layAddress.animate()
                            .x(addressX)
                            .setDuration(500);
                }
            }
        });
        
        // Opens a messaging app with the same camera-centre maps URL that shareLocation sends.
        view.findViewById(R.id.smsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mMap == null)
                        return;
                    LatLng cameraLocation = mMap.getCameraPosition().target;
                    String lat = String.format(Locale.US, "%f", cameraLocation.latitude)
                            .replace(",", ".");
                    String lng = String.format(Locale.US, "%f", cameraLocation.longitude)
                            .replace(",",
                                    ".");
                    String text = String
                            .format(Locale.US, "http://www.google.com/maps/place/%s,%s", lat, lng);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("vnd.android-dir/mms-sms");
                    intent.putExtra("sms_body", text);
                    try {
                        // When no activity can handle the intent, startActivity throws and the
                        // user sees a toast instead.
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(
                                getActivity(),
                                "SMS application not found",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        view.findViewById(R.id.shareButton).setOnClickListener(v -> shareLocation(v));
        view.findViewById(R.id.gridButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PinkiePie.DianePie();
                gridView.toggleShowOnlyTarget();
                // The local broadcast is sent even if the toggle does nothing visible.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        view.findViewById(R.id.btnZoomIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mMap != null) {
                        mMap.animateCamera(CameraUpdateFactory.zoomIn());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The broadcast goes out whether or not the map was ready to zoom.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        view.findViewById(R.id.btnZoomOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mMap != null) {
                        mMap.animateCamera(CameraUpdateFactory.zoomOut());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSearch();
            }
        });

        view.findViewById(R.id.mapModeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PinkiePie.DianePie();
                changeMapType();
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        view.findViewById(R.id.myLocationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PinkiePie.DianePie();
                centerMap();
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        // The compass drives its own arrow image and azimuth label; it is started in onResume and
        // stopped in onPause.
        compass = new Compass(getActivity());
        compass.setArrowImageView(view.findViewById(R.id.compassImageView));
        compass.setAzimuthTextView(azimuthTextView);

        geocoder = new Geocoder(getActivity(), Locale.getDefault());


        // The map loads asynchronously; onMapReady is called on this fragment once it is
        // available.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        return view;
    }

    /**
     * Rotation is disabled and the built-in location button hidden, since myLocationButton handles
     * centring through centerMap.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setOnCameraIdleListener(this);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);


        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without location permission the my-location layer stays off.
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    /**
     * Stops the timer, compass sensors and location updates before the superclass so nothing posts
     * to the views while paused.
     */
    @Override
    public void onPause() {
        stopTimer();
        compass.stop();
        cancelLocationUpdates();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because requestLocationUpdates asks for a single
        // permission.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermissionAllowed = true;
            requestLocationUpdates();
        } else {
            locationPermissionAllowed = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        compass.start();
        startTimer();

        // Fetched on every resume before requestLocationUpdates, which, like cancelLocationUpdates
        // in onPause, uses it without a null check.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        requestLocationUpdates();
    }

    /**
     * Inner task that reads the fragment's geocoder, connectivity check and loadAddress flag; it
     * reverse-geocodes on a pool thread and posts the text back on the main thread.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);

            // Re-enabled before the view check so the next camera idle can start a lookup even if
            // the label is gone.
            loadAddress = true;
            if (lblAddress != null) {
                lblAddress.setText(address);
            }
        }

        /**
         * Joins the non-empty parts in the order address line, admin area, locality, country,
         * postal code, each followed by ", ", then removes the trailing separator. An address line
         * equal to "Unnamed Road" is dropped. Example: "10 Main St", "Ontario", null, "Canada", ""
         * yields "10 Main St, Ontario, Canada".
         */
        @Override
        protected String doInBackground(Double... doubles) {
            String noResult = "Sorry no results found";

            // Offline, the geocoder is not called and the label shows the connection message
            // instead.
            if (!isOnline()) {
                return "No Internet Connection";
            }

            try {
                // Asks for at most one result; no list (no geocoding service), an empty list, an
                // empty join or an IOException all end in noResult.
                List<Address> addresses = geocoder.getFromLocation(doubles[0], doubles[1], 1);
                if (addresses == null || addresses.size() == 0) {
                    return noResult;
                }

                Address address = addresses.get(0);
                String addressLine = address.getAddressLine(0);
                String adminArea = address.getAdminArea();
                String locality = address.getLocality();
                String country = address.getCountryName();
                String postalCode = address.getPostalCode();

                String result = "";
                if (addressLine != null && addressLine.length() > 0 && !addressLine.contentEquals("Unnamed Road")) {
                    result += addressLine;
                    result += ", ";
                }

                if (adminArea != null && adminArea.length() > 0) {
                    result += adminArea;
                    result += ", ";
                }

                if (locality != null && locality.length() > 0) {
                    result += locality;
                    result += ", ";
                }

                if (country != null && country.length() > 0) {
                    result += country;
                    result += ", ";
                }

                if (postalCode != null && postalCode.length() > 0) {
                    result += postalCode;
                    result += ", ";
                }

                // Strips the final ", "; if every part was missing the no-results text is used
                // instead.
                if (result.length() > 0) {
                    result = result.substring(0, result.length() - 2);
                } else {
                    result = noResult;
                }

                return result;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return noResult;
        }
    }
}
