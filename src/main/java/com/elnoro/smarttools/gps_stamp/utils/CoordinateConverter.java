/*
 * Formats latitude and longitude as text: the degree formats work on the absolute value and add a
 * hemisphere letter from its sign, while UTM and MGRS share one projection routine that returns
 * easting and northing in metres for the zone picked from the longitude. MGRS builds on those UTM
 * numbers, taking the 100 km square letters from their hundred-thousands and printing the
 * remainder.
 */
package com.elnoro.smarttools.gps_stamp.utils;

import java.util.Locale;

/**
 * Writes a coordinate in the seven formats the coordinate picker offers. The boolean of the
 * single-value formats is true for a latitude (N/S) and false for a longitude (E/W). UTM and MGRS
 * use the WGS84 ellipsoid.
 */
public class CoordinateConverter {

    private static final double A = 6378137;
    private static final double F = 1 / 298.257223563;
    /**
     * Square of the first eccentricity, about 0.00669 for this flattening.
     */
    private static final double E2 = F * (2 - F);
    /**
     * Scale factor on the central meridian of each zone.
     */
    private static final double K0 = 0.9996;
    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";
    private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";

    /** 38.959390° */
    public static String decDegs(double value) {
        return String.format(Locale.US, "%.6f°", value);
    }

    /** 38.959390N */
    public static String decDegsMicro(double value, boolean isLat) {
        return String.format(Locale.US, "%.6f%s", Math.abs(value), hemisphere(value, isLat));
    }

    /** 3857.5634N, 09515.9290W */
    public static String decMins(double value, boolean isLat) {
        double abs = Math.abs(value);
        int deg = (int) abs;
        // Degrees are padded to 2 digits for a latitude and 3 for a longitude, minutes to 7
        // characters with 4 decimals: -95.26548 gives 095, 15.9288 and W.
        return String.format(Locale.US, isLat ? "%02d%07.4f%s" : "%03d%07.4f%s", deg, (abs - deg) * 60, hemisphere(value, isLat));
    }

    /** 38°57'33.804"N */
    public static String degMinSecs(double value, boolean isLat) {
        int[] dm = degMins(value);
        // Seconds come from the value minus whole degrees and minutes, so 38.95939 gives 38, 57
        // and 33.804.
        return String.format(Locale.US, "%d°%d'%.3f\"%s", dm[0], dm[1], seconds(value, dm), hemisphere(value, isLat));
    }

    /** 385733.804N, 0951555.739W */
    public static String decMinSecs(double value, boolean isLat) {
        int[] dm = degMins(value);
        return String.format(Locale.US, isLat ? "%02d%02d%06.3f%s" : "%03d%02d%06.3f%s", dm[0], dm[1], seconds(value, dm), hemisphere(value, isLat));
    }

    /** 15S 303704E  4314710N */
    public static String utmFromLatLon(double lat, double lon) {
        double[] en = utm(lat, lon);
        // Easting and northing are cut to whole metres, not rounded.
        return String.format(Locale.US, "%d%c %dE  %dN", zone(lon), band(lat), (long) en[0], (long) en[1]);
    }

    /** 15S UD 03704 14710: the 100 km square's column and row letters, then metres within it. */
    public static String mgrsFromLatLon(double lat, double lon) {
        int zone = zone(lon);
        double[] en = utm(lat, lon);
        long easting = (long) en[0];
        long northing = (long) en[1];
        // Columns run A-H, J-R, S-Z in zones 1, 2, 3 and again; rows start 5 letters later in even zones.
        char column = (char) ('A' + (zone - 1) % 3 * 8 + easting / 100000 - 1);
        if (column >= 'I') column++;
        if (column >= 'O') column++;
        // A northing of 4314710 is 43 hundred-kilometre steps; zone 15 is odd, so there is no
        // shift, and 43 % 20 = 3 picks D.
        char row = ROWS.charAt((int) ((northing / 100000 + (zone % 2 == 0 ? 5 : 0)) % 20));
        return String.format(Locale.US, "%d%c %c%c %05d %05d", zone, band(lat), column, row, easting % 100000, northing % 100000);
    }

    private static String hemisphere(double value, boolean isLat) {
        return isLat ? (value < 0 ? "S" : "N") : (value < 0 ? "W" : "E");
    }

    private static int[] degMins(double value) {
        double abs = Math.abs(value);
        int deg = (int) abs;
        return new int[]{deg, (int) ((abs - deg) * 60)};
    }

    private static double seconds(double value, int[] dm) {
        return (Math.abs(value) - dm[0] - dm[1] / 60.0) * 3600;
    }

    private static int zone(double lon) {
        // Longitude 180 would give zone 61, so the result is capped at 60; -95.26 gives
        // floor(84.74 / 6) + 1 = 15.
        return Math.min((int) Math.floor((lon + 180) / 6) + 1, 60);
    }

    private static char band(double lat) {
        // The index is clamped to the table, so latitudes north of 84 N or south of 80 S still get
        // X or C.
        return BANDS.charAt(Math.max(0, Math.min(20, (int) Math.floor((lat + 80) / 8))));
    }

    /** Transverse Mercator (Snyder's series) in the longitude's zone: easting and northing in metres. */
    private static double[] utm(double lat, double lon) {
        double phi = Math.toRadians(lat);
        double ep2 = E2 / (1 - E2);
        double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
        double n = A / Math.sqrt(1 - E2 * sin * sin);
        double t = tan * tan;
        double c = ep2 * cos * cos;
        // a is the distance from the zone's central meridian, scaled by cos φ; zone 15's meridian
        // is 14 * 6 - 177 = -93.
        double a = cos * Math.toRadians(lon - ((zone(lon) - 1) * 6 - 177));
        double e4 = E2 * E2, e6 = e4 * E2;
        // Meridian arc length from the equator to the latitude.
        double m = A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - 35 * e6 / 3072 * Math.sin(6 * phi));
        double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120) + 500000;
        double northing = K0 * (m + n * tan * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720));
        // Southern latitudes get a 10 000 000 m false northing so the value stays positive.
        return new double[]{easting, lat < 0 ? northing + 10000000 : northing};
    }
}
