// Stand-in for Google Maps' Marker (play-services-maps): a marker made by GoogleMap.addMarker. No
// info window is drawn here.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;
    private LatLng position;

    public Marker(MarkerOptions options) {
        title = options.title;
        position = options.position;
    }

    public String getTitle() {
        return title;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public void showInfoWindow() {
    }
}
