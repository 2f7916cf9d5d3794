package com.elnoro.smarttools.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The speedometer's saved trips, opened with trips already saved. */
@RunWith(RobolectricTestRunner.class)
public class SMLibraryActivityTest {
    private SMLibraryActivity activity;
    private RecyclerView list;
    private Trip older, newer;

    static Trip saveTrip(String name, double meters, String timeElapsed) {
        Trip trip = new Trip();
        trip.name = name;
        trip.distanceInMeters = meters;
        trip.timeElapsed = timeElapsed;
        trip.save();
        return trip;
    }

    @Before
    public void setUp() throws Exception {
        AppManager.getInstance().isMetric = true;
        older = saveTrip("Monday", 1234, "01:05:30");
        newer = saveTrip("Tuesday", 20000, "00:40:00");
        activity = Robolectric.buildActivity(SMLibraryActivity.class).setup().get();
        list = activity.findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTripsNewestFirstAndRenamesOne() {
        assertEquals("Tuesday", text(0, R.id.txtName));
        assertEquals("20.00km", text(0, R.id.txtDistance));
        assertEquals("Monday", text(1, R.id.txtName));
        assertEquals("1.23km", text(1, R.id.txtDistance));
        assertEquals("01h 05min", text(1, R.id.txtTime));

        list.getChildAt(1).findViewById(R.id.btnEdit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        EditText name = findEditText(dialog.getWindow().getDecorView());
        assertEquals("Monday", name.getText().toString());
        name.setText("Commute");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Commute", text(1, R.id.txtName));
        assertEquals("Commute", new Select().from(Trip.class).where("Id = ?", older.getId()).<Trip>executeSingle().name);
    }

    public static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void swipingLeftDeletesTheTripAndTheLastShowsTheEmptyText() {
        swipeLeft(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Monday", text(0, R.id.txtName));
        assertEquals(1, new Select().from(Trip.class).execute().size());
        assertEquals(View.GONE, activity.findViewById(R.id.libraryEmptyTextView).getVisibility());

        swipeLeft(0);
        assertTrue(new Select().from(Trip.class).execute().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.libraryEmptyTextView).getVisibility());
    }

    /** A finger drags the row from its right end to the left edge and lifts. */
    private void swipeLeft(int row) {
        View child = list.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f, x = list.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 0, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void tappingATripOpensItsDetail() {
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMLibItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals((long) newer.getId(), detail.getExtras().getLong("id"));
    }
}
