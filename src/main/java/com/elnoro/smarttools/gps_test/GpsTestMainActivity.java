package com.elnoro.smarttools.gps_test;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.elnoro.smarttools.gps_test.common.ConfigSettings;
import com.elnoro.smarttools.gps_test.common.Enums;
import com.elnoro.smarttools.gps_test.common.Methods;
import com.elnoro.smarttools.gps_test.map.MapFrg;
import com.elnoro.smarttools.gps_test.model.TaskInfo;
import com.elnoro.smarttools.weather.WeatherCallBack;
import com.elnoro.smarttools.weather.WeatherInfo;
import com.elnoro.smarttools.weather.YahooWeatherHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The GPS test tool's screen: it holds MapFrg and passes the messages of its pages on a LiveData;
 * it answers the share, toast and pressure requests itself.
 */
public class GpsTestMainActivity extends AppCompatActivity {
    public boolean gpsEnabled = true, sbasEnabled = true, glonasEnabled = true, qzssEnabled = true,
            beidouEnabled = true, galileoEnabled = true, irnssEnabled = true, unknownEnabled = true;
    // The PRN ranges by which the legacy GpsStatus names a satellite's constellation.
    public List<Integer> gpsSatelPrn = prns(1, 32), sbasSatelPrn = prns(33, 64, 120, 158), glonasSatelPrn = prns(65, 96),
            qzsSatelPrn = prns(193, 200);
    public ConfigSettings configSettings;
    public Methods methods;

    private final MutableLiveData<TaskInfo> taskInfo = new MutableLiveData<>();

    private final WeatherCallBack weatherCallBack = new WeatherCallBack() {
        @Override
        public void weatherUpdated(WeatherInfo weatherInfo) {
            try {
                scheduleTask(Enums.LiveDataMsg.GetWhetherDone, Double.valueOf(weatherInfo.atmospherePressure));
            } catch (Exception e) {
                updateFailed(weatherInfo, false);
            }
        }

        @Override
        public void updateFailed(WeatherInfo weatherInfo, boolean serverFailed) {
            scheduleTask(Enums.LiveDataMsg.GetWhetherDone, -1.0);
        }
    };

    /** The numbers of the given ranges, each given by its first and last. */
    private static List<Integer> prns(int... ranges) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < ranges.length; i += 2) {
            for (int prn = ranges[i]; prn <= ranges[i + 1]; prn++) {
                list.add(prn);
            }
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configSettings = new ConfigSettings(this);
        methods = new Methods();
        YahooWeatherHelper.getInstance().addWeatherListener(weatherCallBack);
        if (savedInstanceState != null) {
            return;
        }
        // The pages look for a fix as they open, so they open once the user has answered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showMap();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        showMap();
    }

    private void showMap() {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MapFrg()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The unit may have changed in another tool's settings.
        scheduleTask(Enums.LiveDataMsg.Save, null);
    }

    @Override
    protected void onDestroy() {
        YahooWeatherHelper.getInstance().removeWeatherListener(weatherCallBack);
        super.onDestroy();
    }

    public LiveData<TaskInfo> getTaskInfoForObserve() {
        return taskInfo;
    }

    public void scheduleTask(Enums.LiveDataMsg msg, Object data) {
        taskInfo.setValue(new TaskInfo(msg, data));
        switch (msg) {
            case ShowToastMsg:
                Toast.makeText(this, (String) data, Toast.LENGTH_SHORT).show();
                break;
            case Share:
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, (String) data);
                startActivity(Intent.createChooser(send, null));
                break;
            case GetWhether:
                Object[] latLon = (Object[]) data;
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude((Double) latLon[0]);
                location.setLongitude((Double) latLon[1]);
                // The helper asks the server only when the place has moved or its answer is old;
                // the second call hands on the answer it has.
                YahooWeatherHelper.getInstance().updateWeather(location);
                YahooWeatherHelper.getInstance().updateWeather(null);
                break;
            default:
                break;
        }
    }
}
