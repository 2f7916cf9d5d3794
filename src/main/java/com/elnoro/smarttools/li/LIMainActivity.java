package com.elnoro.smarttools.li;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The li map tool's screen: it holds LIMapFragment, which runs its own map, location and compass.
 */
public class LIMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new LIMapFragment()).commit();
        }
    }
}
