/*
 * Shows one saved Track, found by the "id" extra: its summary figures in the chosen unit system
 * and, on a Google map, its path as a polyline with start and end markers plus the saved pins.
 * onCreate loads the row, fills the text views and asks for the map asynchronously; onMapReady
 * later parses the stored JSON point and pin arrays, draws them through reloadPins and fits the
 * camera to the path. Each pin marker's title is that pin's index in arrPins, and the info window,
 * rename and remove actions parse it back to find the JSON object. Rename and remove write the
 * whole pin list back into the track and save it. Tapping a pin's info window stores currentMarker
 * and fades in laySheet, whose buttons act on that marker; share sends a map snapshot with a text
 * summary, and every camera idle refreshes the grid scale label.
 */
package com.elnoro.smarttools.ler;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.ler.models.Track;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.utils.JsonParser;
import com.elnoro.smarttools.utils.JsonUtils;
import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;
import com.elnoro.smarttools.widgets.GridView;

import java.io.ByteArrayOutputStream;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map-ready and camera-idle callbacks itself, so the map reports to this activity
 * once it exists and after every pan or zoom.
 */
public class LerLibItemDetailActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    /**
     * Passed with the storage permission request; onRequestPermissionsResult matches it to retry
     * the share once the permission is granted.
     */
    private static final int REQUEST_CODE_STORAGE = 136;
    private TextView txtDistance;
    private TextView txtTime;
    private TextView txtAvgSpeed;
    private TextView txtMinAlt;
    private TextView txtMaxAlt;
    /**
     * Action sheet for the selected pin: an info window click makes it visible and fades it in,
     * and a tap on it fades it out and hides it. Rename and remove close it by calling
     * performClick on it.
     */
    private View laySheet;
    private View layMap;
    /**
     * Stays null until onMapReady, so the click handlers check it before use.
     */
    private GoogleMap mMap;
    /**
     * Loaded by id in onCreate, which finishes the activity if no row matches, so later code uses
     * it without a null check.
     */
    private Track track;
    /**
     * Recorded path, parsed from track.arrPoints in onMapReady's delayed task; null until that
     * task runs.
     */
    private List<LatLng> arrPositions;
    /**
     * Saved pins as JSON objects read by the keys name, lat, lng and altitude. A pin's position in
     * this list is its marker title, so removing one shifts the later indices and reloadPins must
     * run to retitle the markers.
     */
    private ArrayList<JSONObject> arrPins;
    private GridView gridView;
    private TextView txtMapDistance;
    /**
     * Marker the action sheet acts on: set by an info window click, and also by reloadPins, which
     * leaves it on the last pin it adds.
     */
    private Marker currentMarker;
    private TextView btnMapType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ler_activity_lib_item_detail);

        if (getIntent() == null) {
            finish();
            return;
        }

        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        // getLong yields 0 when the extra is absent; the lookup below then ends the activity
        // unless a row has that Id.
        final long trackId = extras.getLong("id");
        track = new Select().from(Track.class).where("Id = ?", trackId).executeSingle();
        if (track == null) {
            finish();
            return;
        }

        // init
        laySheet = findViewById(R.id.laySheet);
        layMap = findViewById(R.id.layMap);
        txtDistance = findViewById(R.id.txtDistance);
        txtTime = findViewById(R.id.txtTime);
        txtAvgSpeed = findViewById(R.id.txtAvgSpeed);
        txtMinAlt = findViewById(R.id.txtMinAlt);
        txtMaxAlt = findViewById(R.id.txtMaxAlt);
        gridView = findViewById(R.id.gridView);
        txtMapDistance = findViewById(R.id.txtGridDistance);
        btnMapType = findViewById(R.id.btnMapType);

        // init info
        initInfo();


        // map
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapLibDetail);
        // The callback arrives later, so everything that needs the map waits for onMapReady.
        mapFragment.getMapAsync(this);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without write permission (only needed before Android 11, see hasPermission) the
                // click asks for it and stops; onRequestPermissionsResult clicks this button again
                // once it is granted.
                if (!hasPermission()) {
                    String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                    ActivityCompat.requestPermissions(LerLibItemDetailActivity.this, permissions, REQUEST_CODE_STORAGE);
                    return;
                }

                if (mMap == null) {
                    return;
                }

                // The snapshot is delivered asynchronously. The callback saves it as a PNG through
                // getImageUri and attaches shareInfo's text; any failure is only logged.
                mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {
                        try {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("image/png");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, getImageUri(LerLibItemDetailActivity.this, snapshot));
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareInfo());
                            startActivity(Intent.createChooser(shareIntent, "Share"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });

        btnMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapTypeClicked();
            }
        });

        findViewById(R.id.btnZoomIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mMap == null) {
                        return;
                    }

                    mMap.animateCamera(CameraUpdateFactory.zoomIn());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        findViewById(R.id.btnZoomOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mMap == null) {
                        return;
                    }
                    mMap.animateCamera(CameraUpdateFactory.zoomOut());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        findViewById(R.id.gridButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gridView.toggleShowOnlyTarget();
            }
        });

        laySheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is added right after start but still receives the end event,
                // because the fade runs over later frames. Hiding at the end stops the invisible
                // sheet from catching taps.
                ObjectAnimator animator = ObjectAnimator.ofFloat(laySheet, "alpha", 0f);
                animator.start();
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        laySheet.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }
        });

        findViewById(R.id.btnRename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNameDialog();
            }
        });

        findViewById(R.id.btnRemovePin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePin();
            }
        });

        // Goes only to receivers registered with this app's LocalBroadcastManager for
        // NVApplication.SHOW_AD.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    /**
     * Fills the summary views in metric or imperial units. Each value's unit suffix is shrunk to
     * 61.6% by a span that covers exactly that suffix. Example: 5000 m over 0.5 hours in metric
     * shows "5.00 km", where the last two characters are shrunk, and "10.0km/h", where the last
     * four are shrunk.
     */
    private void initInfo() {
        float hours = AppManager.getInstance().getHours(track.elapsedTimeInMilliSeconds);

        if (AppManager.getInstance().isMetric) {
            double distance = UnitConverter.meterToKm(track.distanceInMeters);
            final SpannableString spannable = new SpannableString(String.format(Locale.US, "%.2f %s", distance, "km"));
            spannable.setSpan(new RelativeSizeSpan(0.616f), spannable.length() - 2, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtDistance.setText(spannable);

            // When the elapsed hours are zero the speed shows 0 rather than the result of dividing
            // by zero.
            double avg = hours == 0 ? 0 : distance / hours;
            final SpannableString avgSpan = new SpannableString(String.format(Locale.US, "%.1f%s", avg, "km/h"));
            avgSpan.setSpan(new RelativeSizeSpan(0.616f), avgSpan.length() - 4, avgSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAvgSpeed.setText(avgSpan);

            // Metric altitudes are shown in metres with an "M" suffix, so the span covers only the
            // last character.
            final SpannableString minSpan = new SpannableString(String.format(Locale.US, "%.1f M", track.minAltitude));
            minSpan.setSpan(new RelativeSizeSpan(0.616f), minSpan.length() - 1, minSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMinAlt.setText(minSpan);

            final SpannableString maxSpan = new SpannableString(String.format(Locale.US, "%.1f M", track.maxAltitude));
            maxSpan.setSpan(new RelativeSizeSpan(0.616f), maxSpan.length() - 1, maxSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMaxAlt.setText(maxSpan);
        } else {
            // Imperial units: the distance is in miles with the three-character "mil" suffix, and
            // altitudes are converted to feet with "FT".
            double distance = UnitConverter.meterToMiles(track.distanceInMeters);
            final SpannableString spannable = new SpannableString(String.format(Locale.US, "%.2f %s", distance, "mil"));
            spannable.setSpan(new RelativeSizeSpan(0.616f), spannable.length() - 3, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtDistance.setText(spannable);

            double avg = hours == 0 ? 0 : distance / hours;
            final SpannableString avgSpan = new SpannableString(String.format(Locale.US, "%.1f%s", avg, "mph"));
            avgSpan.setSpan(new RelativeSizeSpan(0.616f), avgSpan.length() - 3, avgSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAvgSpeed.setText(avgSpan);

            final SpannableString minSpan = new SpannableString(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(track.minAltitude)));
            minSpan.setSpan(new RelativeSizeSpan(0.616f), minSpan.length() - 2, minSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMinAlt.setText(minSpan);

            final SpannableString maxSpan = new SpannableString(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(track.maxAltitude)));
            maxSpan.setSpan(new RelativeSizeSpan(0.616f), maxSpan.length() - 2, maxSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMaxAlt.setText(maxSpan);
        }

        // timeElapsed is stored already formatted; shareInfo splits this same string on colons.
        txtTime.setText(track.timeElapsed);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // The idle listener makes calcDistance run after every camera move. The adapter and click
        // listener handle pin info windows.
        mMap = googleMap;
        mMap.setOnCameraIdleListener(LerLibItemDetailActivity.this);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setInfoWindowAdapter(adapter);
        setOnInfoWindowClickListener();

        // load the stored track data
        if (track != null) {
            // The Handler is created on the main thread, so the task runs on the UI thread 500 ms
            // later. Inside it, layMap's height is read to size the bounds update.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {

                        // Pins are drawn before the camera is fitted. If a JSON array fails to
                        // parse, the outer catch logs the error and nothing is drawn.
                        arrPositions = JsonUtils.toLatLngList(new JSONArray(track.arrPoints));
                        arrPins = JsonUtils.toList(new JSONArray(track.arrPins));
                        reloadPins();

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (LatLng point : arrPositions) {
                            builder.include(point);
                        }
                        // With no points, build() throws IllegalStateException. The outer catch
                        // logs it after the pins have already been drawn, and the camera is left
                        // where it was.
                        LatLngBounds latLngBounds = builder.build();

                        final int width = getResources().getDisplayMetrics().widthPixels;
                        final int height = layMap.getHeight();
                        // Example: a screen 1080 px wide gives a padding of 129 px around the
                        // fitted path.
                        final int padding = (int) (width * 0.12); // offset from edges of the map 12% of screen width

                        try {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, padding));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);

        }

        // Enable the my-location layer
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mMap.setMyLocationEnabled(true);
    }

    /**
     * Builds the whole info window for pin markers. Start and end markers get null, so the map
     * falls back to getInfoContents, which also returns null, and then shows its default window
     * with the title.
     */
    private GoogleMap.InfoWindowAdapter adapter = new GoogleMap.InfoWindowAdapter() {

        @Override
        public View getInfoWindow(final Marker marker) {
            if (marker.getTitle().contentEquals("Starting Point") || marker.getTitle().contentEquals("End Point")) {
                return null;
            }

            try {
                // The title is the pin's index. A title that is not a number, or an index out of
                // range, is caught below and also results in null.
                final int pos = Integer.parseInt(marker.getTitle());
                final JSONObject object = arrPins.get(pos);

                View v = getLayoutInflater().inflate(R.layout.ler_info_window, null);
                ((TextView) v.findViewById(R.id.txtName)).setText(JsonParser.getString(object, "name"));

                final double lat = JsonParser.getDouble(object, "lat");
                final double lng = JsonParser.getDouble(object, "lng");
                String strLat = "";
                String strLng = "";
                // cordType 0 shows degrees-minutes-seconds, 1 shows degrees with decimal minutes,
                // and any other value shows decimal degrees, for example 12.5 becomes
                // "12.500000°".
                if (AppManager.getInstance().cordType == 0) {
                    strLat = UnitConverter.convertLatitudeToDMS(lat);
                    strLng = UnitConverter.convertLongitudeToDMS(lng);
                } else if (AppManager.getInstance().cordType == 1) {
                    strLat = UnitConverter.convertCoordinateToDMM(lat);
                    strLng = UnitConverter.convertCoordinateToDMM(lng);
                } else {
                    strLat = String.format(Locale.US, "%f\u00B0", lat);
                    strLng = String.format(Locale.US, "%f\u00B0", lng);
                }
                ((TextView)v.findViewById(R.id.txtCoordinates)).setText(String.format("%s    %s", strLat, strLng));

                final double altitude = JsonParser.getDouble(object, "altitude");
                // An altitude of -1 is treated as unknown and left blank. Otherwise metric uses a
                // lower-case "m" here, unlike the "M" in the summary.
                if (altitude == -1) {
                    ((TextView)v.findViewById(R.id.txtAltitude)).setText("");
                } else {
                    if (AppManager.getInstance().isMetric) {
                        ((TextView)v.findViewById(R.id.txtAltitude)).setText(String.format(Locale.US, "%.1f m", altitude));
                    } else {
                        ((TextView)v.findViewById(R.id.txtAltitude)).setText(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(altitude)));
                    }
                }

                return v;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    private void setOnInfoWindowClickListener() {
        // Only pin info windows select a marker. The sheet is made visible before the fade to
        // alpha 1 starts, so the animation can be seen.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker markerinfo) {
                if (markerinfo.getTitle().contentEquals("Starting Point") || markerinfo.getTitle().contentEquals("End Point")) {
                    return;
                }

                try {
                    currentMarker = markerinfo;
                    laySheet.setVisibility(View.VISIBLE);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(laySheet, "alpha", 1f);
                    animator.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void reloadPins() {
        // clear() removes every marker and polyline, so the path, start and end markers are
        // redrawn on each reload.
        mMap.clear();

        if (arrPositions.size() > 0) {
            // The start marker is blue at the first point and the end marker green at the last; a
            // path of one point puts both in the same place.
            mMap.addMarker(new MarkerOptions().title("Starting Point").position(arrPositions.get(0)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
            mMap.addMarker(new MarkerOptions().title("End Point").position(arrPositions.get(arrPositions.size() - 1)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

            mMap.addPolyline(new PolylineOptions().addAll(arrPositions).width(6).color(Color.BLUE).visible(true));
        }

        // With no pins, the method returns early and currentMarker keeps its earlier value.
        if (arrPins.isEmpty()) {
            return;
        }

        for (int i = 0; i < arrPins.size(); i++) {
            final JSONObject object = arrPins.get(i);
            LatLng position = new LatLng(JsonParser.getDouble(object, "lat"),
                    JsonParser.getDouble(object, "lng"));
            MarkerOptions option = new MarkerOptions();
            option.icon(BitmapDescriptorFactory.fromResource(R.drawable.ler_ic_pin));
            option.position(position);
            // The title is the list index that getInfoWindow, showNameDialog and removePin parse
            // back.
            option.title(String.valueOf(i));
            currentMarker = mMap.addMarker(option);
        }
    }

    /**
     * Builds the share text from the views' current text, so units match the screen. Start and end
     * coordinates are always in degrees-minutes-seconds and are added only when there are at least
     * two points; a null path is caught and logged. Example: timeElapsed "01:23:45" becomes
     * "Elapsed Time 01h 23m 45s".
     */
    private String shareInfo() {
        String result = "";

        result += "Avg Speed " + txtAvgSpeed.getText() + "\n";
        result += "Min Altitude " + txtMinAlt.getText() + "\n";
        result += "Max Altitude " + txtMaxAlt.getText() + "\n";

        try {
            if (arrPositions.size() > 1) {

                LatLng start = arrPositions.get(0);
                LatLng end = arrPositions.get(arrPositions.size() - 1);
                result += "Start Lat " +  UnitConverter.convertLatitudeToDMS(start.latitude) + " Lon " + UnitConverter.convertLongitudeToDMS(start.longitude) + "\n";
                result += "End Lat " +  UnitConverter.convertLatitudeToDMS(end.latitude) + " Lon " + UnitConverter.convertLongitudeToDMS(end.longitude) + "\n";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final String[] times = track.timeElapsed.split(":");
        result += "Elapsed Time " + times[0] + "h " + times[1] + "m " + times[2] + "s" + "\n";
        result += "Distance " + txtDistance.getText();

        return result;
    }

    /**
     * Sets the grid scale label to one fifth of the visible east-west span, measured along the
     * center latitude of the view. Example in metric: a 6000 m span gives 1200 m, which is over
     * 1000 and is shown as "1.2 km"; a 5000 m span gives exactly 1000 and is shown as "1000 m".
     */
    private void calcDistance() {
        try {
            final VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

            final double left = visibleRegion.latLngBounds.southwest.longitude;
            final double top = visibleRegion.latLngBounds.northeast.latitude;
            final double right = visibleRegion.latLngBounds.northeast.longitude;
            final double bottom = visibleRegion.latLngBounds.southwest.latitude;

            // The strings passed to Location are only provider labels; only the coordinates are
            // used by distanceTo.
            Location loc1 = new Location("left");
            loc1.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            loc1.setLongitude(left);

            Location loc2 = new Location("right");
            loc2.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            loc2.setLongitude(right);

            final float distance = loc1.distanceTo(loc2) / 5;
            if (!AppManager.getInstance().isMetric) {
                final double miles = UnitConverter.meterToMiles(distance);
                // In imperial units, whole miles are shown with stringDistance. Anything under one
                // mile falls back to whole feet, so 1200 m, about 0.75 miles, is shown as about
                // 3937 feet.
                if ((int)miles > 0) {
                    txtMapDistance.setText(String.format("%s miles", stringDistance(miles)));
                } else {
                    txtMapDistance.setText(String.format(Locale.US, "%d feet", (int)UnitConverter.meterToFeet(distance)));
                }
            } else {
                if (distance <= 1000) {
                    txtMapDistance.setText(String.format(Locale.US, "%d m", (int)distance));
                } else {
                    txtMapDistance.setText(String.format("%s km", stringDistance(UnitConverter.meterToKm(distance))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void centerMap() {
        try {
            LatLng position = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16f));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCameraIdle() {
        calcDistance();
    }

    /**
     * Formats with at most two decimals, rounding up, without grouping and with the default
     * locale's decimal separator. Example: 1.234 gives "1.24" and 1.2 gives "1.2".
     */
    private String stringDistance(final double distValue) {
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setRoundingMode(RoundingMode.UP);
        formatter.setGroupingUsed(false);

        return formatter.format(distValue);
    }

    /**
     * Stores the bitmap in the shared image collection through MediaStore.insertImage and returns
     * a Uri parsed from the returned string. Any exception is logged and null is returned, so the
     * share then carries no stream.
     */
    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            inImage.compress(Bitmap.CompressFormat.PNG, 100, bytes);

            String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
            return Uri.parse(path);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Cycles the map type Normal, Satellite, Hybrid, Terrain and back to Normal, labelling the
     * button with the new type. Any other map type is left unchanged.
     */
    public void mapTypeClicked() {
        if (mMap == null) {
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
     * Reports true on Android 11 and later whatever the grant state, so the share never asks for
     * permission there.
     */
    private boolean hasPermission() {
        // From Android 11 the picture is stored without this permission, which is no longer granted.
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array can arrive when the request is interrupted; it is ignored here.
        if (grantResults.length == 0) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_STORAGE:
                boolean hasGranted = true;
                for (int granted : grantResults) {
                    if (granted != PackageManager.PERMISSION_GRANTED) {
                        hasGranted = false;
                        break;
                    }
                }
                if (hasGranted) {
                    // Re-running the share click continues the share that was paused for the
                    // permission.
                    findViewById(R.id.btnShare).performClick();
                }
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showNameDialog() {
        laySheet.performClick();

        final int pos = Integer.parseInt(currentMarker.getTitle());
        final JSONObject object = arrPins.get(pos);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(LerLibItemDetailActivity.this);
        final EditText edittext = new EditText(LerLibItemDetailActivity.this);
        edittext.setText(JsonParser.getString(object, "name"));
        builder.setMessage("Enter Name");
        builder.setView(edittext);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Looks the pin up again by the same index; it is the same object the dialog was
                // filled from.
                final JSONObject object = arrPins.get(pos);
                try {
                    object.put("name", edittext.getText().toString());
                    currentMarker.showInfoWindow();
                    track.arrPins = new JSONArray(arrPins).toString();
                    track.save();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.setCancelable(false);
        builder.show();
        // After 300 ms the dialog is on screen; a synthetic down/up tap at (0,0) focuses the
        // field, then the cursor is moved to the end of the current name.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // simulate a tap to focus the field, then move the cursor to the end
                edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                edittext.setSelection(edittext.getText().length());
            }
        }, 300);
    }

    /**
     * Removes the selected pin by its title index, redraws so the remaining markers get their new
     * indices as titles, and saves the list. Example: removing pin 1 of pins 0, 1 and 2 turns the
     * old pin 2 into index 1 with title "1".
     */
    public void removePin() {
        laySheet.performClick();

        final int pos = Integer.parseInt(currentMarker.getTitle());
        arrPins.remove(pos);

        reloadPins();

        track.arrPins = new JSONArray(arrPins).toString();
        track.save();
    }

}
