/*
 * Drives the speedometer's map page under Robolectric on top of the main speedometer screen. Each
 * test starts from openMap, which opens the page through the map button and captures the GoogleMap
 * once the main looper has run its callback. Location fixes come from the compass test's fix
 * helper, and each test reads the results back from the page's TextViews and the map's state. tap
 * and drawn are the shared entry points: one clicks a page view and flushes the looper, the other
 * reads what the map holds.
 */
package com.elnoro.smarttools.speedometer;

import static com.elnoro.smarttools.CompassFragmentTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elnoro.smarttools.CompassFragmentTest;
import com.elnoro.smarttools.CameraActivity;
import com.elnoro.smarttools.MapFragmentTest;
import com.elnoro.smarttools.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The speedometer's map page, slid in over the gauge. */
@RunWith(RobolectricTestRunner.class)
public class SMMapFragmentTest {
    /**
     * Borrows the main screen's setup, click and teardown helpers, so this page is always reached
     * through the real button.
     */
    private final SMMainActivityTest screen = new SMMainActivityTest();
    private SMMainActivity activity;
    private SMMapFragment page;
    /**
     * Set only by the getMapAsync callback, so it stays null until the main looper has been idled.
     */
    private GoogleMap map;

    @Before
    public void openMap() throws Exception {
        screen.setUp();
        activity = screen.activity;
        screen.click(R.id.btnMap);
        page = (SMMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragContainer);
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // Runs the queued getMapAsync callback so that map is assigned before any test touches it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Delegates to the screen helper, which owns the activity that setUp built.
        screen.tearDown();
    }

