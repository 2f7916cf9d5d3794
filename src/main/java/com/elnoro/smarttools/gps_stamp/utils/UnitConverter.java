package com.elnoro.smarttools.gps_stamp.utils;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class UnitConverter {

    public static double MILLIBARS_PER_IN = 33.86387;

    public static double METER_TO_KM = 0.001;

    public static double FEET_TO_METER = 0.3048;

    public static double METER_TO_FEET = 3.2808399;

    public static double METERPERSECOND_TO_MPH = 2.23;

    public static double METERPERSECOND_TO_KMH = 3.6;

    public static double METER_TO_MILE = 0.0006214;

    public static double KMH_TO_MPH = 0.62;

    public static double feetToMeter(double feet) {
        return FEET_TO_METER * feet;
    }

    public static double mpsToMph(double mps) {
        return METERPERSECOND_TO_MPH * mps;
    }

    public static double mpsToKmh(double mps) {
        return METERPERSECOND_TO_KMH * mps;
    }

    public static double meterToKm(double meter) {
        return METER_TO_KM * meter;
    }

    public static double meterToMiles(double meter) {
        return METER_TO_MILE * meter;
    }

    public static double meterToFeet(double meter) {
        return METER_TO_FEET * meter;
    }

    public static double mphToKmh(double mph) {
        return 1.609344 * mph;
    }

    public static double millibarsToInchesOfMercury(double millibars) {
        return millibars / MILLIBARS_PER_IN;
    }

    /**
     * Takes a temperature as the weather server gives it, e.g. "57", and rounds to whole degrees:
     * 57°F gives 14°C. A text that is not a number throws NumberFormatException.
     */
    public static long fahrenheitToCelcius(String fahrenheit) {
        return Math.round((Double.parseDouble(fahrenheit) - 32) / 1.8);
    }

    /**
     * Converts a latitude to whole degrees, minutes and seconds with N or S. Each part is
     * truncated, not rounded. For example, -12.5 gives d=12, minutes 30.0, m=30, s=0, so
     * "12°30'0'' S". Zero returns a fixed string with no hemisphere letter.
     */
    public static String convertLatitudeToDMS(double lat) {
        if (lat == 0) {
            return "00°00'00''";
        }
        String direction = "";
        //format latitude
        if (lat < 0) {
            lat *= -1;
            direction = " S";
        } else direction = " N";

        // The sign was removed above, so the truncating casts always round down here.
        int d = (int) lat;
        double decimalMinutes = (lat - (double) d) * 60;
        int m = (int) decimalMinutes;
        int s = (int) ((decimalMinutes - (double) m) * 60);
        return String.format("%d°%d'%d''" + direction, d, m, s);
    }

    /**
     * Works the same way as convertLatitudeToDMS, but uses E or W. Zero gets the same fixed string
     * with no direction letter.
     */
    public static String convertLongitudeToDMS(double lng) {
        if (lng == 0) {
            return "00°00'00''";
        }
        String direction = "";
        //format longitude
        if (lng < 0) {
            lng *= -1;
            direction = " W";
        } else direction = " E";
        int d = (int) lng;
        double decimalMinutes = (lng - (double) d) * 60;
        int m = (int) decimalMinutes;
        int s = (int) ((decimalMinutes - (double) m) * 60);
        return String.format("%d°%d'%d''" + direction, d, m, s);
    }

    /**
     * Maps a heading in degrees to one of eight compass points. The N band wraps around, so any
     * value up to 22, including negatives, and any value from 339 up, including over 360, gives
     * "N".
     */
    public static String headingSymbol(int heading) {
        String deg = "";
        if (heading >= 339 || heading <= 22) {
            deg = "N";
        } else if (heading > 22 && heading <= 68) {
            deg = "NE";
        } else if (heading > 68 && heading <= 113) {
            deg = "E";
        } else if (heading > 113 && heading <= 158) {
            deg = "SE";
        } else if (heading > 158 && heading <= 203) {
            deg = "S";
        } else if (heading > 203 && heading <= 248) {
            deg = "SW";
        } else if (heading > 248 && heading <= 293) {
            deg = "W";
        } else if (heading > 293 && heading <= 338) {
            deg = "NW";
        }
        return deg;
    }

    /**
     * Formats degrees and decimal minutes. The sign stays only on the degrees, also when they are
     * 0 (-0.5 gives "-0°30'"); the minutes use the absolute fraction. For example, 12.123456 gives
     * 12 and 0.123456*60=7.40736, which rounds up to "7.408", so "12°7.408'".
     */
    public static String convertCoordinateToDMM(double coordinate) {
        if (coordinate == 0) {
            return "00°00.00";
        }
        int intPart = (int) coordinate;

        double dms = Math.abs(coordinate - intPart) * 60;

        // Uses the default locale, so the decimal separator in the minutes may be a comma.
        NumberFormat numberFormat = NumberFormat.getNumberInstance();

        numberFormat.setMaximumFractionDigits(3); // mention how many digits you need after the decimal point
        numberFormat.setRoundingMode(RoundingMode.UP);  // to round up
        numberFormat.setGroupingUsed(false);    // set this false to avoid thousand separator

        String displayString = numberFormat.format(dms);

        return String.format("%s%d°%s'", coordinate < 0 && intPart == 0 ? "-" : "", intPart, displayString);
    }

    /**
     * How good a fix's accuracy is, from 0 (worse than 50 m) to 4 (5 m or better), as the
     * speedometer's gauge shows it in bars.
     */
    public static int accuracyLevel(double meters) {
        return meters <= 5 ? 4 : meters <= 10 ? 3 : meters <= 20 ? 2 : meters <= 50 ? 1 : 0;
    }
}
