/*
 * Robolectric tests that put one grey JPEG in the shared Pictures folder, then drive the gallery,
 * photo viewer, editor and crop screens by clicking their views, and check the files and
 * FileManager counts they leave behind. setUp clears the FileManager singleton, moves external
 * storage so that Pictures sits inside it, writes the photo under SMART_TOOLS and has FileManager
 * rescan. openViewer is the shared route from the gallery tile to the viewer. The static
 * FileProvider root cache is cleared during setUp and again after each test, because every test
 * gets a fresh storage folder while the cache would keep the old roots.
 */
package com.elnoro.smarttools.gps_stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.elnoro.smarttools.CameraActivityTest;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.FileManager;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/** The GPS-stamp album holding one mid-grey 60x80 photo: gallery, viewer, editor. */
@RunWith(RobolectricTestRunner.class)
public class GpsStampAlbumTest {
    /**
     * Public Pictures directory of this run; the SMART_TOOLS source folder and the GPS_STAMP
     * output folder are both expected directly under it.
     */
    private File pictures;
    /**
     * The seeded grey JPEG; later tests check that it is deleted, or compare the edited copy's
     * brightness against it.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton first means initPhotosPaths below lists only this test's storage,
        // not a list built by an earlier test.
        GpsStampMainActivityTest.restart(FileManager.class);
        // As on a phone, Pictures lies in the shared storage that the FileProvider hands out from.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Read after the storage root changes, so it points inside the new root that content URIs
        // are built from.
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Must run after the root change: a cached root from an earlier lookup would map this
        // run's files to the wrong folder, and the share URI check would fail.
        forgetFileProviderRoots();
        // This path under Pictures reappears verbatim in the share URI asserted in
        // viewerSharesShowsAboutAndDeletes.
        photo = new File(pictures, "SMART_TOOLS/1700000000000.jpg");
        photo.getParentFile().mkdirs();
        // A 60x80 frame gives the crop test its numbers: a 1:1 cut keeps the shorter side, so the
        // result is 60x60.
        Bitmap grey = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        // 0xFF808080 makes every channel 128, so red alone measures brightness, and the original's
        // centre starts near 128.
        grey.eraseColor(0xFF808080);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Quality 100 keeps the decoded grey close to 128 despite JPEG loss.
            grey.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Rescan happens after the file exists, so the gallery grid counts exactly one item.
        FileManager.getInstance().initPhotosPaths();
    }

    /** The FileProvider keeps its roots across tests, and each test has its own storage folder. */
    @After
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field, hence reflection and the null receiver on the get
        // below.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The gallery's tile opens the viewer on that photo. */
    private PhotoViewActivity openViewer() {
        // setup() runs create, start and resume, so the grid is attached before it is queried.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recView);
        // Idling runs the queued layout work; without it the adapter count and view holder lookups
        // could see an empty grid.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getAdapter().getItemCount());
        // The click goes to the img view inside the first tile, not to the tile root.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img).performClick();
        // Robolectric only records the started intent; replaying it builds a viewer with the
        // gallery's extras.
        Intent viewer = shadowOf(gallery).getNextStartedActivity();
        return Robolectric.buildActivity(PhotoViewActivity.class, viewer).setup().get();
    }

    /**
     * Samples the red channel at the centre pixel; on grey pictures red stands for brightness.
     */
    private static int centreRed(Bitmap bitmap) {
        return Color.red(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    @Test
    public void viewerSharesShowsAboutAndDeletes() {
        PhotoViewActivity viewer = openViewer();
        // Title shows position and total, here 1 of 1.
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString());
        viewer.findViewById(R.id.btnShare).performClick();
        // The started activity is a chooser; the actual send intent travels in its EXTRA_INTENT.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.elnoro.smarttools.provider/pictures/SMART_TOOLS/1700000000000.jpg",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // A long click on the title opens a dialog; it is dismissed so that the delete
        // confirmation becomes the latest dialog below.
        viewer.findViewById(R.id.txtTitle).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Delete asks for confirmation first; the positive button confirms.
        viewer.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle lets posted delete work run before the file and count are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(photo.exists());
        // FileManager's list shrinks to zero along with the file on disk.
        assertEquals(0, FileManager.getInstance().getFilesCount());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void editWithBrightnessRaisedSavesBrighterCopy() throws Exception {
        PhotoViewActivity viewer = openViewer();
        viewer.findViewById(R.id.btnEdit).performClick();
        // The editor is built from the viewer's recorded edit intent, as with the viewer above.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        // Brightness is selected on open, so the seek bar change below adjusts brightness.
        assertTrue(editor.findViewById(R.id.btnBrightness).isSelected());
        ((SeekBar) editor.findViewById(R.id.seekBar)).setProgress(75);
        // Saving completes later, so waitFor polls until the editor finishes before any file is
        // checked.
        editor.findViewById(R.id.btnSave).performClick();
        CameraActivityTest.waitFor(editor::isFinishing);

        // Two files: the untouched original and the new copy.
        assertEquals(2, FileManager.getInstance().getFilesCount());
        // Index 0 is the copy, so the newest file is listed first.
        File copy = new File(FileManager.getInstance().getPath(0));
        assertEquals(new File(pictures, "GPS_STAMP"), copy.getParentFile());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // With progress 75, the copy's centre red must exceed the original's (about 128) by more
        // than 50.
        assertTrue(centreRed(BitmapFactory.decodeFile(copy.getPath())) > centreRed(BitmapFactory.decodeFile(photo.getPath())) + 50);
    }

    @Test
    public void cropCutsPictureToChosenRatio() throws Exception {
        // Opens the editor directly on position 0, skipping the gallery and viewer.
        Intent edit = new Intent().putExtra("pos", 0);
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        editor.findViewById(R.id.btnCrop).performClick();
        // Taken as started-for-result so the crop result can be handed back with receiveResult.
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        // Child indexes below follow the crop screen's own layout: child 2 holds the ratio options
        // and child 0 the crop action.
        ViewGroup page = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) page.getChildAt(2)).getChildAt(1).performClick();  // 1:1
        page.getChildAt(0).performClick();  // CROP
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());

        // Delivers the cropper's result to the editor as if the platform returned it.
        shadowOf(editor).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // img is private, so reflection reads the GPUImageView to get the filtered bitmap.
        Field view = EditActivity.class.getDeclaredField("img");
        view.setAccessible(true);
        Bitmap picture = ((GPUImageView) view.get(editor)).getGPUImage().getBitmapWithFilterApplied();
        // 1:1 on the 60x80 photo keeps the full width of 60.
        assertEquals(60, picture.getWidth());
        assertEquals(60, picture.getHeight());
    }
}
