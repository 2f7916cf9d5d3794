/*
 * Runs a weather screen. onViewCreated binds the inflated views, registers a WeatherCallBack with
 * the YahooWeatherHelper singleton and requests an update. The callback either fills every field
 * or shows the no-internet panel. The source values are treated as Fahrenheit, mph, millibars and
 * metres, and the metric or imperial form is chosen on each update from AppManager's isMetric
 * flag. Separately, a Handler loop started in onResume and stopped in onPause rewrites the local
 * clock text every second.
 */
package com.elnoro.smarttools;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.utils.CustomTypefaceSpan;
import com.elnoro.smarttools.weather_app.Typefaces;
import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;
import com.elnoro.smarttools.weather.WeatherCallBack;
import com.elnoro.smarttools.weather.WeatherInfo;
import com.elnoro.smarttools.weather.YahooWeatherHelper;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeatherFragment extends Fragment {
    private TextView txtSunrise;
    private TextView txtSunset;
    private TextView txtVisibility;
    private TextView txtPressure;
    private TextView txtRising;
    private TextView txtHumidity;
    private TextView txtDir;
    private TextView txtSpeed;
    private TextView txtCondition;
    private TextView txtHigh;
    private TextView txtLow;
    private TextView txtUpdatedDate;
    private TextView txtDate;
    private TextView txtCity;
    private TextView txtTemp;
    private TextView txtTempType;
    private Handler handler;
    private ProgressBar progress;
    private View layNoInet;
    private View scrollView;

    /**
     * Shared by updateTimes. onCreateView swaps its am/pm symbols for lowercase ones, so the clock
     * reads like "4:05 pm".
     */
    private final SimpleDateFormat localFormat = new SimpleDateFormat(
            "EEE, d MMM yyyy h:mm a", Locale.US);


    /**
     * Each run reposts itself 1000 ms later, so a single post starts a loop that lasts until
     * stopTimer removes the pending callback.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    // The label is drawn in a muted colour and the Arial typeface
    private SpannableString getSpannableString(String label, String value) {
        // Only the range [0, label.length()) gets the colour and typeface spans, so the value
        // keeps the TextView's own style. For example, with "Humidity: " (10 chars) plus "65%",
        // chars 0–9 are styled and "65%" is plain.
        SpannableString ss = new SpannableString(label + value);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#8297a3")),
                0, label.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new CustomTypefaceSpan("",
                        Typefaces.get(getActivity(), getString(R.string.font_arial))),
                0,  label.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    /**
     * A new Handler is created on every resume and bound to the calling thread's Looper. stopTimer
     * then removes the callback from whichever handler was made last, so it relies on startTimer
     * having run first.
     */
    private void startTimer() {
        handler = new Handler();
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    private void updateTimes() {
        Date localTime = new Date();

        txtDate.setText(localFormat.format(localTime));
    }

    /**
     * Both arguments are epoch milliseconds. The pattern is formatted in the device's default
     * locale and time zone, so sunrise and sunset show as local clock times like "6:42 AM".
     */
    public String[] getSunriseSunSetTime(Long sunrise, Long sunset) {
        Date sunriseTime = new Date(sunrise);
        Date sunsetTime  = new Date(sunset);
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");

        return new String[]{timeFormat.format(sunriseTime), timeFormat.format(sunsetTime)};
    }

    /**
     * Lives from onViewCreated, where it is added, until onDestroyView, where it is removed. Both
     * methods write to the bound views directly.
     */
    WeatherCallBack listener = new WeatherCallBack() {
        @Override
        public void weatherUpdated(WeatherInfo info) {
            // A detached fragment has no context, so getString and Typefaces.get inside
            // getSpannableString could not run. The update is dropped instead.
            if(getActivity() == null) {
                return;
            }

            progress.setVisibility(View.GONE);
            layNoInet.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            txtCity.setText(info.locationCity);
            // This local formatter hides the field. Its pattern has no space before the marker,
            // giving "4:05pm" rather than the clock's "4:05 pm".
            SimpleDateFormat localFormat = new SimpleDateFormat(
                    "EEE, d MMM yyyy h:mma", Locale.US);

            DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
            dfs.setAmPmStrings(new String[] { "am", "pm" });
            localFormat.setDateFormatSymbols(dfs);
            txtUpdatedDate.setText(String.format(Locale.US, "Updated: %s Local Time", localFormat.format(info.updatedDate)));

            txtCondition.setText(info.conditionText);
            // A non-numeric windDirection makes parseInt throw. Catching it here lets the rest of
            // the update go on and leaves the Dir. text as it was.
            try {
                txtDir.setText(getSpannableString("Dir.: ",
                        String.format(Locale.US, "%s %s°",
                                UnitConverter.headingSymbol(Integer.parseInt(info.windDirection)), info.windDirection)));
            }catch (Exception e){
                e.printStackTrace();
            }
            txtHumidity.setText(getSpannableString("Humidity: ", info.atmosphereHumidity + "%"));

            // The sun times arrive in seconds and Date wants milliseconds. The long literal makes
            // the multiply run in long arithmetic, so large second counts do not overflow int.
            String[] sunTimes = getSunriseSunSetTime(info.astronomySunrise*1000L, info.astronomySunset*1000L);
            txtSunrise.setText(getSpannableString("Sunrise: ", sunTimes[0]));
            txtSunset.setText(getSpannableString("Sunset: ", sunTimes[1]));

            // In the metric branch the statements share one try, so the first parse failure skips
            // everything after it. For instance, a non-numeric windSpeed leaves pressure and
            // visibility stale while the temperatures are already updated.
            if(AppManager.getInstance().isMetric){
                txtTempType.setText("C");
                try {
                    txtTemp.setText(String.format(Locale.US, "%d°",
                            UnitConverter.fahrenheitToCelcius(info.conditionTemp)));
                    txtLow.setText(String.format(Locale.US, "L %d°",
                            UnitConverter.fahrenheitToCelcius(info.forecastLow)));
                    txtHigh.setText(String.format(Locale.US, "H %d°",
                            UnitConverter.fahrenheitToCelcius(info.forecastHigh)));
                    txtSpeed.setText(getSpannableString("Wind: ",
                            String.format(Locale.US, "%.1f km/h", UnitConverter.mphToKmh(Double.parseDouble(info.windSpeed)))));
                    txtPressure.setText(getSpannableString("Pressure: ",
                            String.format(Locale.US, "%s mb", info.atmospherePressure)));
                    txtVisibility.setText(getSpannableString("Visibility: ",
                            String.format(Locale.US, "%.1f km", UnitConverter.meterToKm(Float.parseFloat(info.atmosphereVisibility)))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                txtTempType.setText("F");
                // The imperial branch shows the raw strings through %s without parsing, so these
                // lines cannot throw a parse error.
                txtTemp.setText(String.format(Locale.US, "%s°", info.conditionTemp));
                txtLow.setText(String.format(Locale.US, "L %s°", info.forecastLow));
                txtHigh.setText(String.format(Locale.US, "H %s°", info.forecastHigh));
                txtSpeed.setText(getSpannableString("Wind: ", String.format(Locale.US, "%s mph", info.windSpeed)));

                try {
                    // Converts the millibar string to inches of mercury, e.g. 1013.25 mb gives
                    // about 29.921 in. The visibility line below multiplies metres by 0.000621371,
                    // so 16093 m shows as "10.0 mil".
                    txtPressure.setText(getSpannableString("Pressure: ",
                            String.format(Locale.US, "%.3f in", UnitConverter.millibarsToInchesOfMercury(Double.valueOf(info.atmospherePressure)))));

                    // metres to miles
                    txtVisibility.setText(getSpannableString("Visibility: ",
                            String.format(Locale.US, "%.1f mil", Float.parseFloat(info.atmosphereVisibility)*0.000621371)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void updateFailed(WeatherInfo weatherInfo, boolean serverFailed) {
            // Only the case with no data and a server failure shows the no-internet panel. Any
            // other failure leaves the progress bar and current content as they are.
            if(null == weatherInfo && serverFailed){
                progress.setVisibility(View.GONE);
                layNoInet.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lowercase am/pm symbols are set here, before onResume can start the timer that
        // formats with localFormat.
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
        dfs.setAmPmStrings(new String[] { "am", "pm" });
        localFormat.setDateFormatSymbols(dfs);

        return inflater.inflate(R.layout.fragment_weather, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering stops the singleton from calling into views that no longer exist after
        // this point.
        YahooWeatherHelper.getInstance().removeWeatherListener(listener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends the once-per-second clock loop while the fragment is not in the foreground.
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the clock. The first tick runs immediately, so the date text is current as soon
        // as the fragment resumes.
        startTimer();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layNoInet = view.findViewById(R.id.layNoInet);
        scrollView = view.findViewById(R.id.scrollView);
        progress = view.findViewById(R.id.progress);

        txtCity = view.findViewById(R.id.txtCity);
        txtDate = view.findViewById(R.id.txtDate);
        txtUpdatedDate = view.findViewById(R.id.txtUpdatedDate);
        txtTemp = view.findViewById(R.id.txtTemp);
        txtTempType = view.findViewById(R.id.txtTempType);
        txtHigh = view.findViewById(R.id.txtHigh);
        txtLow = view.findViewById(R.id.txtLow);
        txtCondition = view.findViewById(R.id.txtCondition);

        txtSpeed = view.findViewById(R.id.txtSpeed);
        txtDir = view.findViewById(R.id.txtDir);

        txtHumidity = view.findViewById(R.id.txtHumidity);
        txtPressure = view.findViewById(R.id.txtPressure);
        txtRising = view.findViewById(R.id.txtRising);
        txtVisibility = view.findViewById(R.id.txtVisibility);

        txtSunrise = view.findViewById(R.id.txtSunrise);
        txtSunset = view.findViewById(R.id.txtSunset);

        // MULTIPLY with white keeps the spinner drawable's existing colours.
        progress.getIndeterminateDrawable().setColorFilter(
                Color.WHITE,
                android.graphics.PorterDuff.Mode.MULTIPLY);

        // Close and OK do the same thing: they only dismiss the panel and do not ask for new data.
        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layNoInet.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layNoInet.setVisibility(View.GONE);
            }
        });
        // Try again shows the spinner and asks for weather at AppManager's currentLocation. The
        // first request at the end of onViewCreated passes null instead.
        view.findViewById(R.id.btnTryAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layNoInet.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                YahooWeatherHelper.getInstance().updateWeather(AppManager.getInstance().currentLocation);
            }
        });

        // The listener is added before the request is sent, so a result delivered straight away
        // still reaches this fragment.
        YahooWeatherHelper.getInstance().addWeatherListener(listener);

        YahooWeatherHelper.getInstance().updateWeather(null);
    }
}
