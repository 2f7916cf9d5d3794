/*
 * Runs the compass tool's screen: three tab buttons swap a Compass, Map or Weather fragment into
 * one container, and location fixes from the GPS and network providers feed shared state that
 * those pages read. Updates are requested in onResume and again when the permission answer
 * arrives, and are removed in onPause. Each fix is stored on AppManager, turned into a geomagnetic
 * field, broadcast locally and then passed to the weather helper, in that order, so anything
 * reacting to LOCATION_UPDATED can already read the new location and field.
 */
package com.elnoro.smarttools;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.weather.YahooWeatherHelper;

/**
 * The compass tool: the Compass, Map and Weather pages under tabs. It owns the tool's location: each
 * fix becomes AppManager.currentLocation and geomagneticField, is announced with LOCATION_UPDATED
 * and asks the weather there.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code checked in onRequestPermissionsResult; answers carrying any other code are
     * ignored there.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    /**
     * Background image handed to SettingsActivity.applyTheme on each resume.
     */
    private ImageView bgTheme;
    private LocationManager locationManager;
    /**
     * The page last shown, kept so onBackPressed can let a compass page close its calibration
     * panel first.
     */
    private Fragment currentFragment;

    /**
     * One listener serves both providers, so GPS and network fixes arrive interleaved and the
     * latest one, whatever its source, wins; removeUpdates in onPause detaches it from both.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            AppManager.getInstance().currentLocation = location;
            // The field is computed for the current clock time rather than the fix time, and the
            // double coordinates are narrowed to the floats GeomagneticField takes.
            AppManager.getInstance().geomagneticField = new GeomagneticField((float) location.getLatitude(),
                    (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.LOCATION_UPDATED));
            YahooWeatherHelper.getInstance().updateWeather(location);
        }

        // The status and provider callbacks are left empty; only fixes are used.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        bgTheme = findViewById(R.id.bgTheme);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Each tap builds a new fragment, so a page's state is not kept across tab switches.
        findViewById(R.id.btnCompass).setOnClickListener(v -> showPage(new CompassFragment(), R.id.btnCompass));
        findViewById(R.id.btnMap).setOnClickListener(v -> showPage(new MapFragment(), R.id.btnMap));
        findViewById(R.id.btnWeather).setOnClickListener(v -> showPage(new WeatherFragment(), R.id.btnWeather));
        showPage(new CompassFragment(), R.id.btnCompass);

        // Only the request is made here; a grant is handled in onRequestPermissionsResult, and an
        // existing grant lets onResume start the updates.
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    /**
     * Replaces whatever is in the container and marks as selected only the tab whose id equals
     * tabId; an id matching none of the three would leave all three unselected.
     */
    private void showPage(Fragment fragment, int tabId) {
        currentFragment = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.fragContainer, fragment).commit();
        findViewById(R.id.btnCompass).setSelected(tabId == R.id.btnCompass);
        findViewById(R.id.btnMap).setSelected(tabId == R.id.btnMap);
        findViewById(R.id.btnWeather).setSelected(tabId == R.id.btnWeather);
    }

    public void applyTheme() {
        SettingsActivity.applyTheme(getWindow(), bgTheme);
    }

    /**
     * Either fine or coarse permission counts as granted.
     */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The lint warning is silenced because the guard at the top checks the permission first.
     */
    @SuppressWarnings("MissingPermission")
    private void requestLocationUpdates() {
        if (!hasLocationPermission()) {
            return;
        }
        // Each provider the device has gets the same listener, at most once per 1000 ms and with
        // no minimum distance; a provider it lacks is skipped.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
            }
        }
        // A cached GPS fix, if any, is pushed through the listener at once so the pages have a
        // location before the first new fix; a cached network fix is not used.
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            locationListener.onLocationChanged(last);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Called whatever the answer, since requestLocationUpdates checks the permission itself
        // and does nothing when it was refused.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            requestLocationUpdates();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Theme and location updates are restarted on every resume, pairing with removeUpdates in
        // onPause.
        applyTheme();
        requestLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both providers, so no fixes are delivered while the screen is paused.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onBackPressed() {
        // The compass page's calibration panel is closed first; the public hook is meant for this.
        if (currentFragment instanceof CompassFragment && ((CompassFragment) currentFragment).closeCalibrationView()) {
            return;
        }
        super.onBackPressed();
    }
}
