// Stand-in for the Places SDK's Place (a place picked in the autocomplete screen).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public abstract class Place {
    public abstract String getName();

    public abstract String getAddress();

    public abstract LatLng getLatLng();

    public enum Field {
        ADDRESS,
        LAT_LNG,
        NAME
    }
}
