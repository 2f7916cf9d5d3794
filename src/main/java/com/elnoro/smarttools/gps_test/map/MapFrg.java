/*
 * Shows a sky plot of the satellites the device reports, drawn over a compass dial that turns with
 * the device heading, next to a Google map centred on the latest location and a two-page ViewPager
 * whose current page index is sent to the host activity for copy and share. On API 24 and up,
 * satellite data arrives through a GnssStatus.Callback; below that it arrives through the older
 * GpsStatus listener. Both paths build SatelliteInfo lists, drop satellites with no signal or
 * whose constellation switch on the host activity is off, and pass the list to addViews, which
 * rebuilds the overlay. Location is seeded from the newer of the GPS and network last-known fixes,
 * then taken from GPS updates once a second, sent to the activity and used to re-centre the map.
 * The compass, location and satellite listeners start in onResume and are removed in onPause and
 * onStop.
 */
package com.elnoro.smarttools.gps_test.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.gps_test.GpsTestMainActivity;
import com.elnoro.smarttools.gps_test.common.Enums;
import com.elnoro.smarttools.gps_test.map.view_pager.FragmentAdapter;
import com.elnoro.smarttools.gps_test.model.SatelliteInfo;
import com.elnoro.smarttools.utils.Compass;

import java.util.ArrayList;
import java.util.Iterator;

public class MapFrg extends Fragment implements View.OnClickListener, GpsStatus.Listener, OnMapReadyCallback {

    /**
     * Square compass dial, sized in setHeight and rotated by adjustArrow against the heading.
     */
    private RelativeLayout compassLyt;
    /**
     * Holds one inflated item per shown satellite; addViews empties and refills it on every status
     * update, and adjustArrow walks its children.
     */
    private RelativeLayout insertSatelsLyt;
    private ViewPager viewPager;
    private FragmentAdapter adapter;
    private TextView mapTitle;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private ImageView leftCycle;
    private ImageView rightCycle;
    private ImageView mapIcon;
    private LinearLayout copyLyt;
    private LinearLayout shareLyt;

    /**
     * Side of the compass in pixels, set by setHeight to 80% of the display width; while it is 0
     * every satellite is placed at the centre.
     */
    private int compassSize;
    private Compass compass;
    /**
     * Last heading handed to adjustArrow, used as the start angle of the next rotation so each
     * animation continues from where the previous one ended.
     */
    private float currentAzimuth;
    private LocationManager locationManager;
    /**
     * Latest non-null location seen by locationListener; onMapReady moves the camera only once
     * this is set.
     */
    private Location curLocation = null;

    private GoogleMap googleMap;
    private MapView mapView;
    /**
     * Camera target, replaced with the coordinates of curLocation each time onMapReady runs with a
     * known location.
     */
    private LatLng mapLocation = new LatLng(-33.87365, 151.20689);

    /**
     * Host activity from onAttach; it supplies the constellation switches, the PRN lists and
     * scheduleTask used throughout.
     */
    private GpsTestMainActivity context;
    /**
     * Cached so onCreateView inflates and wires the views only once per fragment instance; later
     * calls return the same view tree.
     */
    private View rootView;
    private LayoutInflater layoutInflater;
    Picasso picasso = Picasso.get();
    /**
     * Posts locationRunnable for the one-second location retry; pending posts are removed in
     * onPause and onStop.
     */
    private Handler locationHandler = new Handler();


