/*
 * Shows the current weather for the device's location or a searched city, with a thermometer bar.
 * onCreate restores the saved unit and asks for the device's last location. fetchWeather then
 * requests current conditions from OpenWeatherMap in the active unit. Its listener stores the
 * answer and calls updateTemperature, which fills the texts and animates the bar's height. The
 * unit buttons convert the stored temperatures in place, persist the choice and redraw. Refresh,
 * cancel and the search result all pick a location and call fetchWeather again.
 */
package com.elnoro.smarttools.weather_app;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.client.okhttp.WeatherDefaultClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.model.Weather;
import com.survivingwithandroid.weather.lib.provider.openweathermap.OpenweathermapProviderType;
import com.survivingwithandroid.weather.lib.request.WeatherRequest;
import com.elnoro.smarttools.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WeatherMainActivity extends AppCompatActivity {

    /**
     * Identifies the autocomplete screen's answer in onActivityResult.
     */
    private final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 666;
    private final int LOWEST_TEMPERATURE_IN_THE_EARTH = -50;
    private final int HIGHEST_TEMPERATURE_IN_THE_EARTH = 50;

    private final int RED_PART_MIN_HEIGHT = 25;
    private final int RED_PART_MAX_HEIGHT = 225;

    private View celsiusBtn;
    private View fahrenheitBtn;
    private TextView searchTxt;
    private TextView tempTxt;
    private TextView infoTxt;
    private TextView tempLowTxt;
    private TextView tempHighTxt;
    private TextView cityTxt;

    private View redPart;

    /**
     * City chosen in the search screen; refresh prefers it over the device location.
     */
    private LatLng lastSelectedLocation;
    private LatLng lastKnownLocation;
    // The place of the newest request; an answer for an older one that arrives later is dropped.
    private LatLng lastAskedLocation;

    /**
     * Newest accepted answer; its temperatures are rewritten in place on each unit switch, so they
     * are kept in the unit named by isMetric.
     */
    private Weather lastKnownWeather;

    /**
     * True means Celsius, false means Fahrenheit; saved through SharedPrefHelper.
     */
    private boolean isMetric = false;

    /**
     * Example: 20°C gives 20 × 1.8 + 32 = 68°F.
     */
    private float celsiusToFahrenheit(float tempInCelsius) {
        return tempInCelsius * 1.8F + 32.0F;
    }

    /**
     * Example: 68°F gives (68 − 32) / 1.8 = 20°C.
     */
    private float fahrenheitToCelsius(float tempInFahrenheit){
        return (tempInFahrenheit - 32)/(float)1.8;
    }

    private void fetchWeather(LatLng location) {
        // Nothing happens when no location is known yet.
        if (location == null) {
            return;
        }
        try {
            // initialize config
            WeatherConfig config = new WeatherConfig();
            // The unit is fixed when the request is made; a response that arrives after a unit
            // switch is converted to the unit shown then.
            final boolean requestMetric = isMetric;
            // Marks this request as the newest before it is sent, so any answer still pending for
            // an earlier request is ignored.
            final LatLng askedLocation = lastAskedLocation = location;
            config.unitSystem = requestMetric ? WeatherConfig.UNIT_SYSTEM.M : WeatherConfig.UNIT_SYSTEM.I;
            config.lang = "en";
            config.maxResult = 1;
            config.numDays = 1;

            config.ApiKey = "YOUR_OPENWEATHERMAP_API_KEY";

            WeatherClient client = (new WeatherClient.ClientBuilder())
                    .attach(this)
                    .httpClient(WeatherDefaultClient.class)
                    .provider(new OpenweathermapProviderType())
                    .config(config)
                    .build();

            client.getCurrentCondition(
                    new WeatherRequest(location.longitude, location.latitude),
                    new WeatherClient.WeatherEventListener() {
                        @Override
                        public void onWeatherRetrieved(CurrentWeather weatherObj) {
                            // The test compares references, not coordinates.
                            if (askedLocation != lastAskedLocation) {
                                return;
                            }
                            lastKnownWeather = weatherObj.weather;
                            // Example: a request sent in Celsius returns after the user chose
                            // Fahrenheit. isMetric is set back to true, so clickFahrenheit runs
                            // its conversion, saves Fahrenheit again and redraws with the
                            // converted values.
                            if (requestMetric != isMetric) {
                                // Converted as a switch from the unit it was asked in.
                                isMetric = requestMetric;
                                if (requestMetric) {
                                    clickFahrenheit(null);
                                } else {
                                    clickCelsius(null);
                                }
                                return;
                            }
                            // The answer is in the unit shown now, so it is drawn as it came.
                            updateTemperature(lastKnownWeather);
                        }

                        @Override
                        public void onWeatherError(WeatherLibException wle) {
                            Toast.makeText(WeatherMainActivity.this, "Error to retrieving a weather", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onConnectionError(Throwable t) {
                            Toast.makeText(WeatherMainActivity.this, "Error to retrieving a weather", Toast.LENGTH_SHORT).show();
                        }

                    });
        } catch(Throwable t) {
            // Covers any failure while building the client or sending the request.
            Toast.makeText(this, "Error to retrieving a weather", Toast.LENGTH_SHORT).show();
            t.printStackTrace();
        }
    }

    /**
     * Asks the fused provider for its cached last fix. A null fix leaves the location unset, and
     * no weather is fetched.
     */
    private void getLocation() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    lastKnownLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    fetchWeather(lastKnownLocation);
                }
            }
        });
    }

    /**
     * Keeps exactly one unit button selected and saves the unit, so the next onCreate restores it.
     */
    private void setMetricButtons() {
        celsiusBtn.setSelected(isMetric);
        fahrenheitBtn.setSelected(!isMetric);

        SharedPrefHelper.setIsMetric(isMetric);
    }

    private int dpToPx(int dp) {
        // Scales by the screen's horizontal physical dpi over 160. Example: at 320 xdpi, 100 dp
        // becomes 200 px.
        return Math.round((float)dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private void updateTemperature(Weather weather) {
        if (weather == null) {
            return;
        }
        infoTxt.setText(weather.currentCondition.getCondition());
        // The casts truncate toward zero, so 21.7 shows as 21 and −3.6 as −3.
        tempTxt.setText(String.format(Locale.US, "%d°%s",
                (int)weather.temperature.getTemp(), isMetric ? "C" : "F"));
        // The low and high texts show no unit letter.
        tempLowTxt.setText(String.format(Locale.US, "L %d°",
                (int)weather.temperature.getMinTemp()));
        tempHighTxt.setText(String.format(Locale.US, "H %d°",
                (int)weather.temperature.getMaxTemp()));
        cityTxt.setText(String.format(Locale.US, "%s %s",
                weather.location.getCity(),
                new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(Calendar.getInstance().getTime())));

        // The bar is always sized in Celsius. A Fahrenheit value is converted back first; for
        // example, 68°F gives 20.
        int tempInDegrees = (int)(isMetric ? weather.temperature.getTemp() : fahrenheitToCelsius(weather.temperature.getTemp()));
        // height of the red part in dp
        int height;
        // Two dp per degree on a 100 dp base. Examples: 20°C gives 140 dp, 0°C gives 100 dp and
        // -10°C gives 80 dp.
        if (tempInDegrees > 0) {
            // Both branches use the same formula. The product is a multiple of 100, so the
            // division is exact.
            height = tempInDegrees * 200 / 100 + 100;
        } else {
            height = 100 + tempInDegrees * 200 / 100;
        }
        // The cast requires redPart's parent to be a ConstraintLayout.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) redPart.getLayoutParams();
        ValueAnimator heightTransition = new ValueAnimator();
        // Starts from the bar's current height, so a new update animates on from where the last
        // one left the bar.
        heightTransition.setIntValues(lp.height, dpToPx(height));
        heightTransition.addUpdateListener (new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator animation) {
                // Changes the captured layout params in place; requestLayout makes the new height
                // take effect on each frame.
                lp.height = (Integer) animation.getAnimatedValue();
                redPart.requestLayout();
            }
        });
        heightTransition.setDuration(500);
        heightTransition.start();
    }

    /**
     * Clears the search and returns to the device location. A selected city is kept only while no
     * device location is known, so there is still something to fetch.
     */
    public void clickCancel(View view) {
        searchTxt.setText("");
        if (lastKnownLocation != null) {
            lastSelectedLocation = null;
        }
        fetchWeather(lastKnownLocation != null ? lastKnownLocation : lastSelectedLocation);
        if (lastKnownLocation == null) {
            // With no device fix yet, asks for one; a fix that arrives triggers its own fetch.
            getLocation();
        }
    }

    public void clickCelsius(View view) {
        // Already Celsius: returning here stops the stored values from being converted twice.
        if (isMetric) {
            return;
        }

        isMetric = true;
        setMetricButtons();

        // With no weather yet, only the unit changes, and the next fetch uses it.
        if (lastKnownWeather == null) {
            return;
        }

        // Example: a stored 68°F becomes 20°C before the redraw.
        lastKnownWeather.temperature.setTemp(fahrenheitToCelsius(lastKnownWeather.temperature.getTemp()));
        lastKnownWeather.temperature.setMinTemp(fahrenheitToCelsius(lastKnownWeather.temperature.getMinTemp()));
        lastKnownWeather.temperature.setMaxTemp(fahrenheitToCelsius(lastKnownWeather.temperature.getMaxTemp()));

        updateTemperature(lastKnownWeather);
    }

    public void clickFahrenheit(View view) {
        // Already Fahrenheit: returning here stops a second conversion.
        if (!isMetric) {
            return;
        }

        isMetric = false;
        setMetricButtons();

        if (lastKnownWeather == null) {
            return;
        }

        lastKnownWeather.temperature.setTemp(celsiusToFahrenheit(lastKnownWeather.temperature.getTemp()));
        lastKnownWeather.temperature.setMinTemp(celsiusToFahrenheit(lastKnownWeather.temperature.getMinTemp()));
        lastKnownWeather.temperature.setMaxTemp(celsiusToFahrenheit(lastKnownWeather.temperature.getMaxTemp()));

        updateTemperature(lastKnownWeather);
    }

    /**
     * Prefers the selected city. Without one, it refetches the stored device location and also
     * asks for a fresh fix. Each fix builds a new LatLng, so an answer to the first request that
     * has not arrived yet is then dropped.
     */
    public void clickRefresh(View view) {
        fetchWeather(lastSelectedLocation != null ? lastSelectedLocation : lastKnownLocation);
        if (lastSelectedLocation == null) {
            getLocation();
        }
    }

    public void clickSearch(View view) {
        try {
            AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                    .setTypeFilter(5) // cities
                    .build();

            Intent intent = new PlaceAutocomplete
                    .IntentBuilder(2)
                    .setFilter(typeFilter)
                    .build(this);
            // The chosen place comes back through onActivityResult under this request code.
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            // A cancelled search changes nothing.
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                searchTxt.setText(place.getName());
                // The chosen city becomes the location that refresh uses.
                lastSelectedLocation = place.getLatLng();
                fetchWeather(lastSelectedLocation);
            }
        }
    }

    /**
     * Set by the first back press and cleared by a reset posted for two seconds later.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // A second press within those two seconds performs the normal back action.
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        // The handler uses this thread's looper, so the reset runs on the UI thread.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_activity_main);

        // Must come before the unit is read, because the read uses the preferences set here.
        SharedPrefHelper.initSharedPrefs(this);
        isMetric = SharedPrefHelper.isMetric();

        redPart = findViewById(R.id.redPart);
        tempTxt = findViewById(R.id.tempTxt);
        infoTxt = findViewById(R.id.infoTxt);
        cityTxt = findViewById(R.id.cityTxt);
        searchTxt = findViewById(R.id.searchTxt);
        tempLowTxt = findViewById(R.id.tempLowTxt);
        celsiusBtn = findViewById(R.id.celsiusBtn);
        tempHighTxt = findViewById(R.id.tempHighTxt);
        fahrenheitBtn = findViewById(R.id.fahrenheitBtn);

        // Syncs the buttons with the restored unit and writes the same value back.
        setMetricButtons();

        // Starts the first fetch once a device location is found.
        getLocation();
    }
}
