/*
 * Shows a screen of GPS-derived readings: the current day and time, sunset and sunrise for four
 * twilight kinds, altitude, speed and air pressure. onCreateView inflates the layout once, seeds
 * the display from the newer of the last known GPS and network fixes, and then subscribes to GPS
 * updates. Those updates feed a listener that fills in the sun times, altitude and speed and, the
 * first time, asks the host activity for weather. The host answers through the LiveData observed
 * in onResume, which also carries copy, share and save requests; copy and share rebuild a
 * plain-text report from whatever the views currently show. Most steps read helper and settings
 * objects from the host activity captured in onAttach, so onAttach must run before the rest.
 */
package com.elnoro.smarttools.gps_test.map.view_pager;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import ca.rmen.sunrisesunset.SunriseSunset;

import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.gps_test.GpsTestMainActivity;
import com.elnoro.smarttools.gps_test.common.Enums;
import com.elnoro.smarttools.gps_test.model.TaskInfo;

import java.util.Calendar;

public class GPSInfoFrg extends Fragment
{
    /**
     * Cached inflated layout. onCreateView builds it only while this is null and otherwise returns
     * the same view, so the view lookups and the location subscription happen once per fragment
     * instance.
     */
    private View rootView;
    private TextView
            currentDay,
            gMTInfo,
            localInfo,
            sunsetOfficial,
            sunsetCivil,
            sunsetNautic,
            sunsetAstron,
            sunRiseOfficial,
            sunRiseCivil,
            sunRiseNautic,
            sunRiseAstron,
            altitude,
            speedTxt,
            pressure,
            density;
    /**
     * Host activity captured in onAttach. It supplies the formatting helpers (methods), the unit
     * setting (configSettings), the LiveData to observe, and scheduleTask for sending messages
     * back to the host.
     */
    private GpsTestMainActivity context;
    /**
     * Kept so that onResume subscribes only the first time; a non-null value means the observer is
     * already attached.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    private LocationManager locationManager;
    /**
     * Set to true once a weather request has been sent. A negative pressure result resets it, so
     * the next location fix asks again.
     */
    private boolean isPressureDefined = false;
    /**
     * Last non-negative pressure received, labelled in mbar by setPressure. The value -1 means
     * none has arrived yet, and the Save message redraws only when this is at least 0.
     */
    private double pressureValue = -1;

    @Override
    public void onAttach(@NonNull Context context)
    {
        try
        {
            super.onAttach(context);
            // The cast throws if the host is some other activity. The error is then recorded and
            // the field keeps its previous value, so later calls fail inside their own try blocks.
            this.context = (GpsTestMainActivity) context;
        }
        catch (Exception ex)
        {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * On later calls this returns the cached view without redoing any setup. A failure partway
     * through is recorded, and rootView is returned as far as it was built, which is null if
     * inflation itself failed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            try
            {
                rootView = inflater.inflate(R.layout.fragment_gpsinfo, container, false);
                currentDay = rootView.findViewById(R.id.gpsInfoDay);
                gMTInfo = rootView.findViewById(R.id.gpsInfoGMTInfo);
                localInfo = rootView.findViewById(R.id.gpsInfoLocalInfo);
                sunsetOfficial = rootView.findViewById(R.id.gpsInfoSunsetOfficial);
                sunsetCivil = rootView.findViewById(R.id.gpsInfoSunsetCivil);
                sunsetNautic = rootView.findViewById(R.id.gpsInfoSunsetNautic);
                sunsetAstron = rootView.findViewById(R.id.gpsInfoSunsetAstron);
                sunRiseOfficial = rootView.findViewById(R.id.gpsInfoSunRiseOfficial);
                sunRiseCivil = rootView.findViewById(R.id.gpsInfoSunRiseCivil);
                sunRiseNautic = rootView.findViewById(R.id.gpsInfoSunRiseNautic);
                sunRiseAstron = rootView.findViewById(R.id.gpsInfoSunRiseAstron);
                altitude = rootView.findViewById(R.id.gpsInfoAltitude);
                speedTxt = rootView.findViewById(R.id.gpsInfoSpeed);
                pressure = rootView.findViewById(R.id.gpsInfoPressure);
                density = rootView.findViewById(R.id.gpsInfoDensity);

                // Location is used only when fine-location permission is granted. Without it, no
                // fix and no updates arrive, and the sun, altitude and speed views keep their
                // layout text.
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                {
                    Location gpsLocation = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    Location networkLocation = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    // A missing fix counts as time 0, so any real fix is newer than it.
                    long gpsTime = gpsLocation != null ? gpsLocation.getTime() : 0;
                    long networkTime = networkLocation != null ? networkLocation.getTime() : 0;
                    // Only a strictly newer GPS fix beats the network one; on a tie, including
                    // both missing, the network fix is passed, and a null one is ignored by the
                    // listener.
                    long differ = gpsTime - networkTime;
                    if (differ > 0)
                    {
                        locationListener.onLocationChanged(gpsLocation);
                    }
                    else
                    {
                        locationListener.onLocationChanged(networkLocation);
                    }
                    // Updates come from GPS only, at most every 2000 ms with no minimum distance,
                    // and go to the same listener that was just primed with the last known fix.
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
                }
            }
            catch (Exception ex)
            {
                NVApplication.firebaseCrashlytics.recordException(ex);
            }
        }
        return rootView;
    }

