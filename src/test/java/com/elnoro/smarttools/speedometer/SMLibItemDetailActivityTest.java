/*
 * Robolectric tests of the screen showing one saved trip. setUp stores a metric trip with known
 * figures and a three-point route, opens the screen with the trip's id, then waits for the map so
 * tests can inspect it. The figures, the map's markers and route line, and the share intent are
 * checked against those values, and an unknown id must close the screen.
 */
package com.elnoro.smarttools.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.utils.JsonUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** One saved trip opened from the list: its figures, its route on the map and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class SMLibItemDetailActivityTest {
    private SMLibItemDetailActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() {
        // Metric units are set before opening, so every figure is in km.
        AppManager.getInstance().isMetric = true;
        Trip trip = SMLibraryActivityTest.saveTrip("Monday", 12500, "01:00:00");
        trip.timeTravel = "00:50:00";
        trip.timeStop = "00:10:00";
        // One hour in milliseconds; with 12500 m this gives the 12.5 KM/H average.
        trip.elapsedTimeInMilliSeconds = 3600_000L;
        // A maximum of 20 shows as 72.0 KM/H, that is 20 × 3.6.
        trip.maxSpeed = 20;
        // Three points along a diagonal; the middle longitude, 7.05, is where the map camera ends
        // up.
        trip.arrPoints = JsonUtils.toJsonArray(Arrays.asList(new LatLng(46.0, 7.0), new LatLng(46.05, 7.05), new LatLng(46.1, 7.1))).toString();
        trip.save();
        activity = open(trip.getId());
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapLibDetail)).getMapAsync(m -> map = m);
        // Lets the map callback run and the route be drawn before any test reads the map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static SMLibItemDetailActivity open(long id) {
        // The screen is given the trip's id as a long "id" extra.
        Intent intent = new Intent().putExtra("id", id);
        return Robolectric.buildActivity(SMLibItemDetailActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFiguresAndDrawsTheRouteWithStartAndEnd() throws Exception {
        assertEquals("12.50 KM", text(R.id.txtDistance));
        assertEquals("12.5 KM/H", text(R.id.txtAvgSpeed));
        assertEquals("72.0 KM/H", text(R.id.txtMaxSpeed));
        assertEquals("01h 00min 00sec", text(R.id.txtTime));
        assertEquals("00h 50min 00sec", text(R.id.txtTravelTime));
        assertEquals("00h 10min 00sec", text(R.id.txtStopTime));

        // markers and polylines are private to the map class, so they are read by reflection.
        Field markers = GoogleMap.class.getDeclaredField("markers"), polylines = GoogleMap.class.getDeclaredField("polylines");
        markers.setAccessible(true);
        polylines.setAccessible(true);
        List<?> pins = (List<?>) markers.get(map);
        assertEquals("Start point", ((Marker) pins.get(0)).getTitle());
        assertEquals("End point", ((Marker) pins.get(1)).getTitle());
        assertEquals(1, ((List<?>) polylines.get(map)).size());
        // 7.05 is midway between the route's ends at 7.0 and 7.1.
        assertEquals("the camera frames the route", 7.05, map.getCameraPosition().target.longitude, 1e-6);
        // Only the form of the map distance is checked, a number followed by km.
        assertTrue(text(R.id.txtMapDistance), text(R.id.txtMapDistance).matches("[\\d.,]+ km"));
    }

    @Test
    public void shareSendsThePictureTypeWithTheTripText() {
        activity.findViewById(R.id.btnShare).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The share button starts a chooser; the actual share intent is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // A latitude of 46.0 shows as 46°0'0'' N.
        assertTrue(text, text.startsWith("Avg Speed 12.5 KM/H\nMax Speed 72.0 KM/H\nStart Lat 46°0'0'' N"));
        assertTrue(text, text.endsWith("Elapsed Time 01h 00m 00s\nDistance 12.50 KM"));
    }

    @Test
    public void aTripThatIsGoneClosesTheScreen() {
        // No trip has id 999, so the screen finishes at once.
        assertTrue(open(999).isFinishing());
    }
}
