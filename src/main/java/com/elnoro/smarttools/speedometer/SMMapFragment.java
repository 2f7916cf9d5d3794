/*
 * Shows a live map with speed, coordinates, street address, compass heading and a map-scale
 * distance, and can draw the path travelled. Location fixes arrive through updateLocation, which
 * refreshes the coordinate labels, starts a background reverse-geocoding task, updates speed and
 * trip distance, and centers the map until centering succeeds. startTracking and stopTracking
 * switch path recording on and off; while recording, update joins consecutive fixes with blue line
 * segments after a one-time start marker. The map arrives later through onMapReady, so code that
 * touches mMap before then checks it for null or catches the exception. Coordinate format and unit
 * system live in the shared AppManager instance, which the buttons change and persist.
 */
package com.elnoro.smarttools.speedometer;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.elnoro.smarttools.CameraActivity;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.utils.Compass;
import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnCameraIdleListener so the scale label is recomputed after every camera move;
 * onMapReady registers the listener.
 */
public class SMMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    /**
     * Null until onMapReady, or the retry in mapTypeClicked, assigns it; any use before then must
     * guard against null.
     */
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;

    /**
     * Latest fix from updateLocation; while still null, several methods fill it from the map's own
     * my-location, which may also be null.
     */
    private Location currentLocation;
    /**
     * Set once centerMap succeeds, so updateLocation stops recentering after the first successful
     * centering; nothing resets it.
     */
    private boolean isMapCentered = false;
    /**
     * Camera-follow toggle driven by the tracking button: when true, each update animates the
     * camera to the fix at zoom 18. It does not control path recording.
     */
    private boolean isTrackOn = false;
    /**
     * Path recording flag, set by startTracking and cleared by stopTracking; update draws segments
     * and trip distance only while it is true.
     */
    private boolean isTracking = false;
    /**
     * End point of the last drawn segment; null means the next recorded fix becomes the new anchor
     * instead of drawing a segment.
     */
    private LatLng prevLatLng;
    /**
     * Ensures one start marker per recording session; stopTracking sets it back to true.
     */
    private boolean needToSetStartPoint = true;
    /**
     * Prevents overlapping geocoding tasks: cleared when a task starts and set again in
     * onPostExecute, so fixes arriving in between get no address lookup.
     */
    private boolean loadAddress = true;

    private TextView txtSpeed, txtTrackDistance, txtTime, txtLat, txtLng, txtAddress, txtDistance;
    private TextView btnMapType;
    private ImageView btnTracking;

    private Geocoder geocoder;

    private Compass compass;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sm_fragment_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before setListeners, which uses btnMapType directly.
        connectViews(view);
        setListeners(view);

        // The map is a child fragment of this layout; getMapAsync delivers it later to onMapReady,
        // so mMap is still null after this line.
        mapFragment = (SupportMapFragment)this.getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        // The compass updates the heading arrow and text itself; it is stopped in onPause and
        // started again in onResume.
        compass = new Compass(getActivity());
        ImageView arrowView = view.findViewById(R.id.imgCompass);
        compass.setArrowImageView(arrowView);

        TextView azText = view.findViewById(R.id.txtHeading);
        compass.setAzimuthTextView(azText, true);
        compass.start();
    }

    private void connectViews(View view) {
        txtSpeed = view.findViewById(R.id.txtSpeed);
        txtTrackDistance = view.findViewById(R.id.txtTrackDistance);
        txtTime = view.findViewById(R.id.txtTime);
        txtLat = view.findViewById(R.id.txtLat);
        txtLng = view.findViewById(R.id.txtLng);
        txtAddress = view.findViewById(R.id.txtAddress);
        txtDistance = view.findViewById(R.id.txtDistance);
        btnMapType = view.findViewById(R.id.btnMapType);
        btnTracking = view.findViewById(R.id.btnTracking);
    }

    private void setListeners(View view) {

        // Every button except SMS and share broadcasts SHOW_AD after its action; the camera button
        // does so only when permission is already granted.
        view.findViewById(R.id.btnBack).setOnClickListener(v -> {
            getActivity().onBackPressed();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });

        // cordType cycles through 0, 1 and 2 and wraps: stepping back from 0 gives 2, and stepping
        // forward from 2 gives 0. The value is saved before the labels are redrawn in the new
        // format.
        view.findViewById(R.id.btnPrevCord).setOnClickListener(v -> {
            AppManager.getInstance().cordType--;

            if(AppManager.getInstance().cordType < 0) {
                AppManager.getInstance().cordType = 2;
            }
            AppManager.getInstance().save();
            updateLatLngLabels();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });

        view.findViewById(R.id.btnNextCord).setOnClickListener(v -> {
            AppManager.getInstance().cordType++;

            if (AppManager.getInstance().cordType > 2) {
                AppManager.getInstance().cordType = 0;
            }
            AppManager.getInstance().save();
            updateLatLngLabels();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });

        view.findViewById(R.id.btnCamera).setOnClickListener(v -> {
            // Without camera permission the request is started, and the activity is opened later
            // from onRequestPermissionsResult if it is granted.
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermissions();
                return;
            }
            startActivity(new Intent(getActivity(), CameraActivity.class));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });

        view.findViewById(R.id.btnZoomIn).setOnClickListener(v -> {
            try {
                if (mMap != null) {
                    mMap.animateCamera(CameraUpdateFactory.zoomIn());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });

        view.findViewById(R.id.btnZoomOut).setOnClickListener(v -> {
            try {
                if (mMap != null) {
                    mMap.animateCamera(CameraUpdateFactory.zoomOut());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });

        view.findViewById(R.id.btnCurrentLocation).setOnClickListener(v -> {
            centerMap();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });

        view.findViewById(R.id.btnTracking).setOnClickListener(v -> {
            // Toggles camera follow only, then redraws with the current fix so the camera moves at
            // once; update returns early when no fix is known.
            isTrackOn = !isTrackOn;
            v.setSelected(isTrackOn);
            update(currentLocation);

            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });

        view.findViewById(R.id.btnSMSYourLocation).setOnClickListener(v -> {
            try {
                // Falls back to the map's location; if the map or both locations are missing, the
                // outer catch swallows the exception and nothing is sent.
                if (currentLocation == null) {
                    currentLocation = mMap.getMyLocation();
                }
                // Locale.US keeps a dot as the decimal separator, so the coordinates in the link
                // do not depend on the device locale.
                String geoLink = String.format(Locale.US, "http://www.google.com/maps/place/%f,%f", currentLocation.getLatitude(), currentLocation.getLongitude());
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // Opens a messaging app with the link prefilled in sms_body; if no app handles
                // this intent, a toast is shown instead.
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("sms_body", geoLink);
                try {
                    startActivity(sendIntent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "SMS application not found", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        view.findViewById(R.id.btnShare).setOnClickListener(v -> {
            try {
                if (currentLocation == null) {
                    currentLocation = mMap.getMyLocation();
                }
                String geoLink = String.format(Locale.US, "http://www.google.com/maps/place/%f,%f", currentLocation.getLatitude(), currentLocation.getLongitude());
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, geoLink);
                // The chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(sendIntent, "Share Location"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        btnMapType.setOnClickListener(v -> {
            mapTypeClicked();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Registering here means the scale label is first computed when the initial camera
        // position settles.
        mMap.setOnCameraIdleListener(this);

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        // The built-in button is hidden because btnCurrentLocation provides centering through
        // centerMap.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // The my-location layer is enabled only when fine or coarse location is granted; without
        // either, the map still works but shows no location layer.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onCameraIdle() {
        calcDistance();
    }

    /**
     * Only sets text; txtTime is bound in onViewCreated, so a call before the view exists throws.
     */
    public void setTimeElapsed(String timeStr) {
        txtTime.setText(timeStr);
    }

    /**
     * Entry point for each new fix. currentLocation is stored first because updateLatLngLabels,
     * getAddress, update and centerMap all read it. Centering is attempted on each fix until one
     * attempt succeeds.
     */
    public void updateLocation(Location location) {
        currentLocation = location;
        updateLatLngLabels();
        getAddress();
        update(location);

        if (!isMapCentered) {
            centerMap();
        }
    }

    /**
     * Starts a reverse-geocoding lookup for the current fix unless one is already running.
     */
    private void getAddress() {
        if (currentLocation == null) {
            return;
        }

        if (loadAddress) {
            loadAddress = false;
            // Runs on the thread pool so the network lookup stays off the main thread; latitude
            // and longitude arrive as params[0] and params[1].
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentLocation.getLatitude(), currentLocation.getLongitude());
        }
    }

    /**
     * Reverse-geocodes one coordinate pair into a single display line; doInBackground runs on a
     * worker thread, and onPostExecute runs on the main thread, where the label is updated.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {
        @Override
        protected String doInBackground(Double... params) {
            // Offline, the lookup is skipped, and the empty result leaves any earlier address on
            // screen.
            if (isOnline()) {
                try {
                    double latitude = params[0];
                    double longitude = params[1];

                    List<Address> addresses;
                    // Only the best match is requested; a null or empty list gives an empty result.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);

                    if (addresses == null || addresses.size() == 0) {
                        return "";
                    }

                    Address address = addresses.get(0);

                    String addresLine = address.getAddressLine(0);
                    String addrArea = address.getAdminArea();
                    String addrLocality = address.getLocality();
                    String addrCountry = address.getCountryName();
                    String addrPostal = address.getPostalCode();

                    String addrFull = "";

                    // The first address line is preferred unless it is exactly Unnamed Road.
                    // Otherwise the non-empty area, locality, country and postal code are joined
                    // with commas: for area X and country Y only, this builds "X, Y, " and then
                    // trims it to "X, Y".
                    if (addresLine != null && addresLine.length() > 0 && !addresLine.contentEquals("Unnamed Road")) {
                        addrFull += addresLine;
                    } else {
                        if (addrArea != null && addrArea.length() > 0) {
                            addrFull += addrArea;
                            addrFull += ", ";
                        }

                        if (addrLocality != null && addrLocality.length() > 0) {
                            addrFull += addrLocality;
                            addrFull += ", ";
                        }

                        if (addrCountry != null && addrCountry.length() > 0) {
                            addrFull += addrCountry;
                            addrFull += ", ";
                        }

                        if (addrPostal != null && addrPostal.length() > 0) {
                            addrFull += addrPostal;
                            addrFull += ", ";
                        }

                        // drop the trailing ", "
                        if (addrFull.length() > 0) {
                            addrFull = addrFull.substring(0, addrFull.length() - 2);
                        }
                    }

                    return addrFull;
                } catch (Exception e) {
                    // Any exception from the geocoder becomes an empty result, so the task still
                    // completes and resets loadAddress.
                    e.printStackTrace();
                    return "";
                }

            } else {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Removes the placeholder wherever it still appears, including inside a longer first
            // address line. The longer forms are replaced first so no stray comma is left:
            // "Unnamed Road, X" becomes "X".
            result = result.replace("Unnamed Road, ", "");
            result = result.replace("Unnamed Road,", "");
            result = result.replace("Unnamed Road", "");
            // Reset before the view check, so the next fix can start a new lookup even if the
            // label is gone.
            loadAddress = true;

            if (txtAddress != null) {
                if (result.length() > 0) {
                    txtAddress.setText(result);
                    txtAddress.setVisibility(View.VISIBLE);
                } else {
                    // An empty result keeps the last known address; the label is hidden only if it
                    // never showed one.
                    if (txtAddress.getText().length() == 0) {
                        txtAddress.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionGranted = false;
        // Request code 100 matches requestCameraPermissions; other codes are ignored.
        switch (requestCode) {
            case 100:
                // An interrupted request gives no results and counts as denied.
                permissionGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }

                if (permissionGranted) {
                    startActivity(new Intent(getActivity(), CameraActivity.class));
                } else {
                    // When access is denied, the explanation dialog offers to ask again.
                    showGotItDialog();
                }
                break;
        }
    }

    private void requestCameraPermissions() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
    }

    /**
     * Measures the width of the visible map along its middle latitude, from the west edge to the
     * east edge, and shows it as a scale.
     */
    private void calcDistance() {
        try {
            VisibleRegion vr = mMap.getProjection().getVisibleRegion();
            double left = vr.latLngBounds.southwest.longitude;
            double top = vr.latLngBounds.northeast.latitude;
            double right = vr.latLngBounds.northeast.longitude;
            double bottom = vr.latLngBounds.southwest.latitude;

            Location locA = new Location("left");
            locA.setLatitude(vr.latLngBounds.getCenter().latitude);
            locA.setLongitude(left);

            Location locB = new Location("right");
            locB.setLatitude(vr.latLngBounds.getCenter().latitude);
            locB.setLongitude(right);

            float distance = locA.distanceTo(locB);

            // Metric shows whole meters up to 1000 and kilometres above that, so 1000 m shows
            // "1000 m" while 1001 m takes the km branch. Imperial shows miles once the truncated
            // mile count reaches 1, and whole feet below that.
            if (AppManager.getInstance().isMetric) {
                if (distance <= 1000) {
                    txtDistance.setText(String.format("%d m", (int) distance));
                } else {
                    double dist = UnitConverter.meterToKm(distance);
                    txtDistance.setText(String.format("%s km", stringDistance(dist)));
                }
            } else {
                double dist = UnitConverter.meterToMiles(distance);
                if ((int) dist > 0) {
                    txtDistance.setText(String.format("%s miles", stringDistance(dist)));
                } else {
                    double feet = UnitConverter.meterToFeet(distance);
                    txtDistance.setText(String.format("%d feet", (int) feet));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats with at most two fraction digits, rounding up and without grouping, in the device
     * locale: 1.231 becomes 1.24 and 1234.5 stays 1234.5.
     */
    private String stringDistance(double distance) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        format.setRoundingMode(RoundingMode.UP);
        format.setGroupingUsed(false);
        return format.format(distance);
    }

    /**
     * Moves the camera to the current fix at zoom 16. If no location is known or the map is not
     * ready, the exception is caught and isMapCentered stays false, so the next fix tries again.
     */
    private void centerMap() {
        try {
            if(currentLocation == null) {
                currentLocation = mMap.getMyLocation();
            }

            LatLng position = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
            isMapCentered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows coordinates in the saved format: 0 uses the DMS converters, 1 the DMM converter, and 2
     * plain decimal degrees with six fraction digits.
     */
    private void updateLatLngLabels() {
        // The views are unbound if this runs before onViewCreated; then nothing happens.
        if (txtLat != null && txtLng != null) {
            try {
                if(currentLocation == null) {
                    currentLocation = mMap.getMyLocation();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no fix from either source, placeholders are shown.
            if(currentLocation == null) {
                txtLat.setText("--:--");
                txtLng.setText("--:--");
                return;
            }

            switch (AppManager.getInstance().cordType) {
                case 0:
                    txtLat.setText(UnitConverter.convertLatitudeToDMS(currentLocation.getLatitude()));
                    txtLng.setText(UnitConverter.convertLongitudeToDMS(currentLocation.getLongitude()));
                    break;
                case 1:
                    txtLat.setText(UnitConverter.convertCoordinateToDMM(currentLocation.getLatitude()));
                    txtLng.setText(UnitConverter.convertCoordinateToDMM(currentLocation.getLongitude()));
                    break;
                case 2:
                    txtLat.setText(String.format(Locale.US, "%f°", currentLocation.getLatitude()));
                    txtLng.setText(String.format(Locale.US, "%f°", currentLocation.getLongitude()));
                    break;
            }
        }
    }

    /**
     * Handles one fix in three stages: camera follow when isTrackOn, the speed label always, and
     * path drawing with trip distance only while isTracking.
     */
    private void update(Location location) {
        if(location == null) {
            return;
        }

        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        float zoomLevel = 18.0f;

        if (isTrackOn) {
            if (mMap != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel));
            }
        }

        if (AppManager.getInstance().isMetric) {
            // getSpeed is in meters per second and is converted for display with one decimal and a
            // smaller unit suffix.
            txtSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToKmh(location.getSpeed())), "KM/H"));
        } else {
            txtSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToMph(location.getSpeed())), "MPH"));
        }

        if(!isTracking) {
            return;
        }

        // The first recorded fix after startTracking only becomes the anchor and, once per
        // session, gets the start marker. If the map is not ready yet, the anchor stays null and
        // the next fix tries again.
        if (prevLatLng == null) {
            if (mMap != null) {
                prevLatLng = position;

                if(needToSetStartPoint) {
                    needToSetStartPoint = false;
                    mMap.addMarker(new MarkerOptions()
                            .title("Starting point")
                            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sm_ic_pin)))
                            .position(new LatLng(location.getLatitude(), location.getLongitude())));
                }
            }
        } else if (mMap != null && (prevLatLng.latitude != position.latitude ||
                prevLatLng.longitude != position.longitude)) {
            // A segment is drawn only when the position changed, so a stationary device adds
            // nothing; each segment is a separate two-point polyline from the anchor, which then
            // moves to the new position.
            mMap.addPolyline(new PolylineOptions().add(prevLatLng, position).width(6).color(Color.BLUE).visible(true));
            prevLatLng = position;
        }

        if (getActivity() != null) {
            // Trip distance comes from the host activity, which must be an SMMainActivity; it is
            // shown with two decimals in km or miles.
            double distance = ((SMMainActivity) getActivity()).getDistanceInMeters();

            if (AppManager.getInstance().isMetric) {
                double dis = UnitConverter.meterToKm(distance);
                txtTrackDistance.setText(getSpannableString(String.format(Locale.US, "%.2f", dis), "KM"));
            } else {
                double dis = UnitConverter.meterToMiles(distance);
                txtTrackDistance.setText(getSpannableString(String.format(Locale.US, "%.2f", dis), "MIL"));
            }
        }
    }

    private SpannableString getSpannableString(String firstPart, String secondPart) {
        SpannableString str = new SpannableString(firstPart + secondPart);
        // Only the unit suffix is shrunk to 76%; for "12.3" + "KM/H" the span covers indices 4 to 8.
        str.setSpan(new RelativeSizeSpan(0.76f), firstPart.length(), firstPart.length() + secondPart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    /**
     * Recording starts with the next fix passed to updateLocation; centering here only moves the
     * camera.
     */
    public void startTracking() {
        isTracking = true;
        centerMap();
    }

    public void stopTracking() {
        isTracking = false;
        // Clearing the anchor makes the next start begin a fresh line; clear() removes every
        // polyline and marker, so the next start sets its starting point again.
        prevLatLng = null;
        needToSetStartPoint = true;

        if (mMap != null) {
            mMap.clear();
        }
    }

    /**
     * Checked by the background task before geocoding; a connecting network counts as online, and
     * if the fragment has no context the exception is caught and it reports offline.
     */
    public boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = null;

            if (cm != null) {
                netInfo = cm.getActiveNetworkInfo();
            }

            return netInfo != null && netInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cycles the map type from standard to satellite to hybrid to terrain and back to standard,
     * labelling the button with the new type; any other type is left unchanged. If the map is not
     * ready, it waits for it and then repeats the click once.
     */
    public void mapTypeClicked() {
        if (mMap == null) {
            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(@NonNull GoogleMap googleMap) {
                        mMap = googleMap;
                        mapTypeClicked();
                    }
                });
            }
            return;
        }

        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                btnMapType.setText("Satellite");
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                btnMapType.setText("Hybrid");
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                btnMapType.setText("Terrain");
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                btnMapType.setText("Standard");
                break;
        }
    }

    /**
     * Full-screen translucent dialog shown after a denied camera request; Got it dismisses it and
     * asks again, while close only cancels.
     */
    private void showGotItDialog() {
        final Dialog dlg = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        dlg.setContentView(R.layout.dialog_got_it);

        dlg.findViewById(R.id.gotItBtn).setOnClickListener(v -> {
                dlg.dismiss();
                requestCameraPermissions();
        });

        dlg.findViewById(R.id.closeBtn).setOnClickListener(v -> dlg.cancel());

        dlg.setOnCancelListener(dialog -> {

        });

        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#AA000000")));
        dlg.show();
    }

    @Override
    public void onPause() {
        // Stops compass updates while the fragment is paused; onResume restarts them.
        super.onPause();
        if(compass != null) {
            compass.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(compass != null) {
            compass.start();
        }
    }
}
