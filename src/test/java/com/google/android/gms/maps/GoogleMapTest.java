package com.google.android.gms.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class GoogleMapTest {
    private ActivityController<AppCompatActivity> controller;
    private GoogleMap map;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        FrameLayout box = new FrameLayout(activity);
        box.setId(View.generateViewId());
        // A map view of 400 x 300 px at density 2.
        activity.setContentView(box, new ViewGroup.LayoutParams(400, 300));
        SupportMapFragment fragment = new SupportMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(box.getId(), fragment).commitNow();
        fragment.getMapAsync(googleMap -> map = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private LatLngBounds bounds() {
        return map.getProjection().getVisibleRegion().latLngBounds;
    }

    @Test
    public void visibleRegionIsCentredOnTargetAndHalvesWhenZoomingIn() {
        LatLng paris = new LatLng(48.8566, 2.3522);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(paris, 12));
        LatLngBounds bounds = bounds();
        assertEquals(paris.latitude, bounds.getCenter().latitude, 1e-5);
        assertEquals(paris.longitude, bounds.getCenter().longitude, 1e-9);
        double width = bounds.northeast.longitude - bounds.southwest.longitude;
        double height = bounds.northeast.latitude - bounds.southwest.latitude;
        // 400 px of a world 256 * 2 * 2^12 px wide.
        assertEquals(360.0 * 400 / (256 * 2 * 4096), width, 1e-9);

        map.animateCamera(CameraUpdateFactory.zoomIn());
        LatLngBounds closer = bounds();
        assertEquals(paris.latitude, closer.getCenter().latitude, 1e-5);
        assertEquals(width / 2, closer.northeast.longitude - closer.southwest.longitude, 1e-9);
        assertEquals(height / 2, closer.northeast.latitude - closer.southwest.latitude, height * 1e-4);
    }

    @Test
    public void idleListenerFiresAfterCameraMove() {
        int[] idles = {0};
        map.setOnCameraIdleListener(() -> idles[0]++);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5, -0.12), 10));
        assertEquals("not before the move ends", 0, idles[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, idles[0]);
        assertEquals(51.5, map.getCameraPosition().target.latitude, 0);
    }
}
