package com.elnoro.smarttools.weather;

public interface WeatherCallBack {
    void weatherUpdated(WeatherInfo weatherInfo);

    /**
     * serverFailed is true when the weather server could not be reached or gave no usable answer.
     */
    void updateFailed(WeatherInfo weatherInfo, boolean serverFailed);
}
