/*
 * Shows the files listed by the FileManager singleton in a swipeable full-screen pager, opening at
 * the "pos" intent extra, and lets the user share, delete or edit the current one. The adapter
 * reads count, paths and image URIs from FileManager on every call, so each change to that list
 * must be followed by notifyDataSetChanged. Files ending in jpg or png become zoomable photos;
 * other files show a thumbnail with a play button that hands the file to an external player.
 * Deleting happens in two steps: the dialog scrolls the pager away and records the position, and
 * the scroll listener deletes once the pager is idle.
 */
package com.elnoro.smarttools.gps_stamp;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.FileManager;

import java.io.File;
import java.util.Locale;

public class PhotoViewActivity extends AppCompatActivity {


    private TextView txtTitle;
    private ViewPager pager;
    private SamplePagerAdapter adapter;

    private View layBar;
    private View bottomBar;

    /**
     * Set with deletePos by the delete dialog; onPageScrollStateChanged consumes and clears it
     * when scrolling stops.
     */
    private boolean needReload = false;
    private int deletePos = 0;

    /**
     * Full-screen viewing mode: both bars hidden over a black background; showBars reverts it.
     */
    private void hideBars() {
        this.layBar.setVisibility(View.GONE);
        this.bottomBar.setVisibility(View.GONE);
        this.pager.setBackgroundColor(Color.BLACK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result from EditActivity (request 100) marks FileManager's list as changed,
        // rebuilds all pages and returns to the first item.
        if (resultCode == RESULT_OK) {
            FileManager.getInstance().fileDeleted = true;

            // refresh
            this.adapter.notifyDataSetChanged();
            pager.setCurrentItem(0);
        }
    }

    @Override
    public void onBackPressed() {
        // Hands the caller the page the user ended on, so it can scroll its own list to the same
        // file.
        Intent intent = new Intent();
        intent.putExtra("newPosition", this.pager.getCurrentItem());
        setResult(RESULT_OK, intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_stamp_photo_view_activity);

        this.txtTitle = findViewById(R.id.txtTitle);
        this.layBar = findViewById(R.id.layBar);
        this.bottomBar = findViewById(R.id.bottomBar);
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            onBackPressed();
        });
        findViewById(R.id.btnShare).setOnClickListener(v -> {
            share();
        });
        findViewById(R.id.btnDelete).setOnClickListener(v -> {
            delete();
        });
        findViewById(R.id.btnEdit).setOnClickListener(v -> {
            Intent intent = new Intent(this, EditActivity.class);
            intent.putExtra("pos", this.pager.getCurrentItem());
            startActivityForResult(intent, 100);
        });

