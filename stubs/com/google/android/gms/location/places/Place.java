// Stand-in for the old Google Play services Place (a place picked in the autocomplete screen).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();

    LatLng getLatLng();
}
