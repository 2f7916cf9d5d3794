/*
 * Checks SettingsActivity under Robolectric. The choice buttons must save settings that AppManager
 * reads back after a restart. The rate and support buttons must end in toasts when no app can
 * handle them, and tell-a-friend must start a share chooser. setUp restarts AppManager so each
 * test begins from the saved settings.
 */
package com.elnoro.smarttools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.elnoro.smarttools.utils.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        CompassFragmentTest.restartAppManager();
    }

    @Test
    public void choicesAreSavedAndReadBackAfterARestart() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        activity.findViewById(R.id.btnTrue).performClick();
        activity.findViewById(R.id.btnImperial).performClick();
        activity.findViewById(R.id.btnGreen).performClick();
        activity.findViewById(R.id.btnDegree2).performClick();
        // After the tap, the second coordinate-format button's background is a solid #303741.
        assertEquals(Color.parseColor("#303741"), ((ColorDrawable) activity.findViewById(R.id.btnDegree2).getBackground()).getColor());
        controller.pause().stop().destroy();

        // The activity is destroyed before the restart, so these values must have been saved
        // rather than just held in memory: btnTrue sets true north, btnImperial clears metric,
        // btnGreen gives theme 2 and btnDegree2 gives coordinate type 1.
        CompassFragmentTest.restartAppManager();
        AppManager settings = AppManager.getInstance();
        assertTrue(settings.isTrueNorth);
        assertFalse(settings.isMetric);
        assertEquals(2, settings.themeType);
        assertEquals(1, settings.cordType);
    }

    @Test
    public void rateSupportAndTellAFriend() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // No store or mail app is installed: each tap ends in a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btnRateApp).performClick();
        assertEquals("Sorry something went wrong.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnSupport).performClick();
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());

        // With the check off, the chooser starts and is recorded, so its wrapped share text can be
        // checked for the app's store id.
        shadowOf(activity.getApplication()).checkActivities(false);
        activity.findViewById(R.id.btnTellAFriend).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("id=com.elnoro.smarttools"));
    }
}
