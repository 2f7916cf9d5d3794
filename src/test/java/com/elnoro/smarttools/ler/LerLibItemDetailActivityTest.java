/*
 * Robolectric tests for the screen that shows one saved track. setUp stores a track through
 * LerLibraryActivityTest.saveTrack and fills in its elapsed time, distance, minimum altitude,
 * three route points and two pins as JSON. It then opens the activity with the track's id as the
 * "id" extra and keeps the GoogleMap handed back by the map fragment. The helpers read the map's
 * markers and listeners by reflection through CameraActivityTest.field, so the tests can press
 * markers as a user would. Each click idles the main looper for a second so that posted work
 * finishes before the checks. open() can be called again to rebuild the screen after a setting
 * changes.
 */
package com.elnoro.smarttools.ler;

import static com.elnoro.smarttools.speedometer.SMLibraryActivityTest.findEditText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.query.Select;
import com.elnoro.smarttools.CameraActivityTest;
import com.elnoro.smarttools.CompassFragmentTest;
import com.elnoro.smarttools.MapFragmentTest;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.ler.models.Track;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** One saved track opened from the list: its figures, its route and pins on the map, and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class LerLibItemDetailActivityTest {
    private LerLibItemDetailActivity activity;
    private GoogleMap map;
    private Track track;

    @Before
    public void setUp() throws Exception {
        // The tests switch AppManager's isMetric off, so the app manager is restarted first and
        // each test starts from its defaults.
        CompassFragmentTest.restartAppManager();
        track = LerLibraryActivityTest.saveTrack("Ridge", 1234.5, "01:30:00");
        // 5 400 000 ms is 1.5 h and 12 500 m is 12.5 km, so the average speed is 12.5 / 1.5 = 8.33
        // km/h, shown as "8.3km/h"; the timeElapsed string "01:30:00" is shown as it stands.
        track.elapsedTimeInMilliSeconds = 5400_000L;
        track.distanceInMeters = 12500;
        track.minAltitude = 430.25;
        // The route runs from longitude 7.0 to 7.125, so the centre the camera frames is 7.0625.
        track.arrPoints = JsonUtils.toJsonArray(Arrays.asList(new LatLng(46.0, 7.0), new LatLng(46.05, 7.05), new LatLng(46.1, 7.125))).toString();
        track.arrPins = "[{\"lat\":46.05,\"lng\":7.05,\"altitude\":800,\"name\":\"Hut\"},{\"lat\":46.08,\"lng\":7.08,\"altitude\":-1,\"name\":\"Lake\"}]";
        // A second save is needed, because saveTrack stored the row with only its name, maximum
        // altitude and time.
        track.save();
        open();
    }

    private void open() {
        // The map arrives through a callback, and idling for a second lets that callback run and
        // the route be drawn before any test reads it.
        activity = Robolectric.buildActivity(LerLibItemDetailActivity.class, new Intent().putExtra("id", track.getId())).setup().get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapLibDetail)).getMapAsync(m -> map = m);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return text(id);
    }

    private List<Marker> markers() throws Exception {
        // Reads the GoogleMap's private "markers" list by reflection.
        return CameraActivityTest.field(map, "markers");
    }

    private List<String> titles() throws Exception {
        return markers().stream().map(Marker::getTitle).collect(Collectors.toList());
    }

    /** The user taps the info window of the marker with this title. */
    private void tapInfoWindow(String title) throws Exception {
        GoogleMap.OnInfoWindowClickListener listener = CameraActivityTest.field(map, "onInfoWindowClickListener");
        // The title's position in titles() is also the marker's position in markers(), because
        // both are built from the same list in the same order.
        listener.onInfoWindowClick(markers().get(titles().indexOf(title)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void showsTheFiguresInBothUnitsAndBackCloses() {
        assertEquals("12.50 km", text(R.id.txtDistance));
        assertEquals("01:30:00", text(R.id.txtTime));
        assertEquals("8.3km/h", text(R.id.txtAvgSpeed));
        assertEquals("430.3 M", text(R.id.txtMinAlt));
        assertEquals("1234.5 M", text(R.id.txtMaxAlt));

        // In imperial units: 12.5 km × 0.621371 = 7.77 mil, 8.33 km/h becomes 5.2 mph, 430.25 m ×
        // 3.28084 = 1411.6 FT and 1234.5 m gives 4050.2 FT.
        AppManager.getInstance().isMetric = false;
        // The screen is reopened because the figures are formatted when it is built, not when the
        // setting changes.
        open();
        assertEquals("7.77 mil", text(R.id.txtDistance));
        assertEquals("5.2mph", text(R.id.txtAvgSpeed));
        assertEquals("1411.6 FT", text(R.id.txtMinAlt));
        assertEquals("4050.2 FT", text(R.id.txtMaxAlt));
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawsTheRouteAndPinsAndARenamedOrRemovedPinIsSaved() throws Exception {
        // The start and end markers come first, then one marker for each pin, titled by its index.
        assertEquals(Arrays.asList("Starting Point", "End Point", "0", "1"), titles());
        assertEquals(1, CameraActivityTest.<List<?>>field(map, "polylines").size());
        assertEquals("the camera frames the route", 7.0625, map.getCameraPosition().target.longitude, 1e-6);
        GoogleMap.InfoWindowAdapter windows = CameraActivityTest.field(map, "infoWindowAdapter");
        View window = windows.getInfoWindow(markers().get(2));
        assertEquals("Hut", ((TextView) window.findViewById(R.id.txtName)).getText().toString());
        // The pin's altitude of 800 is shown with one decimal and a lower-case unit.
        assertEquals("800.0 m", ((TextView) window.findViewById(R.id.txtAltitude)).getText().toString());

        // Tapping the end marker's window leaves the pin sheet hidden; tapping the window of pin
        // "1" opens it.
        tapInfoWindow("End Point");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.laySheet).getVisibility());
        tapInfoWindow("1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.laySheet).getVisibility());
        click(R.id.btnRename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = findEditText(dialog.getWindow().getDecorView());
        assertEquals("Lake", name.getText().toString());
        name.setText("Tarn");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Removing pin "0" (Hut) leaves Lake, which is retitled "0" by its new position. The saved
        // JSON then holds only that pin under its new name, which shows that the rename was also
        // stored.
        tapInfoWindow("0");
        click(R.id.btnRemovePin);
        assertEquals(Arrays.asList("Starting Point", "End Point", "0"), titles());
        String saved = new Select().from(Track.class).where("Id = ?", track.getId()).<Track>executeSingle().arrPins;
        assertEquals("[{\"lat\":46.08,\"lng\":7.08,\"altitude\":-1,\"name\":\"Tarn\"}]", saved);
    }

    @Test
    public void mapTypeCyclesAndZoomRescalesTheGrid() throws Exception {
        // Each tap moves to the next map type; the fourth tap comes back to Standard, the normal
        // map type.
        assertEquals("Satellite", click(R.id.btnMapType));
        assertEquals("Hybrid", click(R.id.btnMapType));
        assertEquals("Terrain", click(R.id.btnMapType));
        assertEquals("Standard", click(R.id.btnMapType));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        float zoom = map.getCameraPosition().zoom;
        String scale = text(R.id.txtGridDistance);
        click(R.id.btnZoomIn);
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0);
        assertNotEquals(scale, text(R.id.txtGridDistance));
        click(R.id.btnZoomOut);
        // Zooming back out restores the same grid scale text, so the scale depends only on the
        // zoom level.
        assertEquals(scale, text(R.id.txtGridDistance));
        click(R.id.gridButton);
        assertTrue(MapFragmentTest.showsOnlyTarget(activity.findViewById(R.id.gridView)));
    }

    @Test
    public void shareSendsTheMapPictureWithTheTrackText() {
        click(R.id.btnShare);
        // The started activity is a chooser whose EXTRA_INTENT holds the actual share intent.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        // Route ends are written as degrees, minutes and seconds: 46.1 gives 46°6'0'', and 7.125
        // gives 7°7'30'' because 0.125° × 60 = 7.5'. The elapsed time is rewritten as "01h 30m
        // 00s".
        assertEquals("Avg Speed 8.3km/h\nMin Altitude 430.3 M\nMax Altitude 1234.5 M\n"
                + "Start Lat 46°0'0'' N Lon 7°0'0'' E\nEnd Lat 46°6'0'' N Lon 7°7'30'' E\n"
                + "Elapsed Time 01h 30m 00s\nDistance 12.50 km", share.getStringExtra(Intent.EXTRA_TEXT));

        // Where the storage permission is asked for (before Android 11), its grant shares at once.
        activity.onRequestPermissionsResult(136, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // After the grant, a chooser is started again without a second tap on Share.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
