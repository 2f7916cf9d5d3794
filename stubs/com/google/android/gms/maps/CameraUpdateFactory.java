// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps): the camera changes the app
// asks for, on the Web Mercator plane of Projection.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> map.setCamera(latLng, zoom));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(map -> map.setCamera(map.target, map.zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(map -> map.setCamera(map.target, map.zoom - 1));
    }

    // The greatest zoom at which the bounds fit in width x height pixels less padding on each side,
    // centred on the middle of the bounds.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> {
            int w = width - 2 * padding, h = height - 2 * padding;
            if (w <= 0 || h <= 0)
                throw new IllegalStateException("View size is too small after padding is applied.");
            double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
            if (east < west)
                east += 1; // the bounds cross the antimeridian
            double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
            double tile = 256 * map.density();
            double zoom = Math.min(Math.log(w / (tile * (east - west))), Math.log(h / (tile * (south - north)))) / Math.log(2);
            map.setCamera(new LatLng(Projection.lat((north + south) / 2), Projection.lng((west + east) / 2)), (float) zoom);
        });
    }
}
