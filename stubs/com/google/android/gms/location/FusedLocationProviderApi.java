// Stand-in for Google Play services' FusedLocationProviderApi: it hands on the fixes of
// LocationManager's providers. A listener's fixes stop once its client is disconnected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

    FusedLocationProviderApi() {
    }

    static Location lastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime()))
                last = location;
        }
        return last;
    }

    /**
     * The client is not checked for a connection here; the library throws IllegalStateException
     * when it is not connected.
     */
    public Location getLastLocation(GoogleApiClient client) {
        return lastLocation(client.getContext());
    }

    /**
     * Neither is the connection checked before registering, where the library throws
     * IllegalStateException.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener relay = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    manager.removeUpdates(this);
                    relays.remove(listener, this);
                }
            }
        };
        for (String provider : request.providers())
            if (manager.getAllProviders().contains(provider))
                manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, relay);
        relays.put(listener, relay);
        return LocationServices.resultOf(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = relays.remove(listener);
        if (relay != null)
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(relay);
        return LocationServices.resultOf(new Status(LocationSettingsStatusCodes.SUCCESS));
    }
}
