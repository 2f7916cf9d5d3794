// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps): what getMapAsync calls once
// the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