    /**
     * Any host that is not a GpsTestMainActivity makes the cast throw; the exception is recorded
     * and context stays null, so later calls fail inside their own try blocks.
     */
    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            this.context = (GpsTestMainActivity) context;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.fragment_map, container, false);
                // Inflater that addViews uses for each satellite item.
                layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                compassLyt = rootView.findViewById(R.id.mapCompassLyt);
                insertSatelsLyt = rootView.findViewById(R.id.mapInsertSatelsLyt);
                mapTitle = rootView.findViewById(R.id.mapTitle);
                leftArrow = rootView.findViewById(R.id.mapLeftArrow);
                rightArrow = rootView.findViewById(R.id.mapRightArrow);
                leftCycle = rootView.findViewById(R.id.mapLeftCycle);
                rightCycle = rootView.findViewById(R.id.mapRightCycle);
                mapIcon = rootView.findViewById(R.id.mapIcon);
                copyLyt = rootView.findViewById(R.id.mapCopyLyt);
                shareLyt = rootView.findViewById(R.id.mapShareLyt);

                mapIcon.setOnClickListener(this);
                copyLyt.setOnClickListener(this);
                shareLyt.setOnClickListener(this);

                viewPager = rootView.findViewById(R.id.mapViewPager);
                // Child fragment manager, so the pages are nested fragments owned by this
                // fragment.
                adapter = new FragmentAdapter(getChildFragmentManager());

                // Keeps the title, the two arrows and the two indicator images in step with the
                // selected page.
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        String title = adapter.getPageTitle(position).toString();
                        mapTitle.setText(title);

                        // Only pages 0 and 1 are handled; on page 0 the left arrow is hidden
                        // because there is no earlier page, and on page 1 the right arrow is
                        // hidden. Any other index leaves the arrows and indicators as they were.
                        switch (position) {
                            case 0:
                                leftArrow.setVisibility(View.INVISIBLE);
                                rightArrow.setVisibility(View.VISIBLE);
                                picasso.load(R.drawable.current_frg_icon).into(leftCycle);
                                picasso.load(R.drawable.next_frg_icon).into(rightCycle);
                                break;
                            case 1:
                                leftArrow.setVisibility(View.VISIBLE);
                                rightArrow.setVisibility(View.INVISIBLE);
                                picasso.load(R.drawable.next_frg_icon).into(leftCycle);
                                picasso.load(R.drawable.current_frg_icon).into(rightCycle);
                                break;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                viewPager.setAdapter(adapter);

                // Must run after compassLyt is looked up; it also sets compassSize, which addViews
                // needs to place satellites.
                setHeight();
                // The compass only delivers headings after compass.start() in onResume.
                compass = new Compass(context);
                compass.setListener(getCompassListener());

                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // On older API levels gnssCallback stays null and initLocationListener registers
                // the GpsStatus listener instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    gnssCallback = new GnssStatus.Callback() {
                        @Override
                        public void onSatelliteStatusChanged(GnssStatus status) {
                            // A new list on every callback, so each update replaces the whole
                            // overlay rather than adding to it.
                            ArrayList<SatelliteInfo> satelInUse = new ArrayList<>();

                            for (int i = 0; i < status.getSatelliteCount(); i++) {
                                SatelliteInfo satelliteInfo = new SatelliteInfo();
                                satelliteInfo.type = status.getConstellationType(i);

                                // Constellations with no branch here, including unknown ones,
                                // follow the unknownEnabled switch.
                                boolean canAdd;
                                if (satelliteInfo.type == GnssStatus.CONSTELLATION_GPS) {
                                    canAdd = context.gpsEnabled;
                                } else if (satelliteInfo.type == GnssStatus.CONSTELLATION_SBAS) {
                                    canAdd = context.sbasEnabled;
                                } else if (satelliteInfo.type == GnssStatus.CONSTELLATION_GLONASS) {
                                    canAdd = context.glonasEnabled;
                                } else if (satelliteInfo.type == GnssStatus.CONSTELLATION_QZSS) {
                                    canAdd = context.qzssEnabled;
                                } else if (satelliteInfo.type == GnssStatus.CONSTELLATION_BEIDOU) {
                                    canAdd = context.beidouEnabled;
                                } else if (satelliteInfo.type == GnssStatus.CONSTELLATION_GALILEO) {
                                    canAdd = context.galileoEnabled;
                                } else if (satelliteInfo.type == GnssStatus.CONSTELLATION_IRNSS) {
                                    canAdd = context.irnssEnabled;
                                } else {
                                    canAdd = context.unknownEnabled;
                                }

                                // Other fields are read only for satellites whose constellation
                                // switch is on.
                                if (canAdd) {
                                    satelliteInfo.snr = status.getCn0DbHz(i);
                                    satelliteInfo.isFixed = status.usedInFix(i);
                                    satelliteInfo.number = status.getSvid(i);
                                    satelliteInfo.azimuth = status.getAzimuthDegrees(i);
                                    satelliteInfo.elevationDegrees = status.getElevationDegrees(i);

                                    // A C/N0 of 0 dB-Hz means no usable signal, so such satellites
                                    // are skipped; for example, 0.0 is dropped and 12.5 is kept.
                                    if (satelliteInfo.snr > 0.0f) {
                                        satelInUse.add(satelliteInfo);
                                    }
                                }
                            }
                            // Called even with an empty list, which clears the overlay.
                            addViews(satelInUse);
                        }
                    };
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    /**
     * Created in onCreateView on API 24 and up, registered in initLocationListener, and
     * unregistered in onPause and onStop.
     */
    private GnssStatus.Callback gnssCallback;

    /* *** Add Views *** */
    private void addViews(ArrayList<SatelliteInfo> added) {
        try {
            // An empty list returns right after this, leaving the overlay empty.
            insertSatelsLyt.removeAllViews();
            if (added.size() == 0) {
                return;
            }

            for (int i = 0; i < added.size(); i++) {
                SatelliteInfo base = added.get(i);

                float theta = base.azimuth;
                float theta2 = 90.0f - base.elevationDegrees;
                // Integer arithmetic truncates; with compassSize 864, 864*88 is 76032, and
                // dividing by 100 gives 760.
                int center = compassSize * 88 / 100;
                float centerPercent = 90.0f;
                float currentPercent = theta2;
                float percent = currentPercent / centerPercent;
                float currentRadius = percent * center;

                // Inflated without a parent, so the layout params below are set by hand before
                // addView.
                LinearLayout satelItem = (LinearLayout) layoutInflater.inflate(R.layout.satel_lite_compass_view, null);
                TextView satelNumber = satelItem.findViewById(R.id.satelLiteCompassViewNumber);
                TextView satelName = satelItem.findViewById(R.id.satelLiteCompassViewName);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                satelItem.setLayoutParams(lp);

                double xd = 0.0;
                double yd = 0.0;

                // Each quadrant uses the angle to its nearest axis and pads the two sides facing
                // away from the target direction. For example, azimuth 200 uses 70 degrees: sin 70
                // goes to top padding, moving the item mostly down, and cos 70 goes to right
                // padding, moving it slightly left.
                if (theta >= 0 && theta < 90) {
                    xd = Math.sin(theta * Math.PI / 180) * currentRadius;
                    yd = Math.cos(theta * Math.PI / 180) * currentRadius;

                    // The casts truncate toward zero, so offsets lose up to a pixel.
                    int x = (int) xd;
                    int y = (int) yd;

                    satelItem.setPadding(x, 0, 0, y);
                } else if (theta >= 90 && theta < 180) {
                    xd = Math.sin((180 - theta)  * Math.PI / 180) * currentRadius;
                    yd = Math.cos((180 - theta)  * Math.PI / 180) * currentRadius;

                    int x = (int) xd;
                    int y = (int) yd;

                    satelItem.setPadding(x, y, 0, 0);
                } else if (theta >= 180 && theta < 270) {
                    xd = Math.sin((270 - theta)  * Math.PI / 180) * currentRadius;
                    yd = Math.cos((270 - theta)  * Math.PI / 180) * currentRadius;

                    int x = (int) xd;
                    int y = (int) yd;

                    satelItem.setPadding(0, x, y, 0);
                } else {
                    xd = Math.sin((360 - theta) * Math.PI / 180) * currentRadius;
                    yd = Math.cos((360 - theta)  * Math.PI / 180) * currentRadius;

                    int x = (int) xd;
                    int y = (int) yd;

                    satelItem.setPadding(0, 0, x, y);
                }

                // Colour bands by signal strength: below 10 red, below 20 orange, below 30 yellow,
                // below 50 light green, otherwise green. Satellites used in the fix get the in-use
                // drawable with black text; others get the in-view drawable and stroke colour. For
                // example, snr 25 that is not in the fix gets the yellow in-view style.
                if (base.snr < 10) {
                    if (base.isFixed) {
                        satelNumber.setBackground(context.getResources().getDrawable(R.drawable.satellite_red_cycle_in_use));
                        satelNumber.setTextColor(context.getResources().getColor(android.R.color.black));
                    } else {
                        satelNumber.setBackground(context.getResources().getDrawable(R.drawable.satellite_red_cycle_in_view));
                        satelNumber.setTextColor(context.getResources().getColor(R.color.in_view_stroke_clr));
                    }
                } else if (base.snr < 20) {
                    if (base.isFixed) {
                        satelNumber.setBackground(context.getResources().getDrawable(R.drawable.satellite_orange_cycle_in_use));
                        satelNumber.setTextColor(context.getResources().getColor(android.R.color.black));
                    } else {
                        satelNumber.setBackground(context.getResources().getDrawable(R.drawable.satellite_orange_cycle_in_view));
                        satelNumber.setTextColor(context.getResources().getColor(R.color.in_view_stroke_clr));
                    }
                } else if (base.snr < 30) {
                    if (base.isFixed) {
                        satelNumber.setBackground(context.getResources().getDrawable(R.drawable.satellite_yellow_cycle_in_use));
                        satelNumber.setTextColor(context.getResources().getColor(android.R.color.black));
                    } else {
                        satelNumber.setBackground(context.getResources().getDrawable(R.drawable.satellite_yellow_cycle_in_view));
                        satelNumber.setTextColor(context.getResources().getColor(R.color.in_view_stroke_clr));
                    }
                } else if (base.snr < 50) {
                    if (base.isFixed) {
                        satelNumber.setBackground(context.getResources().getDrawable(R.drawable.satellite_light_green_in_use));
                        satelNumber.setTextColor(context.getResources().getColor(android.R.color.black));
                    } else {
                        satelNumber.setBackground(context.getResources().getDrawable(R.drawable.satellite_light_green_in_view));
                        satelNumber.setTextColor(context.getResources().getColor(R.color.in_view_stroke_clr));
                    }
                } else {
                    if (base.isFixed) {
                        satelNumber.setBackground(context.getResources().getDrawable(R.drawable.satellite_green_in_use));
                        satelNumber.setTextColor(context.getResources().getColor(android.R.color.black));
                    } else {
                        satelNumber.setBackground(context.getResources().getDrawable(R.drawable.satellite_green_in_view));
                        satelNumber.setTextColor(context.getResources().getColor(R.color.in_view_stroke_clr));
                    }
                }

                // Types with no branch here keep whatever text the layout gives the name view.
                if (base.type == GnssStatus.CONSTELLATION_UNKNOWN) {
                    satelName.setText(context.getResources().getString(R.string.sat_unk));
                } else if (base.type == GnssStatus.CONSTELLATION_GPS) {
                    satelName.setText(context.getResources().getString(R.string.sat_gps));
                } else if (base.type == GnssStatus.CONSTELLATION_SBAS) {
                    satelName.setText(context.getResources().getString(R.string.sat_sba));
                } else if (base.type == GnssStatus.CONSTELLATION_GLONASS) {
                    satelName.setText(context.getResources().getString(R.string.sat_glo));
                } else if (base.type == GnssStatus.CONSTELLATION_QZSS) {
                    satelName.setText(context.getResources().getString(R.string.sat_qzs));
                } else if (base.type == GnssStatus.CONSTELLATION_BEIDOU) {
                    satelName.setText(context.getResources().getString(R.string.sat_bei));
                } else if (base.type == GnssStatus.CONSTELLATION_GALILEO) {
                    satelName.setText(context.getResources().getString(R.string.sat_gal));
                } else if (base.type == GnssStatus.CONSTELLATION_IRNSS) {
                    satelName.setText(context.getResources().getString(R.string.sat_irn));
                }

                satelNumber.setText(String.valueOf(base.number));

                // The layout was emptied at the top, so index i appends in list order. New items
                // carry no rotation until adjustArrow next runs.
                insertSatelsLyt.addView(satelItem, i);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Sends every heading from the compass straight to adjustArrow.
     */
    private Compass.CompassListener getCompassListener() {
        return new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(float azimuth) {
                adjustArrow(azimuth);
            }
        };
    }

    // Rotates the compass one way and each satellite label back, so the labels stay upright
    private void adjustArrow(float azimuth) {
        try {
            // Rotating from -currentAzimuth to -azimuth turns the dial against the heading so its
            // north stays put; for example, a heading change from 0 to 30 rotates the dial from 0
            // to -30 degrees about its centre. Fill-after keeps the end angle, because an
            // animation does not change the view's own rotation and the dial would snap back after
            // 200 ms.
            Animation an = new RotateAnimation(-currentAzimuth, -azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            an.setDuration(200);
            an.setRepeatCount(0);
            an.setFillAfter(true);
            compassLyt.startAnimation(an);


            int count = insertSatelsLyt.getChildCount();
            // Each child's info block is rotated by the same angles with the opposite sign, from
            // its own centre.
            for (int i = 0; i < count; i++) {
                View view = insertSatelsLyt.getChildAt(i);

                LinearLayout satelCompassItemInfoLyt = view.findViewById(R.id.satelLiteCompassViewInfo);
                Animation rotation = new RotateAnimation(currentAzimuth, azimuth,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                rotation.setDuration(200);
                rotation.setRepeatCount(0);
                rotation.setFillAfter(true);

                satelCompassItemInfoLyt.startAnimation(rotation);
            }
            // Stored only after all animations have started; if one throws, the old start angle is
            // kept for the next call.
            currentAzimuth = azimuth;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Used only where the GnssStatus callback is not registered; the permission is checked again
     * on each event, and only satellite-status events do any work.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                switch (event) {
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        break;
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        @SuppressLint("MissingPermission")
                        GpsStatus status = locationManager.getGpsStatus(null);
                        if (status != null) {
                            Iterator<GpsSatellite> satelliteIterator = status.getSatellites().iterator();
                            ArrayList<SatelliteInfo> satellites = new ArrayList<>();

                            while (satelliteIterator.hasNext()) {
                                SatelliteInfo satelliteInfo = new SatelliteInfo();
                                GpsSatellite gpsSatellite = satelliteIterator.next();

                                satelliteInfo.isFixed = gpsSatellite.usedInFix();
                                satelliteInfo.snr = gpsSatellite.getSnr();
                                satelliteInfo.number = gpsSatellite.getPrn();
                                satelliteInfo.azimuth = gpsSatellite.getAzimuth();
                                satelliteInfo.elevationDegrees = gpsSatellite.getElevation();

                                // Zero-signal satellites are dropped before classification,
                                // matching the snr > 0 rule of the GnssStatus path.
                                if (satelliteInfo.snr <= 0) {
                                    continue;
                                }

                                if (context.gpsSatelPrn.contains(satelliteInfo.number)) {
                                    // Typed with the GnssStatus constellation constants, so addViews
                                    // names legacy and GNSS satellites the same way. The lists are
                                    // checked in this order, and a PRN found in several lists takes
                                    // the first match.
                                    satelliteInfo.type = GnssStatus.CONSTELLATION_GPS;
                                } else if (context.glonasSatelPrn.contains(satelliteInfo.number)) {
                                    satelliteInfo.type = GnssStatus.CONSTELLATION_GLONASS;
                                } else if (context.qzsSatelPrn.contains(satelliteInfo.number)) {
                                    satelliteInfo.type = GnssStatus.CONSTELLATION_QZSS;
                                } else if (context.sbasSatelPrn.contains(satelliteInfo.number)) {
                                    satelliteInfo.type = GnssStatus.CONSTELLATION_SBAS;
                                } else {
                                    satelliteInfo.type = GnssStatus.CONSTELLATION_UNKNOWN;
                                }

                                // Legacy typing yields only GPS, GLONASS, QZSS, SBAS or unknown,
                                // so the BeiDou, Galileo and IRNSS branches are not reached from
                                // this path.
                                boolean canAdd;
                                if (satelliteInfo.type == GnssStatus.CONSTELLATION_GPS) {
                                    canAdd = context.gpsEnabled;
                                } else if (satelliteInfo.type == GnssStatus.CONSTELLATION_SBAS) {
                                    canAdd = context.sbasEnabled;
                                } else if (satelliteInfo.type == GnssStatus.CONSTELLATION_GLONASS) {
                                    canAdd = context.glonasEnabled;
                                } else if (satelliteInfo.type == GnssStatus.CONSTELLATION_QZSS) {
                                    canAdd = context.qzssEnabled;
                                } else if (satelliteInfo.type == GnssStatus.CONSTELLATION_BEIDOU) {
                                    canAdd = context.beidouEnabled;
                                } else if (satelliteInfo.type == GnssStatus.CONSTELLATION_GALILEO) {
                                    canAdd = context.galileoEnabled;
                                } else if (satelliteInfo.type == GnssStatus.CONSTELLATION_IRNSS) {
                                    canAdd = context.irnssEnabled;
                                } else {
                                    canAdd = context.unknownEnabled;
                                }

                                if (canAdd) {
                                    satellites.add(satelliteInfo);
                                }
                            }
                            addViews(satellites);
                        }
                        break;
                    case GpsStatus.GPS_EVENT_STARTED:
                        break;
                    case GpsStatus.GPS_EVENT_STOPPED:
                        break;
                }
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View view) {
        try {
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.mapShareLyt:
                    context.scheduleTask(Enums.LiveDataMsg.PrepareShare, viewPager.getCurrentItem());
                    break;
                case R.id.mapCopyLyt:
                    context.scheduleTask(Enums.LiveDataMsg.Copy, viewPager.getCurrentItem());
                    break;
                case R.id.mapIcon:
                    context.onBackPressed();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

    /**
     * Makes the compass a square 80% of the display width; for example, a width of 1080 gives 864.
     * The existing layout params object is changed in place, and the view is not yet laid out at
     * this point, so the first layout pass uses the new size.
     */
    private void setHeight() {
        try {
            Display display = context.getWindowManager().getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);

            compassSize = size.x * 80 / 100;

            RelativeLayout.LayoutParams compassLlp = (RelativeLayout.LayoutParams) compassLyt.getLayoutParams();
            compassLlp.height = compassSize;
            compassLlp.width = compassSize;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * A null location starts a retry one second later; a real one is stored, sent to the activity,
     * and used to re-centre the map if the map is ready.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            try {
                if (location == null) {
                    // locationRunnable calls back into this method, so while no last-known fix
                    // exists it repeats once a second until a fix arrives or onPause or onStop
                    // removes the pending post.
                    locationHandler.postDelayed(locationRunnable, 1000);
                    return;
                }

                curLocation = location;
                context.scheduleTask(Enums.LiveDataMsg.UpdateLocationInfo, location);
                if (googleMap != null) {
                    onMapReady(googleMap);
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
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
     * Retry step: picks the newer of the GPS and network last-known fixes and feeds it to
     * locationListener. It returns quietly without the permission, which ends the retry chain.
     */
    private Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                long gpsLocationTime = 0;
                if (null != gpsLocation) {
                    gpsLocationTime = gpsLocation.getTime();
                }

                long networkLocationTime = 0;
                if (null != networkLocation) {
                    networkLocationTime = networkLocation.getTime();
                }

                // A missing fix counts as time 0, so GPS wins only when strictly newer. For
                // example, GPS at 5000 against a missing network fix goes to GPS, a missing GPS
                // fix against network at 3000 goes to network, and both missing passes null, which
                // schedules another retry.
                if (gpsLocationTime - networkLocationTime > 0) {
                    locationListener.onLocationChanged(gpsLocation);
                } else {
                    locationListener.onLocationChanged(networkLocation);
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    /**
     * Seeds the map and activity straight away from the newest last-known fix, then starts live
     * GPS updates and satellite status. Nothing is registered without the fine-location
     * permission, and nothing retries that check.
     */
    private void initLocationListener() {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                long gpsLocationTime = 0;
                if (null != gpsLocation) {
                    gpsLocationTime = gpsLocation.getTime();
                }

                long networkLocationTime = 0;
                if (null != networkLocation) {
                    networkLocationTime = networkLocation.getTime();
                }

                if (gpsLocationTime - networkLocationTime > 0) {
                    locationListener.onLocationChanged(gpsLocation);
                } else {
                    locationListener.onLocationChanged(networkLocation);
                }

                // Asks for a GPS update at most every 1000 ms with no minimum distance, so updates
                // come even when the device does not move.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locationManager.registerGnssStatusCallback(gnssCallback);
                } else {
                    locationManager.addGpsStatusListener(this);
                }
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Called once by the MapView through getMapAsync and again by locationListener on each new
     * location to re-centre the map. Until a location is known it only keeps the map reference;
     * after that it animates the camera to zoom level 16.
     */
    @Override
    public void onMapReady(GoogleMap _googleMap) {
        try {
            this.googleMap = _googleMap;

            if (curLocation != null && _googleMap != null) {
                mapLocation = new LatLng(curLocation.getLatitude(), curLocation.getLongitude());
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mapLocation, 16));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);

            // Skipped when a map is already held, so a reused rootView does not set up the MapView
            // again. The MapView gets onCreate here, onResume and onPause with this fragment's,
            // and onDestroy with this fragment's, because this fragment drives its lifecycle.
            if (googleMap == null) {
                mapView = view.findViewById(R.id.mapFragment);
                mapView.onCreate(savedInstanceState);
                mapView.getMapAsync(this);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Releases the same compass, location, retry and satellite listeners as onPause.
     */
    @Override
    public void onStop() {
        try {
            super.onStop();
            compass.stop();

            locationManager.removeUpdates(locationListener);
            locationHandler.removeCallbacks(locationRunnable);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            } else {
                locationManager.removeGpsStatusListener(this);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The compass and location listeners start here and are stopped in onPause and onStop,
            // so they run only while the fragment is resumed; so does the map view.
            compass.start();
            // Requires mapView, which is set in onViewCreated; initLocationListener both seeds the
            // location and registers the listeners.
            initLocationListener();
            mapView.onResume();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Removing the pending retry post here stops the once-a-second poll while the fragment is not
     * visible.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            compass.stop();

            locationManager.removeUpdates(locationListener);
            locationHandler.removeCallbacks(locationRunnable);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            } else {
                locationManager.removeGpsStatusListener(this);
            }
            mapView.onPause();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Passes the destroy on to the MapView, whose lifecycle this fragment forwards by hand.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            mapView.onDestroy();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
