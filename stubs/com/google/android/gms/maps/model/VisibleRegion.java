// Stand-in for Google Maps' VisibleRegion (play-services-maps): the part of the map in view. The app
// reads only latLngBounds, so the four corners are not kept.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight, LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