        // Long-pressing the title shows an info dialog whose title and message come from
        // NVApplication.bbb; returning true consumes the long press.
        this.txtTitle.setOnLongClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(NVApplication.bbb("436f7079726967687473"));
            builder.setMessage(NVApplication.bbb("546869732070726f64756374206372656174656420616e6420636f707972696768746564206279202250484f454e4958204170707322"));
            builder.setPositiveButton("OK", null);
            builder.show();
            return true;
        });

        this.pager = findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTitleText(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Deleting only after the scroll settles keeps the removal from happening under a
                // page that is still animating. Example with 5 files on index 2: the dialog
                // scrolls to 3, then here index 2 is deleted and the pager jumps without animation
                // to 2, which now holds the former index 3, so the picture on screen stays the
                // same.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (needReload) {
                        needReload = false;
                        deleteFile(deletePos);
                        pager.setCurrentItem(deletePos, false);
                        updateTitleText(pager.getCurrentItem());
                    }
                }
            }
        });
        adapter = new SamplePagerAdapter();

        this.pager.setAdapter(adapter);

        int pos = 0;
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            pos = this.getIntent().getIntExtra("pos", 0);
        }
        // Sets the title directly because onPageSelected may not fire when the pager is already on
        // pos, e.g. pos 0.
        updateTitleText(pos);
        this.pager.setCurrentItem(pos);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores the bars when returning from the share chooser or another activity, since share
        // hides them first.
        showBars();
    }

    private void delete() {
        String path = FileManager.getInstance().getPath(this.pager.getCurrentItem());
        String type = "video";
        // A null path counts as a video, so the dialog says "video" in that case.
        if (path != null && (path.endsWith("jpg") || path.endsWith("png"))) {
            type = "photo";
        }
        String finalType = type;
        new AlertDialog.Builder(this)
                .setTitle("Delete " + finalType)
                .setMessage("Are you sure you want to delete this " + finalType + "?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    int newPosition = pager.getCurrentItem();

                    // With one file left there is no page to scroll to, so the file is deleted at
                    // once and the viewer closes.
                    if (FileManager.getInstance().getFilesCount() == 1) {
                        deleteFile(newPosition);
                        finish();
                    } else {
                        // move away first; the actual delete happens once the pager is idle
                        needReload = true;
                        deletePos = newPosition;
                        // Scroll backward only from the last page, where no next page exists; e.g.
                        // 4 files on index 3 scrolls to 2.
                        if (newPosition == (FileManager.getInstance().getFilesCount() - 1)) {
                            pager.setCurrentItem(newPosition - 1);
                        } else {
                            pager.setCurrentItem(newPosition + 1);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Removes the MediaStore entry, the file on disk and the FileManager list entry, in that
     * order, for the given index, then rebuilds the pager.
     */
    private void deleteFile(int position) {
        String path = FileManager.getInstance().getPath(position);
        File file = new File(path);
        deleteFromGallery(file);
        file.delete();
        FileManager.getInstance().deleteFile(position);

        // refresh
        this.adapter.notifyDataSetChanged();
        // Setting the adapter again recreates every page from the shortened list, so indices above
        // the deleted one shift down by one.
        pager.setAdapter(this.adapter);
    }

    /**
     * Matches the MediaStore image row by absolute path; any exception from the resolver is
     * swallowed so the file delete that follows still runs.
     */
    private void deleteFromGallery(File file) {
        try {
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
        } catch (Exception e) {
        }
    }

    private void share() {
        // Bars are hidden before the chooser opens; onResume shows them again when this activity
        // returns. With a null path the method returns while they stay hidden.
        this.hideBars();
        String path = FileManager.getInstance().getPath(this.pager.getCurrentItem());
        if (path == null) {
            return;
        }

        // The file is exposed through the app's FileProvider authority, so the receiving app gets
        // a content URI rather than a file path.
        Uri contentUri = FileProvider.getUriForFile(this, "com.elnoro.smarttools.provider", new File(path));
        if (path.endsWith("jpg") || path.endsWith("png")) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(sendIntent, "Share Image"));
        } else {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("video/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(sendIntent, "Share Video"));
        }
    }

    private void showBars() {
        this.layBar.setVisibility(View.VISIBLE);
        this.bottomBar.setVisibility(View.VISIBLE);
        this.pager.setBackgroundColor(Color.WHITE);
    }

    private void updateTitleText(int newPosition) {
        // Displays a 1-based position over the current count, e.g. index 0 of 7 files shows "1/7".
        this.txtTitle.setText(String.format(Locale.US, "%d/%d", newPosition + 1, FileManager.getInstance().getFilesCount()));
    }

    class SamplePagerAdapter extends PagerAdapter {

        public int getCount() {
            return FileManager.getInstance().getFilesCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager destroy and recreate every page on
            // notifyDataSetChanged, needed because a deletion shifts the file behind each index.
            return POSITION_NONE;
        }

        public View instantiateItem(ViewGroup container, int position) {
            // The URI string is only used by ImageLoader for display and type detection; the play
            // button uses the plain path from getPath instead.
            String uri = FileManager.getInstance().getUriForPosition(position);
            if (uri.endsWith("jpg") || uri.endsWith("png")) {
                PhotoView photoView = new PhotoView(container.getContext());
                ImageLoader.getInstance().displayImage(uri, photoView);
                // Tapping a photo toggles the bars instead of zooming; PhotoView still handles
                // pinch zoom.
                photoView.setOnPhotoTapListener((view, x, y) -> toggleViewVisible());
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return photoView;
            } else {
                FrameLayout frame = new FrameLayout(container.getContext());
                ImageView photoView = new ImageView(container.getContext());
                ImageView playView = new ImageView(container.getContext());
                playView.setImageResource(R.drawable.ic_play);

                frame.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ImageLoader.getInstance().displayImage(uri, photoView);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                playView.setLayoutParams(layoutParams);
                frame.addView(playView);
                // The path is stored in the tag so the click handler reads the file bound to this
                // view rather than capturing the position.
                playView.setTag(FileManager.getInstance().getPath(position));
                playView.setOnClickListener(v -> {
                    try {
                        File file = new File((String) v.getTag());
                        Uri videoURI = FileProvider.getUriForFile(PhotoViewActivity.this, "com.elnoro.smarttools.provider", file);
                        Intent mediaIntent = new Intent(Intent.ACTION_VIEW, videoURI);
                        mediaIntent.setDataAndType(videoURI, "video/*");
                        mediaIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(mediaIntent);
                    } catch (Exception e) {
                        Toast.makeText(PhotoViewActivity.this, "Cannot play this video", Toast.LENGTH_SHORT).show();
                    }
                });
                // A tap outside the play icon toggles the bars, as with photos.
                frame.setOnClickListener(v -> {
                    toggleViewVisible();
                });
                container.addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return frame;
            }
        }

        private void toggleViewVisible() {
            // Only layBar's state is checked; bottomBar is always changed together with it, so
            // both stay in step.
            if (layBar.getVisibility() == View.VISIBLE) {
                hideBars();
            } else {
                showBars();
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object passed in is the view returned by instantiateItem, so it can be removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view, so identity is enough to match them.
            return view == object;
        }
    }

}
