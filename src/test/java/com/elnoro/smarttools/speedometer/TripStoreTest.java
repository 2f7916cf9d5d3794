package com.elnoro.smarttools.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Trips kept through the SQLite replacement of ActiveAndroid. */
@RunWith(RobolectricTestRunner.class)
public class TripStoreTest {

    private static Trip trip(String name, double meters) {
        Trip trip = new Trip();
        trip.name = name;
        trip.distanceInMeters = meters;
        trip.elapsedTimeInMilliSeconds = 3_723_000L;
        trip.save();
        return trip;
    }

    @Test
    public void saveInsertsThenUpdatesTheSameRow() {
        Trip trip = trip("Morning", 1234.5);
        Long id = trip.getId();
        trip.name = "Commute";
        trip.save();

        assertEquals(id, trip.getId());
        List<Trip> all = new Select().from(Trip.class).execute();
        assertEquals(1, all.size());
        assertEquals("Commute", all.get(0).name);
        assertEquals(1234.5, all.get(0).distanceInMeters, 0);
        assertEquals(3_723_000L, all.get(0).elapsedTimeInMilliSeconds);
        assertNull(all.get(0).arrPoints);
    }

    @Test
    public void queriesFilterWithArgumentsAndOrder() {
        trip("first", 10);
        Trip second = trip("second", 20);
        trip("it's third", 30);

        List<Trip> newestFirst = new Select().from(Trip.class).orderBy("Id DESC").execute();
        assertEquals("it's third", newestFirst.get(0).name);
        assertEquals("first", newestFirst.get(2).name);

        Trip found = new Select().from(Trip.class).where("Id = ?", second.getId()).executeSingle();
        assertEquals("second", found.name);
        assertEquals("it's third", new Select().from(Trip.class).where("Name = ?", "it's third").<Trip>executeSingle().name);
        assertNull(new Select().from(Trip.class).where("Id = ?", 999L).executeSingle());
    }

    @Test
    public void deleteRemovesOnlyThatTrip() {
        Trip kept = trip("kept", 1);
        trip("gone", 2).delete();

        List<Trip> all = new Select().from(Trip.class).execute();
        assertEquals(1, all.size());
        assertEquals(kept.getId(), all.get(0).getId());
    }
}
