/*
 * Shows a full-screen grid of the files that FileManager lists, loading thumbnails through
 * ImageLoader and marking videos with an icon and a duration read by one shared
 * MediaMetadataRetriever. Tapping a cell opens PhotoViewActivity, on API 23 and above with a
 * shared-element transition named "photo". When that activity returns, onActivityReenter scrolls
 * to the position it reports, and the exit callback maps that cell as the shared element. The
 * first fully visible position is saved across recreation, and a deletion flag in FileManager
 * triggers a refresh on resume.
 */
package com.elnoro.smarttools.gps_stamp;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.SharedElementCallback;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.FileManager;
import com.elnoro.smarttools.gps_stamp.utils.GridSpacingItemDecoration;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GalleryActivity extends AppCompatActivity {

    private static final String LAST_POS = "lastPos";
    /**
     * -1 means no position is known yet; onResume then replaces it with a position near the end of
     * the list.
     */
    private int lastFirstVisiblePosition = -1;
    /**
     * Set by onActivityReenter and consumed once by the exit SharedElementCallback, which puts it
     * back to -1.
     */
    private int newSharedPos = -1;

    private int screenWidth;
    /**
     * RegularViewHolder reads this to size each cell, so it must be final before the adapter
     * creates holders.
     */
    private int spanCount = 3;
    private GridLayoutManager manager;
    private GalleryAdapter adapter;
    /**
     * One instance serves every bind in the adapter and is released in onDestroy.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void initScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width in pixels; each cell is screenWidth / spanCount wide, e.g. 1080 / 3 = 360.
        screenWidth = dm.widthPixels;
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // If the returning intent carries no "newPosition", the last saved first visible position
        // is used instead.
        newSharedPos = data.getIntExtra("newPosition", lastFirstVisiblePosition);
        manager.scrollToPosition(newSharedPos);
    }

    @Override
    public void onBackPressed() {
        // Sends a local broadcast with action NVApplication.SHOW_AD before the default back
        // handling finishes the activity.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_gallery_gps_stamp);

        initScreenWidth();

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        if(savedInstanceState != null) {
            lastFirstVisiblePosition = savedInstanceState.getInt(LAST_POS, -1);
        }

        spanCount = 3;

        WindowManager winMan = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = winMan.getDefaultDisplay().getRotation();
        // Landscape rotations use 5 columns and portrait uses 3, so cells stay smaller when the
        // screen is wide.
        if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            spanCount = 5;

        RecyclerView recyclerView = findViewById(R.id.recView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(manager = new GridLayoutManager(this, spanCount));
        recyclerView.setAdapter(adapter = new GalleryAdapter());
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));

        manager.scrollToPosition(lastFirstVisiblePosition);

        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                // Only overrides the mapping when returning from the photo view with a position,
                // and clears it so later transitions use the default mapping.
                if (newSharedPos > -1) {
                    sharedElements.put("photo", manager.findViewByPosition(newSharedPos));
                    newSharedPos = -1;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before refreshing, so the next resume does not refresh again unless
        // another file is deleted.
        if(FileManager.getInstance().fileDeleted) {
            FileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }

        if(lastFirstVisiblePosition == -1) {
            // On the first resume with no saved position this scrolls to count - 3, e.g. 20 files
            // gives 17, and stores the value so later resumes keep the user's place.
            manager.scrollToPosition(lastFirstVisiblePosition = FileManager.getInstance().getFilesCount() - 3);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Overwrites the field with the first fully visible item so that a recreated activity
        // restores to it in onCreate.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LAST_POS, lastFirstVisiblePosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from release is swallowed so destruction continues.
        try {
            retriever.release();
        } catch (Exception e) {
        }
    }

    // Adapter
    // ==================================================================================

    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // The count is read live from FileManager on every call, so notifyDataSetChanged picks
            // up deletions.
            return FileManager.getInstance().getFilesCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final RegularViewHolder vh = (RegularViewHolder) holder;

            // set image
            String fileUri = FileManager.getInstance().getUriForPosition(position);
            ImageLoader.getInstance().displayImage(fileUri, vh.img);

            // video icon & length
            if(!fileUri.endsWith("jpg") && !fileUri.endsWith("png")) {

                vh.iconVideo.setVisibility(View.VISIBLE);
                vh.txtLength.setVisibility(View.VISIBLE);

                // This is set before reading, so a video that cannot be read, or a missing or
                // unparsable duration, leaves "00:00" showing.
                vh.txtLength.setText("00:00");
                try {
                    Uri uri = Uri.parse(fileUri);
                    retriever.setDataSource(NVApplication.getContext(), uri);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                    // The metadata value is in milliseconds; integer division drops the fraction,
                    // e.g. 3725400 ms gives 3725 s, which the branch below splits into 1 h, 2 min
                    // and 5 s and shows as "01:02:05".
                    long durSec = Long.parseLong(time)/1000;

                    if(durSec >= 3600) {
                        long hours = durSec/3600;
                        long minutes = (durSec - hours*3600)/60;
                        long seconds = durSec - (hours*3600 + minutes*60);
                        String minStr = minutes < 10 ? String.format(Locale.US, "0%d", minutes)
                                : String.valueOf(minutes);
                        String secStr = seconds < 10 ? String.format(Locale.US, "0%d", seconds)
                                : String.valueOf(seconds);
                        vh.txtLength.setText(String.format(Locale.US, "%02d:%s:%s", hours, minStr,
                                secStr));
                    } else {
                        // Under an hour minutes range 0 to 59, e.g. 95 s gives 1 min and 35 s,
                        // shown as "01:35".
                        long minutes = durSec/60;
                        long seconds = durSec - (minutes*60);

                        String minStr = minutes < 10 ? String.format(Locale.US, "0%d", minutes)
                                : String.valueOf(minutes);
                        String secStr = seconds < 10 ? String.format(Locale.US, "0%d", seconds)
                                : String.valueOf(seconds);
                        vh.txtLength.setText(String.format("%s:%s", minStr, secStr));
                    }

                } catch(Exception e) {
                    // duration unavailable; keep the default text
                }

            } else {
                vh.iconVideo.setVisibility(View.GONE);
                vh.txtLength.setVisibility(View.GONE);
            }

            // The tag carries the bound position into the click listener, so a recycled view
            // always opens the file it currently shows.
            vh.img.setTag(position);
            vh.img.setOnClickListener(v -> {
                Intent intent = new Intent(GalleryActivity.this, PhotoViewActivity.class);
                intent.putExtra("pos", (int) v.getTag());

                // Request code 100 is what lets onActivityReenter receive the returning intent;
                // below API 23 the viewer opens without a transition or a result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityOptionsCompat options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(GalleryActivity.this, v, "photo");
                    startActivityForResult(intent, 100, options.toBundle());
                } else {
                    startActivity(intent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                    .item_gallery, parent, false);
            return new RegularViewHolder(view);
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {

            ImageView img, iconVideo;
            TextView txtLength;

            RegularViewHolder(View v) {
                super(v);

                img = v.findViewById(R.id.img);
                iconVideo = v.findViewById(R.id.iconVideo);
                txtLength = v.findViewById(R.id.txtLength);

                // Cells are square, each a column-wide slice of the screen width, so the layout
                // does not wait for an image to load to get its size.
                img.getLayoutParams().width = screenWidth / spanCount;
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }
    }
}
