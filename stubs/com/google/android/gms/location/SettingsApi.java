// Stand-in for Google Play services' SettingsApi: the settings are met when one of the providers a
// request asks for is enabled in LocationManager; otherwise they need resolving (turning location on).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        for (LocationRequest locationRequest : request.requests)
            for (String provider : locationRequest.providers())
                enabled |= manager.isProviderEnabled(provider);
        int code = enabled ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
        return LocationServices.resultOf(new LocationSettingsResult(new Status(code)));
    }
}
