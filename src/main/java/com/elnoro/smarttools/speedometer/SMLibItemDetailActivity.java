/*
 * Shows one saved trip's figures and its route on a Google map. onCreate reads a long "id" extra
 * and loads the matching Trip row with an ActiveAndroid Select, finishing at once if the intent,
 * its extras or the row is missing. It then binds the views, fills the text with initInfo, and
 * asks the map fragment for its map. onMapReady stores the map in mMap and, after a 500 ms delay,
 * parses the trip's JSON points into arrPositions, draws markers and a polyline, and fits the
 * camera. Camera idle events refresh the visible-width label, and sharing combines a map snapshot
 * with shareInfo's text, which reads the already-filled TextViews.
 */
package com.elnoro.smarttools.speedometer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.utils.CustomTypefaceSpan;
import com.elnoro.smarttools.utils.JsonUtils;
import com.elnoro.smarttools.weather_app.Typefaces;
import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;

import java.io.ByteArrayOutputStream;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SMLibItemDetailActivity
        extends AppCompatActivity
        implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    /**
     * Loaded once in onCreate; if no row matches, the activity finishes before any view or map
     * work, so the later code sees it non-null.
     */
    private Trip trip;
    private View layMap;
    private TextView txtDistance, txtTime, txtTravelTime, txtStopTime;
    private TextView txtAvgSpeed, txtMaxSpeed, txtMapDistance, btnMapType;

    /**
     * Null until onMapReady or the callback in mapTypeClicked assigns it; the zoom handlers check
     * for null before use.
     */
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    /**
     * Set only inside the delayed runnable in onMapReady, so it stays null until the map is ready
     * and the trip's JSON has parsed.
     */
    private List<LatLng> arrPositions;
    /**
     * Passed to requestPermissions by the share handler and matched again in
     * onRequestPermissionsResult to replay the share.
     */
    private static final int REQUEST_CODE_STORAGE = 136;

    /**
     * Writes the east-west width of the visible map area into txtMapDistance, in the unit system
     * chosen in AppManager. distanceTo gives meters. Metric uses meters up to and including 1000
     * (1000 gives "1000 m") and km above that. Imperial truncates the mile value to an int and
     * uses miles only when it is at least 1, so 0.9 miles is shown in feet. Any exception, for
     * example when mMap is still null, is printed and the label keeps its old text.
     */
    private void calcDistance() {

        try {
            VisibleRegion vr = mMap.getProjection().getVisibleRegion();
            double left = vr.latLngBounds.southwest.longitude;
            double top = vr.latLngBounds.northeast.latitude;
            double right = vr.latLngBounds.northeast.longitude;
            double bottom = vr.latLngBounds.southwest.latitude;

            // Both points sit on the center latitude, so the result is a horizontal span across
            // the screen and not the diagonal of the bounds.
            Location locationA = new Location("left");
            locationA.setLatitude(vr.latLngBounds.getCenter().latitude);
            locationA.setLongitude(left);

            Location locationB = new Location("right");
            locationB.setLatitude(vr.latLngBounds.getCenter().latitude);
            locationB.setLongitude(right);

            float distance = locationA.distanceTo(locationB);

            if(!AppManager.getInstance().isMetric){

                double distanceInMiles = UnitConverter.meterToMiles(distance);
                int distanceInMilesI = (int) (distanceInMiles);
                if(distanceInMilesI > 0){ // miles

                    // stringDistance and this format both use the default locale, so the decimal
                    // separator can be a comma.
                    txtMapDistance.setText(String.format("%s miles", stringDistance(distanceInMiles)));
                }
                else{ // feet

                    double distanceInFeet = UnitConverter.meterToFeet(distance);
                    txtMapDistance.setText(String.format(Locale.US, "%d feet", (int)distanceInFeet));
                }
            }
            else{
                if(distance <= 1000){ // meter

                    txtMapDistance.setText(String.format(Locale.US, "%d m", (int) (distance)));
                }
                else{ // km

                    double distanceInKilometer = UnitConverter.meterToKm(distance);
                    txtMapDistance.setText(String.format("%s km", stringDistance(distanceInKilometer)));
                }
            }
        }
        catch (Exception ex){

            ex.printStackTrace();
        }
    }

    /**
     * getMyLocation returns null when the my-location layer has no fix or was never enabled; the
     * resulting exception is caught and the camera does not move.
     */
    private void centerMap() {

        try {

            LatLng latLng = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the bitmap to the device's image collection through MediaStore and returns the content
     * URI, or null when insertImage returns null; the share code then sends the text without an
     * image.
     */
    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        if (path == null) {
            return null;
        } else {
            return Uri.parse(path);
        }
    }

    /**
     * A false result makes the share handler request the permission and stop.
     */
    private boolean hasPermission() {

        // From Android 11 the picture is stored without this permission, which is no longer granted.
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Fills the distance, average speed, max speed and three time labels from the loaded trip.
     * Each value's unit suffix is shrunk and set in the font named by R.string.font_arial, and the
     * span start is counted back from the end by the suffix length. For example, "12.34 KM" has
     * length 8, so the span runs from 6 to 8 and covers exactly "KM". Must run after the TextViews
     * are bound.
     */
    private void initInfo() {

        // Hours come from the elapsed and paused milliseconds and are the divisor for both average
        // speeds below.
        float hours = AppManager.getInstance().smGetHours(trip.elapsedTimeInMilliSeconds, trip.pausedTimeInMilliSeconds);

        if(AppManager.getInstance().isMetric) {

            double elapsedKilometer = UnitConverter.meterToKm(trip.distanceInMeters);

            SpannableString elapsedDistanceSB = new SpannableString(String.format(Locale.US, "%.2f %s", elapsedKilometer, "KM"));
            elapsedDistanceSB.setSpan(new RelativeSizeSpan(0.5f), elapsedDistanceSB.length() - 2, elapsedDistanceSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
            elapsedDistanceSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), elapsedDistanceSB.length() - 2, elapsedDistanceSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtDistance.setText(elapsedDistanceSB);

            // A zero divisor gives 0.0 instead of Infinity or NaN. For example, 10 km over 0.5 h
            // gives 20.0 KM/H.
            double avgSpeed = hours == 0 ? 0.0 : (elapsedKilometer / hours);

            SpannableString avgSpeedSB = new SpannableString(String.format(Locale.US, "%.1f %s", avgSpeed, "KM/H"));
            // Offset 4 matches the four characters of "KM/H"; the imperial branch uses 3 for "MPH"
            // and "MIL".
            avgSpeedSB.setSpan(new RelativeSizeSpan(0.75f), avgSpeedSB.length() - 4, avgSpeedSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
            avgSpeedSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), avgSpeedSB.length() - 4, avgSpeedSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtAvgSpeed.setText(avgSpeedSB);

            SpannableString maxSpeedSB = new SpannableString(String.format(Locale.US, "%.1f %s", UnitConverter.mpsToKmh(trip.maxSpeed), "KM/H"));
            maxSpeedSB.setSpan(new RelativeSizeSpan(0.75f), maxSpeedSB.length() - 4, maxSpeedSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
            maxSpeedSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), maxSpeedSB.length() - 4, maxSpeedSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtMaxSpeed.setText(maxSpeedSB);
        }
        else {

            double elapsedMiles = UnitConverter.meterToMiles(trip.distanceInMeters);
            SpannableString elapsedDistanceSB = new SpannableString(String.format(Locale.US, "%.2f %s", elapsedMiles,"MIL"));
            elapsedDistanceSB.setSpan(new RelativeSizeSpan(0.5f), elapsedDistanceSB.length() - 3, elapsedDistanceSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
            elapsedDistanceSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), elapsedDistanceSB.length() - 3, elapsedDistanceSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtDistance.setText(elapsedDistanceSB);

            double avgSpeed = hours == 0 ? 0.0 : (elapsedMiles / hours);

            SpannableString avgSpeedSB = new SpannableString(String.format(Locale.US, "%.1f %s", avgSpeed, "MPH"));
            avgSpeedSB.setSpan(new RelativeSizeSpan(0.75f), avgSpeedSB.length() - 3, avgSpeedSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
            avgSpeedSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), avgSpeedSB.length() - 3, avgSpeedSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtAvgSpeed.setText(avgSpeedSB);

            SpannableString maxSpeedSB = new SpannableString(String.format(Locale.US, "%.1f %s", UnitConverter.mpsToMph(trip.maxSpeed), "MPH"));
            maxSpeedSB.setSpan(new RelativeSizeSpan(0.75f), maxSpeedSB.length() - 3, maxSpeedSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
            maxSpeedSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), maxSpeedSB.length() - 3, maxSpeedSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtMaxSpeed.setText(maxSpeedSB);
        }

        // The value must split on ':' into at least three parts. Fewer makes timeParts[2] throw, and
        // nothing in initInfo catches it, so onCreate fails.
        String[] timeParts = trip.timeElapsed.split(":");
        // The fixed span offsets assume each part is exactly two characters. "01h 02min 03sec" has
        // length 15, and 2-3, 6-9 and 12-15 cover "h", "min" and "sec". Parts of other widths
        // shift the text under the spans, and a string shorter than 15 characters makes setSpan
        // throw.
        SpannableString elapsedTimeSB = new SpannableString(String.format(Locale.US, "%sh %smin %ssec", timeParts[0], timeParts[1], timeParts[2]));

        elapsedTimeSB.setSpan(new RelativeSizeSpan(0.5f), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
        elapsedTimeSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        elapsedTimeSB.setSpan(new RelativeSizeSpan(0.5f), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
        elapsedTimeSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        elapsedTimeSB.setSpan(new RelativeSizeSpan(0.5f), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
        elapsedTimeSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtTime.setText(elapsedTimeSB);

        // Same layout and the same two-character, three-part requirement as the elapsed time,
        // applied to the stop time.
        timeParts = trip.timeStop.split(":");
        elapsedTimeSB = new SpannableString(String.format(Locale.US, "%sh %smin %ssec", timeParts[0], timeParts[1], timeParts[2]));

        elapsedTimeSB.setSpan(new RelativeSizeSpan(0.5f), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
        elapsedTimeSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        elapsedTimeSB.setSpan(new RelativeSizeSpan(0.5f), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
        elapsedTimeSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        elapsedTimeSB.setSpan(new RelativeSizeSpan(0.5f), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
        elapsedTimeSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtStopTime.setText(elapsedTimeSB);

        // Same layout again, for the travel time.
        timeParts = trip.timeTravel.split(":");
        elapsedTimeSB = new SpannableString(String.format(Locale.US, "%sh %smin %ssec", timeParts[0], timeParts[1], timeParts[2]));

        elapsedTimeSB.setSpan(new RelativeSizeSpan(0.5f), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
        elapsedTimeSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        elapsedTimeSB.setSpan(new RelativeSizeSpan(0.5f), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
        elapsedTimeSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        elapsedTimeSB.setSpan(new RelativeSizeSpan(0.5f), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
        elapsedTimeSB.setSpan(new CustomTypefaceSpan("", (Typefaces.get(this, getString(R.string.font_arial)))), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtTravelTime.setText(elapsedTimeSB);
    }

    /**
     * Builds the plain text sent with the shared image. Concatenating the TextViews' text keeps
     * only the characters, not the spans. The start and end coordinates are added only when the
     * route has at least two points. If arrPositions is still null, the exception is caught and
     * those lines are left out, while the speed, time and distance lines remain.
     */
    private String shareInfo() {

        String msg = "Avg Speed ";
        msg += txtAvgSpeed.getText() + "\n";

        msg += "Max Speed ";
        msg += txtMaxSpeed.getText() + "\n";

        try {

            if (arrPositions.size() > 1) {

                LatLng startPoint = arrPositions.get(0);
                LatLng endPoint = arrPositions.get(arrPositions.size() - 1);

                msg += "Start Lat " + UnitConverter.convertLatitudeToDMS(startPoint.latitude) + " Lon " + UnitConverter.convertLongitudeToDMS(startPoint.longitude) + '\n';
                msg += "End Lat " + UnitConverter.convertLatitudeToDMS(endPoint.latitude) + " Lon " + UnitConverter.convertLongitudeToDMS(endPoint.longitude) + '\n';
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        // Splits timeElapsed again and needs the same three parts as initInfo, but writes the
        // units as "h", "m" and "s".
        String[] timeParts = trip.timeElapsed.split(":");
        msg += "Elapsed Time " + timeParts[0] + "h " + timeParts[1] + "m " + timeParts[2] + "s" + '\n';
        msg += "Distance " + txtDistance.getText();

        return msg;
    }

    /**
     * Used for both km and miles. It keeps at most 2 fraction digits,
     * rounds up and never groups thousands. For example, 1.231 gives "1.24" and 1234.5 gives
     * "1234.5".
     */
    private String stringDistance(double distance) {

        // The default-locale instance decides the decimal separator.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        nf.setRoundingMode(RoundingMode.UP);
        nf.setGroupingUsed(false);
        return nf.format(distance);
    }

    /**
     * Steps the map type in the order standard, satellite, hybrid, terrain, then back to standard,
     * and labels the button with the new type. If the map is not ready yet, it requests it and
     * calls itself again from the callback. With no fragment it does nothing.
     */
    public void mapTypeClicked() {

        if (mMap == null) {

            if (mapFragment == null) {

                return;
            }

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    mMap = googleMap;
                    mapTypeClicked();
                }
            });
            return;
        }

        // A type outside these four cases, such as MAP_TYPE_NONE, matches no case and is left
        // unchanged.
        int mapType = mMap.getMapType();

        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL: {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                btnMapType.setText("Satellite");
                break;
            }
            case GoogleMap.MAP_TYPE_SATELLITE: {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                btnMapType.setText("Hybrid");
                break;
            }
            case GoogleMap.MAP_TYPE_HYBRID: {
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                btnMapType.setText("Terrain");
                break;
            }
            case GoogleMap.MAP_TYPE_TERRAIN: {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                btnMapType.setText("Standard");
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {

        // super finishes the activity first; the local broadcast is then sent, as it is in
        // onCreate.
        super.onBackPressed();

        Intent intentAdLoader = new Intent(NVApplication.SHOW_AD);
        LocalBroadcastManager.getInstance(SMLibItemDetailActivity.this).sendBroadcast(intentAdLoader);
    }

    /**
     * Runs after every camera movement settles, including the bounds animation in onMapReady, so
     * the width label follows zoom and pan.
     */
    @Override
    public void onCameraIdle() {

        calcDistance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_activity_lib_item_detail);

        // Sent before the intent checks, so it goes out even when the activity finishes right
        // away.
        Intent intentAdLoader = new Intent(NVApplication.SHOW_AD);
        LocalBroadcastManager.getInstance(SMLibItemDetailActivity.this).sendBroadcast(intentAdLoader);

        if (getIntent() == null) {
            finish();
            return;
        }

        if (getIntent().getExtras() == null) {
            finish();
            return;
        }

        // A missing "id" key reads as 0.
        long tripId = getIntent().getExtras().getLong("id");

        // executeSingle returns null when no row matches, which leads to finish below.
        trip = new Select().from(Trip.class).where("Id = ?", tripId).executeSingle();
        if (trip == null) {
            finish();
            return;
        }

        layMap = findViewById(R.id.layMap);
        txtDistance = findViewById(R.id.txtDistance);
        txtTime = findViewById(R.id.txtTime);
        txtTravelTime = findViewById(R.id.txtTravelTime);
        txtStopTime = findViewById(R.id.txtStopTime);
        txtAvgSpeed = findViewById(R.id.txtAvgSpeed);
        txtMaxSpeed = findViewById(R.id.txtMaxSpeed);
        txtMapDistance = findViewById(R.id.txtMapDistance);
        btnMapType = findViewById(R.id.btnMapType);

        // Called after the findViewById calls, because it writes to those fields.
        initInfo();

        // The cast assumes the layout declares mapLibDetail as a SupportMapFragment; onMapReady
        // receives the result.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapLibDetail);
        mapFragment.getMapAsync(this);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // On first use the permission is requested and the click ends;
                    // onRequestPermissionsResult clicks the button again once the permission is
                    // granted.
                    if (!hasPermission()) {

                        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(SMLibItemDetailActivity.this, permissions, REQUEST_CODE_STORAGE);
                        return;
                    }

                    // The snapshot arrives asynchronously as a bitmap, so the intent is built and
                    // launched inside the callback.
                    mMap.snapshot(bitmap -> {
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("image/png");
                        Uri uri = getImageUri(SMLibItemDetailActivity.this, bitmap);
                        if (uri != null) {
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        // shareInfo runs when the snapshot arrives, so it reads the labels and
                        // route as they are then.
                        share.putExtra(Intent.EXTRA_TEXT, shareInfo());

                        SMLibItemDetailActivity.this.startActivity(Intent.createChooser(share, "Share"));
                    });
                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            }
        });

        btnMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mapTypeClicked();
            }
        });

        findViewById(R.id.btnZoomIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    if (mMap != null) {

                        mMap.animateCamera(CameraUpdateFactory.zoomIn());
                    }
                }
                catch (Exception ex){

                    ex.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnZoomOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    if (mMap != null) {

                        mMap.animateCamera(CameraUpdateFactory.zoomOut());
                    }
                }
                catch (Exception ex){

                    ex.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnCurrentLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                centerMap();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // From here on the zoom buttons, the map-type button and the share snapshot can use the
        // map.
        mMap = googleMap;

        // Hooks onCameraIdle, which recomputes the visible-width label.
        mMap.setOnCameraIdleListener(this);

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (trip != null) {

            // layMap.getHeight() is read inside this runnable, so the map container has to be laid
            // out by then; the 500 ms delay allows for that.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {

                        // A parse error, or an empty point list that makes get(0) throw, is caught
                        // by the outer handler, and nothing is drawn.
                        JSONArray arrPoints = new JSONArray(trip.arrPoints);
                        arrPositions = JsonUtils.toLatLngList(arrPoints);

                        // The first point gets a blue start marker and the last point a green end
                        // marker; with a single point both markers sit on the same spot.
                        mMap.addMarker(new MarkerOptions()
                                .title("Start point")
                                .position(arrPositions.get(0))
                                .icon(BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));

                        mMap.addMarker(new MarkerOptions()
                                .title("End point")
                                .position(arrPositions.get(arrPositions.size() - 1))
                                .icon(BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

                        PolylineOptions routeOptions = new PolylineOptions()
                                .addAll(arrPositions)
                                .width(6)
                                .color(Color.BLUE)
                                .visible(true);

                        mMap.addPolyline(routeOptions);

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (LatLng position : arrPositions) {
                            builder.include(position);
                        }

                        LatLngBounds bounds = builder.build();
                        int width = getResources().getDisplayMetrics().widthPixels;
                        int height = layMap.getHeight();
                        // Padding is 12% of the screen width; for 1080 px, 1080 * 0.12 = 129.6,
                        // which truncates to 129 px.
                        int padding = (int) (width * 0.12);

                        try {

                            // A separate catch around the camera move keeps the markers and
                            // polyline drawn even if the bounds update fails.
                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));

                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }

                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }
                }
            }, 500);
        }

        // check permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Reached only when fine or coarse location is granted; otherwise the my-location layer
        // stays off, and centerMap finds no location.
        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the storage request from the share button is handled here.
        if (requestCode == REQUEST_CODE_STORAGE) {

            boolean hasPermission = true;
            // Any denied entry clears the flag. An empty result array leaves it true, and the
            // replayed click then runs its own permission check.
            for (int permission : grantResults) {

                if (permission != PackageManager.PERMISSION_GRANTED) {

                    hasPermission = false;
                    break;
                }
            }

            if (hasPermission) {

                // Replays the share click listener, which now passes the permission check and
                // takes the snapshot.
                findViewById(R.id.btnShare).performClick();
            }
        }
    }
}
