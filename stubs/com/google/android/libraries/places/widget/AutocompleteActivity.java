// Stand-in for the Places SDK's autocomplete screen: a text field and a button. The place is the
// first that android.location.Geocoder finds for the typed text; it goes back in the result Intent.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.List;

public class AutocompleteActivity extends Activity {
    static final String EXTRA_PLACE = "place";

    private EditText query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        query = new EditText(this);
        query.setHint("Search");
        Button search = new Button(this);
        search.setText("Search");
        search.setOnClickListener(v -> search(query.getText().toString()));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(query);
        layout.addView(search);
        setContentView(layout);
    }

    // From Android 13 the lookup answers on another thread; before, it blocks until it has the answer.
    private void search(String name) {
        Geocoder geocoder = new Geocoder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(name, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    runOnUiThread(() -> answer(addresses));
                }

                @Override
                public void onError(String errorMessage) {
                    runOnUiThread(() -> answer(null));
                }
            });
        } else {
            try {
                answer(geocoder.getFromLocationName(name, 1));
            } catch (IOException e) {
                answer(null);
            }
        }
    }

    private void answer(List<Address> found) {
        if (found == null || found.isEmpty()) {
            query.setError("No place found");
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PLACE, found.get(0)));
        finish();
    }
}
