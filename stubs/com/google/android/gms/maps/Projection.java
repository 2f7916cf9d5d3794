// Stand-in for Google Maps' Projection (play-services-maps): the camera at the time it was taken,
// on a Web Mercator world 256 * density * 2^zoom pixels wide, and the map view's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;
    private final LatLng target;
    private final double worldPixels;
    private final int width, height;

    Projection(LatLng target, float zoom, float density, int width, int height) {
        this.target = target;
        this.worldPixels = 256 * density * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    // The view's corners converted back to lat/lng; the map is never rotated or tilted here.
    public VisibleRegion getVisibleRegion() {
        double halfWidth = Math.min(width / 2.0 / worldPixels, 0.5 - 1e-9), halfHeight = height / 2.0 / worldPixels;
        double x = x(target.longitude), y = y(target.latitude);
        double west = lng(x - halfWidth), east = lng(x + halfWidth);
        double north = lat(y - halfHeight), south = lat(y + halfHeight);
        LatLng southwest = new LatLng(south, west), northeast = new LatLng(north, east);
        return new VisibleRegion(southwest, new LatLng(south, east), new LatLng(north, west), northeast,
                new LatLngBounds(southwest, northeast));
    }

    // Web Mercator, as fractions of the world's width from the west (x) and from the north (y).
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double lng(double x) {
        return x * 360 - 180;
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
