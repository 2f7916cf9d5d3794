// Stand-in for Google Play services' FusedLocationProviderClient: the last location is the newest
// last known fix of LocationManager's enabled providers. Without location permission the task
// fails, so its success listeners are not called.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        return new Task<Location>() {
            @Override
            public Task<Location> addOnSuccessListener(Activity activity, OnSuccessListener<? super Location> listener) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    Location location;
                    try {
                        location = FusedLocationProviderApi.lastLocation(context);
                    } catch (SecurityException noPermission) {
                        return;
                    }
                    listener.onSuccess(location);
                });
                return this;
            }
        };
    }
}