    @Override
    public void onResume()
    {
        try
        {
            super.onResume();
            if (taskInfoChanged == null)
            {
                // The observer is tied to the activity's lifecycle rather than the fragment's, and
                // the null check above keeps it from being added twice on later resumes.
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }
            // The day and clock text are read once per resume, so they do not tick while the
            // screen stays open.
            getCurrentDayInfo();
            getCurrentTimeInfo();
        }
        catch (Exception ex)
        {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The GPS listener added with the view lives until the fragment goes.
        if (locationManager != null)
        {
            locationManager.removeUpdates(locationListener);
        }
    }

    private void getCurrentDayInfo()
    {
        try
        {
            // Index 0 is the day name and index 1 is the date; the date is shown in upper case
            // after a single space.
            String[] info = context.methods.getCurrentDayInfo();
            String day = info[0];
            String date = info[1];
            currentDay.setText(day + ' ' + date.toUpperCase());
        }
        catch (Exception ex)
        {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }

    private void getCurrentTimeInfo()
    {
        try
        {
            // Index order is GMT time, local time, GMT date, local date. Each line joins its time
            // and date with a slash.
            String[] info = context.methods.getCurrentTimeInfo();

            String gmtTime = info[0];
            String localTime = info[1];
            String gmtDate = info[2];
            String localDate = info[3];

            gMTInfo.setText("GMT  " + gmtTime + "/ " + gmtDate);
            localInfo.setText("LOC  " + localTime + "/ " + localDate);

            // The spans are built from the text just set, so that the three-letter labels GMT and
            // LOC can be recoloured.
            SpannableString ss1 = new SpannableString(gMTInfo.getText());
            SpannableString ss2 = new SpannableString(localInfo.getText());
            // The click handler does nothing. The span is used only for its draw state, which
            // removes the underline and paints the covered characters in the blue_gps_info colour.
            ClickableSpan clickableSpan = new ClickableSpan()
            {
                public void onClick(View textView)
                {
                }

                public void updateDrawState(TextPaint ds)
                {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(context.getResources().getColor(R.color.blue_gps_info));
                }
            };

            // The range 0 to 3 covers exactly "GMT". The same span object is reused for "LOC" on
            // the local line.
            ss1.setSpan(clickableSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            gMTInfo.setText(ss1);
            // The link movement method lets the clickable span receive touches, and the
            // transparent highlight keeps a press from drawing a background over the label.
            gMTInfo.setMovementMethod(LinkMovementMethod.getInstance());
            gMTInfo.setHighlightColor(Color.TRANSPARENT);

            ss2.setSpan(clickableSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            localInfo.setText(ss2);
            localInfo.setMovementMethod(LinkMovementMethod.getInstance());
            localInfo.setHighlightColor(Color.TRANSPARENT);
        }
        catch (Exception ex)
        {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }

    //region TASK INFO OBSERVER
    Observer taskInfoObserver = new Observer<TaskInfo>()
    {
        // Dispatches host messages by liveDataMsg. Each case checks the payload type before
        // casting, and any failure, including a null taskInfo, is recorded rather than thrown.
        @Override
        public void onChanged(@Nullable TaskInfo taskInfo)
        {
            try
            {
                switch (taskInfo.liveDataMsg)
                {
                    case GetWhetherDone:
                        if (taskInfo.data instanceof Double)
                        {
                            double pressureVal = (double) taskInfo.data;
                            // A negative result means no pressure is available; clearing the flag
                            // lets the next location fix request weather again. A result of 0
                            // still counts as valid.
                            if (pressureVal >= 0)
                            {
                                pressureValue = pressureVal;
                                setPressure(pressureVal);
                            }
                            else
                            {
                                isPressureDefined = false;
                            }
                        }
                        break;
                    case PrepareShare:
                        // Only a payload of exactly 1 triggers the action; other integers and
                        // other types are ignored.
                        if (taskInfo.data instanceof Integer && (int) taskInfo.data == 1)
                        {
                            shareInfo();
                        }
                        break;
                    case Copy:
                        if (taskInfo.data instanceof Integer && (int) taskInfo.data == 1)
                        {
                            copyInfo();
                        }
                        break;
                    case Save:
                        // Redraws the stored reading. setPressure reads the unit setting on each
                        // call, so the display follows the current unit. With no reading yet (-1),
                        // nothing changes.
                        if (pressureValue >= 0)
                            setPressure(pressureValue);
                        break;
                }
            }
            catch (Exception ex)
            {
                NVApplication.firebaseCrashlytics.recordException(ex);
            }
        }
    };
    //endregion

    //region COPY
    private void copyInfo()
    {
        try
        {
            // The report is built from the views' current text, so it copies whatever the last
            // update displayed.
            String finalTxt = prepareText();
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip is plain text under the fixed label "label".
            ClipData clip = ClipData.newPlainText("label", finalTxt);
            clipboard.setPrimaryClip(clip);

            // The confirmation toast is left to the host, which is reached through scheduleTask.
            context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Copied");
        }
        catch (Exception ex)
        {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
    //endregion

    //region SHARE
    private void shareInfo()
    {
        try
        {
            String txt = prepareText();
            // The report is passed as the payload of the Share message, and the host is left to
            // handle it.
            context.scheduleTask(Enums.LiveDataMsg.Share, txt);
        }
        catch (Exception ex)
        {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Layout of the report: the day and GMT line, then local time, then the sunset and sunrise
     * pairs for each kind, then altitude and speed, then pressure and density, with blank lines
     * between the groups.
     */
    private String prepareText()
    {
        // Starts empty, so a failure before the first assignment returns an empty string. A later
        // failure returns the lines built so far.
        String txt = "";
        try
        {
            txt = currentDay.getText() + " " + gMTInfo.getText() + "\n";
            txt += "EXACT TIME " + localInfo.getText() + "\n\n";
            txt += "OFFICIAL " + sunsetOfficial.getText() + " " + sunRiseOfficial.getText() + "\n";
            txt += "CIVIL " + sunsetCivil.getText() + " " + sunRiseCivil.getText() + "\n";
            txt += "NAUTIC. " + sunsetNautic.getText() + " " + sunRiseNautic.getText() + "\n";
            txt += "ASTRON. " + sunsetAstron.getText() + " " + sunRiseAstron.getText() + "\n\n";
            txt += "ALTITUDE " + altitude.getText() + "\n";
            txt += "SPEED " + speedTxt.getText() + "\n\n";
            txt += "BAROMETRIC PRESSURE --> " + pressure.getText() + "\n";
            txt += "DENSITY OF AIR --> " + density.getText() + "\n";
        }
        catch (Exception ex)
        {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
        return txt;
    }
    //endregion

    //region LOCATION
    private final LocationListener locationListener = new LocationListener()
    {
        // Turns one fix into display text in this order: sun times, then altitude and speed
        // converted to the chosen units, then the prefix colours, then the one-time weather
        // request.
        @Override
        public void onLocationChanged(Location location)
        {
            // The seeding call in onCreateView passes null when the chosen provider has no last
            // known fix, and such calls change nothing.
            if (location == null)
            {
                return;
            }
            double longitude;
            double latitude;
            // speed starts at 0 only so that it is definitely assigned. Every path that reaches
            // its later use has read it from the fix.
            double speed = 0;
            double speedAccuracy;
            float accuracy;
            double altitudeInMeters;
            boolean isMetric;
            try
            {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                accuracy = location.getAccuracy();
                altitudeInMeters = location.getAltitude();
                speed = location.getSpeed();
                // Speed accuracy is read only on API 26 (O) and later. Older systems get -1 as a
                // "none" marker, which later drops the ± part of the speed text.
                speedAccuracy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? location.getSpeedAccuracyMetersPerSecond() : -1;

                // Each SunriseSunset call takes the current calendar and the fix's coordinates,
                // and returns rise at index 0 and set at index 1. The host's getSunRiseSetTime
                // formats each time, and the result is lowercased before display.
                Calendar[] sunriseSunset = SunriseSunset.getSunriseSunset(Calendar.getInstance(), latitude, longitude);
                String sr = context.methods.getSunRiseSetTime(sunriseSunset[0].getTime());
                String ss = context.methods.getSunRiseSetTime(sunriseSunset[1].getTime());

                Calendar[] civilSunriseSunset = SunriseSunset.getCivilTwilight(Calendar.getInstance(), latitude, longitude);
                String civilSR = context.methods.getSunRiseSetTime(civilSunriseSunset[0].getTime());
                String civilSS = context.methods.getSunRiseSetTime(civilSunriseSunset[1].getTime());

                Calendar[] nauticalSunriseSunset = SunriseSunset.getNauticalTwilight(Calendar.getInstance(), latitude, longitude);
                String nauticalSR = context.methods.getSunRiseSetTime(nauticalSunriseSunset[0].getTime());
                String nauticalSS = context.methods.getSunRiseSetTime(nauticalSunriseSunset[1].getTime());

                Calendar[] astronomicalSunriseSunset = SunriseSunset.getAstronomicalTwilight(Calendar.getInstance(), latitude, longitude);
                String astronomicalSR = context.methods.getSunRiseSetTime(astronomicalSunriseSunset[0].getTime());
                String astronomicalSS = context.methods.getSunRiseSetTime(astronomicalSunriseSunset[1].getTime());

                // Setting plain text here discards any earlier spans. That is why setBlueColor
                // runs after each fix to recolour the prefixes.
                String prefix = "SUNSET: ";
                sunsetOfficial.setText(prefix + ss.toLowerCase());
                sunsetCivil.setText(prefix + civilSS.toLowerCase());
                sunsetNautic.setText(prefix + nauticalSS.toLowerCase());
                sunsetAstron.setText(prefix + astronomicalSS.toLowerCase());

                prefix = "SUNRISE: ";
                sunRiseOfficial.setText(prefix + sr.toLowerCase());
                sunRiseCivil.setText(prefix + civilSR.toLowerCase());
                sunRiseNautic.setText(prefix + nauticalSR.toLowerCase());
                sunRiseAstron.setText(prefix + astronomicalSR.toLowerCase());

                // The unit setting is compared with the metric string resource; any other value
                // selects imperial units.
                isMetric = context.configSettings.getUnit()
                        .equals(context.getResources().getString(R.string.metric));
            }
            catch (Exception ex)
            {
                // Any failure in this block stops the update. Views already written keep their new
                // text, the rest keep their old text, and no weather request is made.
                NVApplication.firebaseCrashlytics.recordException(ex);
                return;
            }

            // converted_speedAccuracy stays -1 when the fix has no speed accuracy.
            double converted_speed, converted_speedAccuracy = -1;
            int intAltitude, intAccuracy;
            String unit, length;

            if (isMetric)
            {
                converted_speed = speed * 3.6;  // m/s to kph
                unit = "KPH";

                // Casting truncates toward zero, so 100.7 m shows as 100.
                intAltitude = (int) altitudeInMeters;
                intAccuracy = (int) accuracy;
                length = "M";

                if (speedAccuracy != -1)
                    converted_speedAccuracy = speedAccuracy * 3.6;
            }
            else
            {
                converted_speed = speed * 2.237; // m/s to mph
                unit = "MPH";

                // For example, 100.7 m gives 330.38 and shows as 330 FT, and an accuracy of 5 m
                // gives 16.4 and shows as 16.
                intAltitude = (int) (3.28084 * altitudeInMeters); // m to ft
                intAccuracy = (int) (3.28084 * accuracy); // m to ft
                length = "FT";

                if (speedAccuracy != -1)
                    converted_speedAccuracy = speedAccuracy * 2.237;
            }

            try
            {
                // Indexes used below: 0 is speed, 1 is the speed unit, 2 is speed accuracy, 3 is
                // altitude, 4 is the length unit, and 5 is accuracy.
                String[] data = {String.valueOf(converted_speed), unit,
                        String.valueOf(converted_speedAccuracy),
                        String.valueOf(intAltitude), length, String.valueOf(intAccuracy)};

                String altitude = data[3] + " " + data[4]
                        + " ± " + data[5] + " " + data[4];
                SpannableString sb = new SpannableString(altitude);
                // The last two characters are drawn at 80 %: "FT" in imperial, or a space and "M"
                // in metric. For example, the text reads "330 FT ± 16 FT".
                sb.setSpan(new RelativeSizeSpan(0.8f),
                        sb.length() - 2, sb.length(), 0);
                GPSInfoFrg.this.altitude.setText(sb);

                String speed2 = data[0];
                // Keeps one decimal by cutting, not rounding. For example, 10 m/s in mph is 22.37
                // and shows as 22.3; in kph it is 36.0 and stays 36.0.
                if (speed2.contains("."))
                    speed2 = speed2.substring(0, speed2.indexOf(".") + 2);

                String converted_speedAccuracy2 = "";
                if (converted_speedAccuracy != -1)
                {
                    converted_speedAccuracy2 = data[2];
                    if (converted_speedAccuracy2.contains("."))
                        converted_speedAccuracy2 = converted_speedAccuracy2.substring(0, converted_speedAccuracy2.indexOf(".") + 2);
                }
                String spd = speed2 + " " + data[1] + " ± " + converted_speedAccuracy2 + " " + data[1];
                SpannableString span = new SpannableString(spd);
                // The last three characters are the unit, KPH or MPH, drawn at 80 %. This span is
                // used only when an accuracy string exists; otherwise just the speed and its unit
                // are shown.
                span.setSpan(new RelativeSizeSpan(0.8f), span.length() - 3, span.length(), 0);
                if (!converted_speedAccuracy2.isEmpty())
                    speedTxt.setText(span);
                else
                    speedTxt.setText(speed2 + " " + data[1]);

                setBlueColor();

                // Weather is requested once, with the first fix that gets this far, passing
                // latitude and longitude. The flag is set before sending, so later fixes do not
                // repeat the request.
                if (!isPressureDefined)
                {
                    isPressureDefined = true;
                    context.scheduleTask(Enums.LiveDataMsg.GetWhether, new Object[]{latitude, longitude});
                }
            }
            catch (Exception ex)
            {
                NVApplication.firebaseCrashlytics.recordException(ex);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(@NonNull String provider)
        {
        }

        @Override
        public void onProviderDisabled(@NonNull String provider)
        {
        }
    };

    /**
     * Recolours the "SUNSET:" (7 characters) and "SUNRISE:" (8 characters) prefixes written by the
     * location listener. It uses one shared ClickableSpan that, like the one in
     * getCurrentTimeInfo, only changes drawing. It copies each view's current text, so it must run
     * after those texts are set.
     */
    private void setBlueColor()
    {
        try
        {
            SpannableString ss1 = new SpannableString(sunsetOfficial.getText());
            SpannableString ss2 = new SpannableString(sunsetCivil.getText());
            SpannableString ss3 = new SpannableString(sunsetNautic.getText());
            SpannableString ss4 = new SpannableString(sunsetAstron.getText());
            SpannableString sr1 = new SpannableString(sunRiseOfficial.getText());
            SpannableString sr2 = new SpannableString(sunRiseCivil.getText());
            SpannableString sr3 = new SpannableString(sunRiseNautic.getText());
            SpannableString sr4 = new SpannableString(sunRiseAstron.getText());

            ClickableSpan clickableSpan = new ClickableSpan()
            {
                public void onClick(View textView)
                {
                }

                public void updateDrawState(TextPaint ds)
                {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(context.getResources().getColor(R.color.blue_gps_info));
                }
            };

            ss1.setSpan(clickableSpan, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunsetOfficial.setText(ss1);
            sunsetOfficial.setMovementMethod(LinkMovementMethod.getInstance());
            sunsetOfficial.setHighlightColor(Color.TRANSPARENT);

            sr1.setSpan(clickableSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunRiseOfficial.setText(sr1);
            sunRiseOfficial.setMovementMethod(LinkMovementMethod.getInstance());
            sunRiseOfficial.setHighlightColor(Color.TRANSPARENT);

            ss2.setSpan(clickableSpan, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunsetCivil.setText(ss2);
            sunsetCivil.setMovementMethod(LinkMovementMethod.getInstance());
            sunsetCivil.setHighlightColor(Color.TRANSPARENT);

            sr2.setSpan(clickableSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunRiseCivil.setText(sr2);
            sunRiseCivil.setMovementMethod(LinkMovementMethod.getInstance());
            sunRiseCivil.setHighlightColor(Color.TRANSPARENT);

            ss3.setSpan(clickableSpan, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunsetNautic.setText(ss3);
            sunsetNautic.setMovementMethod(LinkMovementMethod.getInstance());
            sunsetNautic.setHighlightColor(Color.TRANSPARENT);

            sr3.setSpan(clickableSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunRiseNautic.setText(sr3);
            sunRiseNautic.setMovementMethod(LinkMovementMethod.getInstance());
            sunRiseNautic.setHighlightColor(Color.TRANSPARENT);

            ss4.setSpan(clickableSpan, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunsetAstron.setText(ss4);
            sunsetAstron.setMovementMethod(LinkMovementMethod.getInstance());
            sunsetAstron.setHighlightColor(Color.TRANSPARENT);

            sr4.setSpan(clickableSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunRiseAstron.setText(sr4);
            sunRiseAstron.setMovementMethod(LinkMovementMethod.getInstance());
            sunRiseAstron.setHighlightColor(Color.TRANSPARENT);
        }
        catch (Exception ex)
        {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Shows a pressure cut to one decimal. In metric, 1013.25 shows as "1013.2 mbar", and four
     * characters from the end cover exactly "mbar", which is drawn at 80 %. The unit choice is
     * read on each call, so the Save message can redraw the reading in a newly chosen unit.
     */
    private void setPressure(double value)
    {
        if (context.configSettings.getUnit()
                .equals(context.getResources().getString(R.string.metric)))
        {
            String prsStr = String.valueOf(value);
            if (prsStr.contains("."))
                prsStr = prsStr.substring(0, prsStr.indexOf(".") + 2);

            prsStr = prsStr + " mbar";
            SpannableString span = new SpannableString(prsStr);
            span.setSpan(new RelativeSizeSpan(0.8f), span.length() - 4, span.length(), 0);

            pressure.setText(span);
        }
        else
        {
            // Scaled by 0.02953 inch hg per mbar, so 1013.25 becomes 29.92 and shows as
            // "29.9 inch hg"; the seven characters "inch hg" are drawn smaller.
            String prsStr = String.valueOf(value * 0.02953);
            if (prsStr.contains("."))
                prsStr = prsStr.substring(0, prsStr.indexOf(".") + 2);

            prsStr = prsStr + " inch hg";
            SpannableString span = new SpannableString(prsStr);
            span.setSpan(new RelativeSizeSpan(0.8f), span.length() - 7, span.length(), 0);

            pressure.setText(span);
        }
    }
    //endregion
}