    private String pageText(int id) {
        return ((TextView) page.requireView().findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        // Idling after the click lets posted work such as camera moves and text updates land
        // before the test asserts.
        page.requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<?> drawn(String kind) throws Exception {
        // Reads the GoogleMap field of that name through the screen test's reflection helper and
        // treats it as the list of what the map has drawn.
        return (List<?>) SMMainActivityTest.field(GoogleMap.class, kind).get(map);
    }

    @Test
    public void tripDrawsItsStartAndLineWithDistanceAndTimeAndEndClearsThem() throws Exception {
        screen.click(R.id.btnStart);
        // Three fixes 0.001° of latitude apart, each step roughly 111 m, add up to about 222 m,
        // which shows as 0.22KM.
        fix(46.95, 7.44, 540, 10, 0, 5);
        fix(46.951, 7.44, 540, 20, 0, 5);
        fix(46.952, 7.44, 540, 20, 0, 5);
        assertEquals("Starting point", ((Marker) drawn("markers").get(0)).getTitle());
        // Three fixes give two polylines here.
        assertEquals(2, drawn("polylines").size());
        // The last fix's 20 shows as 72.0, consistent with 20 m/s times 3.6.
        assertEquals("72.0KM/H", pageText(R.id.txtSpeed));
        assertEquals("0.22KM", pageText(R.id.txtTrackDistance));
        assertTrue(pageText(R.id.txtTime).matches("00:00:0\\d"));
        screen.click(R.id.btnEnd);
        // Ending the trip must remove both the start marker and every line, not just hide the
        // counters.
        assertEquals(0, drawn("markers").size() + drawn("polylines").size());
        assertEquals("00:00:00", pageText(R.id.txtTime));
    }

    @Test
    public void followModeZoomButtonsAndCurrentLocationMoveTheCamera() {
        fix(46.95, 7.44, 540, 0, 0, 5);
        // The first fix alone moves the camera to zoom 16.
        assertEquals(16, map.getCameraPosition().zoom, 0);
        tap(R.id.btnZoomIn);
        assertEquals(17, map.getCameraPosition().zoom, 0);
        tap(R.id.btnZoomOut);
        tap(R.id.btnZoomOut);
        assertEquals(15, map.getCameraPosition().zoom, 0);
        tap(R.id.btnCurrentLocation);
        // Current location goes back to the default zoom of 16, whatever the zoom buttons had set.
        assertEquals(16, map.getCameraPosition().zoom, 0);
        tap(R.id.btnTracking);
        assertTrue(page.requireView().findViewById(R.id.btnTracking).isSelected());
        fix(46.96, 7.45, 540, 0, 0, 5);
        // With tracking selected, a later fix re-centres the camera on the new point at zoom 18.
        assertEquals(18, map.getCameraPosition().zoom, 0);
        assertEquals(46.96, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void coordinatesInThreeFormatsAndTheAddress() throws Exception {
        // Address lookups are answered through the map test's helper; the reply arrives off the
        // main thread.
        MapFragmentTest.answerAddressLookups(page);
        fix(46.5, 7.25, 540, 0, 0, 5);
        assertEquals("46°30'0'' N", pageText(R.id.txtLat));
        // The format cycles degrees-minutes-seconds, then degrees-minutes, then decimal, and both
        // coordinate fields switch together.
        tap(R.id.btnNextCord);
        assertEquals("7°15'", pageText(R.id.txtLng));
        tap(R.id.btnNextCord);
        assertEquals("46.500000°", pageText(R.id.txtLat));
        tap(R.id.btnNextCord);
        assertEquals("7°15'0'' E", pageText(R.id.txtLng));
        // Previous from degrees-minutes-seconds wraps back to decimal, the reverse of the cycle.
        tap(R.id.btnPrevCord);
        assertEquals("7.250000°", pageText(R.id.txtLng));
        // Polls for up to about 2 s, idling the looper each time so the lookup's posted result
        // reaches the TextView.
        for (int i = 0; i < 100 && pageText(R.id.txtAddress).isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.txtAddress).getVisibility());
        assertTrue(pageText(R.id.txtAddress), pageText(R.id.txtAddress).startsWith("Bundesplatz 3"));
    }

    @Test
    public void widthOnScreenAndMapTypes() {
        fix(46.95, 7.44, 540, 0, 0, 5);
        assertTrue(pageText(R.id.txtDistance), pageText(R.id.txtDistance).matches("\\d+ m"));
        // Switching to imperial alone does not assert; the zoom-out that follows gives the scale
        // text a new width to show, now in feet.
        screen.click(R.id.btnImperial);
        tap(R.id.btnZoomOut);
        assertTrue(pageText(R.id.txtDistance), pageText(R.id.txtDistance).matches("\\d+ feet"));
        String[] names = {"Satellite", "Hybrid", "Terrain", "Standard"};
        int[] types = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL};
        // Each tap moves to the next map type and labels the button with it, wrapping from
        // Standard back to Satellite after four taps.
        for (int i = 0; i < 4; i++) {
            tap(R.id.btnMapType);
            assertEquals(names[i], pageText(R.id.btnMapType));
            assertEquals(types[i], map.getMapType());
        }
    }

    @Test
    public void smsAndShareSendTheLinkToThePlace() {
        fix(46.95, 7.44, 540, 0, 0, 5);
        // With activity checking on, starting an intent nothing resolves fails, which takes the
        // SMS button down its not-found path.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(R.id.btnSMSYourLocation);
        assertEquals("SMS application not found", ShadowToast.getTextOfLatestToast());
        // Checking goes off again so the share chooser is just recorded and can be read back.
        shadowOf(activity.getApplication()).checkActivities(false);
        tap(R.id.btnShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The link carries the fix's coordinates with six decimals each.
        assertEquals("http://www.google.com/maps/place/46.950000,7.440000", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cameraOpensOnceAllowedAndARefusalExplains() {
        tap(R.id.btnCamera);
        // Request code 100 with -1 (PERMISSION_DENIED) replays a refusal of the camera request
        // started by the first tap.
        page.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.closeBtn).performClick();
        assertTrue(!dialog.isShowing());
        // Once the permission is held, the same button opens the camera directly, with no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(R.id.btnCamera);
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void compassTurnsAndBackSlidesThePageAway() {
        CompassFragmentTest.faceEast(30);
        // Facing east shows a heading starting at 90°.
        assertTrue(pageText(R.id.txtHeading), pageText(R.id.txtHeading).startsWith("90°"));
        // Advancing 400 ms lets the slide-in finish, so x of 0 means the page covers the screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        View container = activity.findViewById(R.id.fragContainer);
        assertEquals(0, container.getX(), 0);
        tap(R.id.btnBack);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        // After back, the container sits one full width to the right, off screen.
        assertEquals(container.getWidth(), container.getX(), 0);
    }
}
