// Stand-in for the old Google Play services PlaceAutocomplete: it opens the same stand-in search
// screen as the Places SDK's Autocomplete and reads the place from its result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Collections;

public class PlaceAutocomplete {
    public static Place getPlace(Context context, Intent intent) {
        com.google.android.libraries.places.api.model.Place place = Autocomplete.getPlaceFromIntent(intent);
        return new Place() {
            @Override
            public CharSequence getName() {
                return place.getName();
            }

            @Override
            public LatLng getLatLng() {
                return place.getLatLng();
            }
        };
    }

    public static class IntentBuilder {
        /**
         * The mode is ignored: the search screen is always fullscreen here, whereas the library
         * also offers an overlay mode.
         */
        public IntentBuilder(int mode) {
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            return this;
        }

        public Intent build(Activity activity) {
            return new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, Collections.emptyList()).build(activity);
        }
    }
}
