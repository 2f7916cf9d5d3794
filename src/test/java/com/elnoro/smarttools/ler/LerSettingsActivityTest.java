/*
 * Robolectric tests of the track logger's settings screen. Before each test, setUp restarts the
 * shared AppManager singleton and then builds and starts a fresh activity, so each test sees only
 * saved settings. The first test taps one choice in each group and checks the button backgrounds,
 * then destroys the screen and restarts AppManager to read back what was stored. The second test
 * pops each intent started by the rate, support and share buttons right after its click, then
 * checks that back finishes the screen.
 */
package com.elnoro.smarttools.ler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.elnoro.smarttools.CompassFragmentTest;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The track logger's settings: north, units, coordinates and watermark, and the app's links. */
@RunWith(RobolectricTestRunner.class)
public class LerSettingsActivityTest {
    private ActivityController<LerSettingsActivity> controller;
    private LerSettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        // Restarting the singleton before the activity is built keeps values saved by an earlier
        // test from changing which buttons start highlighted.
        CompassFragmentTest.restartAppManager();
        controller = Robolectric.buildActivity(LerSettingsActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Reads a view's background colour; the cast only holds while every checked button has a plain
     * ColorDrawable background, and any other drawable throws ClassCastException.
     */
    private int background(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void choicesAreHighlightedAndSavedOnLeaving() throws Exception {
        int selected = Color.parseColor("#303741");
        int[] picked = {R.id.btnTrue, R.id.btnImperial, R.id.btnDegree3, R.id.btnOff};
        // The magnetic button carries the highlight before anything is clicked.
        assertEquals(selected, background(R.id.btnMagnetic));
        // One click per group picks true north, imperial, the third coordinate format and
        // watermark off; each group's other buttons must then read 0, transparent, so a choice
        // clears its neighbours.
        for (int id : picked) activity.findViewById(id).performClick();
        for (int id : picked) assertEquals(selected, background(id));
        for (int id : new int[]{R.id.btnMagnetic, R.id.btnMetric, R.id.btnDegree1, R.id.btnDegree2, R.id.btnOn})
            assertEquals(0, background(id));
        // The stored values are checked only after destroy, so the choices must be written out
        // when the screen is left.
        controller.pause().stop().destroy();

        // A second restart makes AppManager reload what was saved, rather than return the object
        // the activity changed in memory.
        CompassFragmentTest.restartAppManager();
        AppManager settings = AppManager.getInstance();
        assertTrue(settings.isTrueNorth);
        assertFalse(settings.isMetric);
        // Clicking btnDegree3, the third coordinate button, stores cordType 2, so the stored type
        // counts from zero.
        assertEquals(2, settings.cordType);
        assertFalse(settings.includeWatermark);
    }

    @Test
    public void rateSupportTellAFriendAndBack() {
        activity.findViewById(R.id.btnRateApp).performClick();
        assertEquals("market://details?id=com.elnoro.smarttools", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.btnSupport).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        activity.findViewById(R.id.btnTellAFriend).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share LerCompass Pro", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The share text arrives inside a chooser, so the test unwraps EXTRA_INTENT and only
        // checks the ending of its text.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("details?id=com.elnoro.smarttools"));

        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
