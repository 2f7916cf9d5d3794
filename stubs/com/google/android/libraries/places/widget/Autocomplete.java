// Stand-in for the Places SDK's Autocomplete: it opens the stand-in search screen and reads the
// place from its result. The mode and the fields don't change what the screen returns.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;
import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public class Autocomplete {
    public static Place getPlaceFromIntent(Intent intent) {
        Address address = intent.getParcelableExtra(AutocompleteActivity.EXTRA_PLACE);
        return new Place() {
            @Override
            public String getName() {
                return address.getFeatureName();
            }

            @Override
            public String getAddress() {
                return address.getAddressLine(0);
            }

            @Override
            public LatLng getLatLng() {
                return new LatLng(address.getLatitude(), address.getLongitude());
            }
        };
    }

    public static class IntentBuilder {
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> placeFields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
