// Stand-in for Google Play services' LocationRequest. High accuracy asks the GPS and network
// providers, any other priority the network provider only; the fastest interval has no
// counterpart in LocationManager and is not used.
package com.google.android.gms.location;

import android.location.LocationManager;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // The library's defaults: one hour, and PRIORITY_BALANCED_POWER_ACCURACY.
    long interval = 3600000;
    float smallestDisplacement;
    private int priority = 102;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float smallestDisplacementMeters) {
        smallestDisplacement = smallestDisplacementMeters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    String[] providers() {
        if (priority == PRIORITY_HIGH_ACCURACY)
            return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        return new String[]{LocationManager.NETWORK_PROVIDER};
    }
}
