package com.elnoro.smarttools.gps_stamp.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateConverterTest {

    /** The picker's own sample point (DisplayingCoordinatesActivity): north and west. */
    @Test
    public void writesTheSamplePointInEachFormat() {
        double lat = 38.959390, lon = -95.265483;
        assertEquals("-95.265483°", CoordinateConverter.decDegs(lon));
        assertEquals("95.265483W", CoordinateConverter.decDegsMicro(lon, false));
        assertEquals("3857.5634N", CoordinateConverter.decMins(lat, true));
        assertEquals("09515.9290W", CoordinateConverter.decMins(lon, false));
        assertEquals("38°57'33.804\"N", CoordinateConverter.degMinSecs(lat, true));
        assertEquals("0951555.739W", CoordinateConverter.decMinSecs(lon, false));
        assertEquals("15S 303704E  4314710N", CoordinateConverter.utmFromLatLon(lat, lon));
        assertEquals("15S UD 03704 14710", CoordinateConverter.mgrsFromLatLon(lat, lon));
    }

    /** South of the equator the northing counts from 10,000 km; even zones shift the row letters. */
    @Test
    public void southernHemisphereAndEvenZone() {
        assertEquals("33.868800S", CoordinateConverter.decDegsMicro(-33.8688, true));
        assertEquals("56H 334368E  6250948N", CoordinateConverter.utmFromLatLon(-33.8688, 151.2093));
        assertEquals("56H LH 34368 50948", CoordinateConverter.mgrsFromLatLon(-33.8688, 151.2093));
    }

    /** Just west of Greenwich the degrees are 0, and the sign stays. */
    @Test
    public void degreesAndMinutesKeepTheSignBelowOneDegree() {
        assertEquals("-0°30'", UnitConverter.convertCoordinateToDMM(-0.5));
        assertEquals("-1°30'", UnitConverter.convertCoordinateToDMM(-1.5));
    }
}
