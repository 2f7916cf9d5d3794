package com.google.android.libraries.places.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutocompleteActivityTest.ShadowNamedGeocoder.class)
public class AutocompleteActivityTest {
    // Robolectric's ShadowGeocoder keeps its answers per Geocoder, out of reach of the one the screen
    // makes, so this one answers any name with a place of that name.
    @Implements(Geocoder.class)
    public static class ShadowNamedGeocoder {
        @Implementation
        protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
            Address address = new Address(Locale.US);
            address.setFeatureName(locationName);
            address.setAddressLine(0, locationName + ", France");
            address.setLatitude(48.8566);
            address.setLongitude(2.3522);
            listener.onGeocode(Collections.singletonList(address));
        }
    }

    @Test
    public void searchReturnsTheGeocodersPlaceForTheTypedText() {
        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, Arrays.asList(Place.Field.values()))
                .build(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(AutocompleteActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText("Paris");
        layout.getChildAt(1).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Place place = Autocomplete.getPlaceFromIntent(shadowOf(activity).getResultIntent());
        assertEquals("Paris", place.getName());
        assertEquals("Paris, France", place.getAddress());
        assertEquals(48.8566, place.getLatLng().latitude, 1e-9);
        assertEquals(2.3522, place.getLatLng().longitude, 1e-9);
    }
}
