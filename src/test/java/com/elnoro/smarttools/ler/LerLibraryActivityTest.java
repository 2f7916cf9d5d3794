/*
 * Robolectric tests for the list of saved tracks. setUp restarts the app manager, saves "Monday"
 * and then "Tuesday", opens the activity and idles the looper so the RecyclerView binds its rows.
 * Rows are read by child index, and row 0 holds the track saved last. saveTrack is package-private
 * and static so that the detail screen's tests can reuse it to store a track.
 */
package com.elnoro.smarttools.ler;

import static com.elnoro.smarttools.speedometer.SMLibraryActivityTest.findEditText;
import static com.elnoro.smarttools.speedometer.SMLibraryActivityTest.swipeLeft;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.elnoro.smarttools.CompassFragmentTest;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.ler.models.Track;
import com.elnoro.smarttools.utils.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The track logger's saved tracks, opened with two tracks already saved. */
@RunWith(RobolectricTestRunner.class)
public class LerLibraryActivityTest {
    private LerLibraryActivity activity;
    private RecyclerView list;
    private Track older, newer;

    /**
     * Sets only the name, maximum altitude and time string, and saves at once so that the track
     * gets the database id the screens look it up by.
     */
    static Track saveTrack(String name, double maxAltitude, String timeElapsed) {
        Track track = new Track();
        track.name = name;
        track.maxAltitude = maxAltitude;
        track.timeElapsed = timeElapsed;
        track.save();
        return track;
    }

    @Before
    public void setUp() throws Exception {
        CompassFragmentTest.restartAppManager();
        older = saveTrack("Monday", 1234.5, "01:30:00");
        newer = saveTrack("Tuesday", 100, "00:10:05");
        open();
    }

    private void open() {
        activity = Robolectric.buildActivity(LerLibraryActivity.class).setup().get();
        list = activity.findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTracksNewestFirstWithHighestAltitudeAndTime() {
        assertEquals("Tuesday", text(0, R.id.txtName));
        // The list shows the maximum altitude with two decimals, while the detail screen shows
        // one.
        assertEquals("100.00 M", text(0, R.id.txtMaxAltitude));
        assertEquals("00:10:05", text(0, R.id.txtTime));
        assertEquals("Monday", text(1, R.id.txtName));
        assertEquals("1234.50 M", text(1, R.id.txtMaxAltitude));
        assertEquals(View.GONE, activity.findViewById(R.id.libraryEmptyTextView).getVisibility());

        AppManager.getInstance().isMetric = false;
        open();
        // After reopening with imperial units, 1234.5 m × 3.28084 = 4050.20 FT.
        assertEquals("4050.20 FT", text(1, R.id.txtMaxAltitude));
    }

    @Test
    public void renamingThroughTheDialogIsSaved() {
        list.getChildAt(1).findViewById(R.id.btnRename).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idling lets the dialog finish laying out its EditText before the test looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        EditText name = findEditText(dialog.getWindow().getDecorView());
        assertEquals("Monday", name.getText().toString());
        name.setText("Ridge walk");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Ridge walk", text(1, R.id.txtName));
        // Reading the row back from the database shows that the rename was saved, not only
        // displayed.
        assertEquals("Ridge walk", new Select().from(Track.class).where("Id = ?", older.getId()).<Track>executeSingle().name);
    }

    @Test
    public void editModeUncoversDeleteAndASwipeLeftDeletesTheLastTrack() {
        activity.findViewById(R.id.btnEdit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Edit mode slides each row's info layer 84 dp to uncover its buttons; the 0.5 px
        // tolerance allows for rounding in the dp-to-px conversion.
        assertEquals(AppManager.getInstance().pxFromDp(84), list.getChildAt(0).findViewById(R.id.layInfo).getTranslationX(), 0.5);

        View row = list.getChildAt(0);
        row.findViewById(R.id.btnDelete).performClick();
        // Rename is pressed on the same row just after Delete, while that row is still being
        // removed.
        row.findViewById(R.id.btnRename).performClick();
        assertNull("a row being removed is not renamed", ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Monday", text(0, R.id.txtName));
        // Tuesday is gone, so Monday moves up to row 0 and one track is left in the database.
        assertEquals(1, new Select().from(Track.class).execute().size());

        activity.findViewById(R.id.btnEdit).performClick();
        // A left swipe on the only remaining row deletes it. With the list empty, the empty text
        // shows and the Edit button is hidden.
        swipeLeft(list, 0);
        assertTrue(new Select().from(Track.class).execute().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.libraryEmptyTextView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnEdit).getVisibility());
    }

    @Test
    public void tappingATrackOpensItsDetailAndBackCloses() {
        list.getChildAt(0).findViewById(R.id.layInfo).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(LerLibItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the track's database id as a long under the key "id".
        assertEquals((long) newer.getId(), detail.getExtras().getLong("id"));
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
