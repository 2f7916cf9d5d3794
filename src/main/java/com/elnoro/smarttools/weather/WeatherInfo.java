package com.elnoro.smarttools.weather;

import java.util.Date;

/**
 * One observation and the day's forecast for a place, in the server's units: temperatures in
 * Fahrenheit, wind speed in mph, pressure in mbar, visibility in metres, sunrise and sunset in epoch
 * seconds.
 */
public class WeatherInfo {
    public String locationCity;
    public Date updatedDate;
    public String conditionText;
    public String conditionTemp;
    public String forecastLow;
    public String forecastHigh;
    public String windSpeed;
    public String windDirection;
    public String atmosphereHumidity;
    public String atmospherePressure;
    public String atmosphereVisibility;
    public long astronomySunrise;
    public long astronomySunset;
}
