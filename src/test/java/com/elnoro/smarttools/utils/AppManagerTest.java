/*
 * Checks that the AppManager singleton keeps its settings across a simulated restart and that the
 * speedometer clock subtracts paused time. restart clears the static instance by reflection, so
 * the next getInstance builds a fresh object that must load what save stored.
 */
package com.elnoro.smarttools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    /** A new process: the singleton is made again and loads what was saved. */
    private static AppManager restart() throws Exception {
        Field instance = AppManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field forces getInstance to construct again rather than return the
        // cached object.
        instance.set(null, null);
        return AppManager.getInstance();
    }

    @Test
    public void savedSettingsAreReadBackAfterARestart() throws Exception {
        AppManager settings = restart();
        assertTrue("metric by default", settings.isMetric);
        settings.isMetric = false;
        settings.isTrueNorth = true;
        settings.cordType = 2;
        settings.save();

        settings = restart();
        assertFalse(settings.isMetric);
        assertTrue(settings.isTrueNorth);
        assertEquals(2, settings.cordType);
    }

    @Test
    public void speedometerClockLeavesPausesOut() throws Exception {
        AppManager clock = restart();
        // Two hours of trip minus half an hour of pause: (7,200,000 − 1,800,000) / 3,600,000 = 1.5
        // hours.
        assertEquals(1.5f, clock.smGetHours(2 * 3600_000L, 1800_000L), 1e-6f);

        clock.smStartDate();
        // A 60 s pause added just after starting exceeds the elapsed time, which the next
        // assertion requires to show as zero.
        clock.smAddPausedTime(60_000);
        assertEquals(60_000, clock.getSmPausedTime());
        assertEquals("a pause longer than the trip shows no negative time", "00:00:00", clock.smElapsedTime());
        // Releasing the start date and resetting the pause must both bring the clock back to zero.
        clock.smReleaseDate();
        clock.smResetPausedTime();
        assertEquals(0, clock.smElapsedTimeInMilliSeconds());
        assertEquals(0, clock.getSmPausedTime());
    }
}
