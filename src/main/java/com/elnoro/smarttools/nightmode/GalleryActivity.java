/*
 * Shows the files listed by FileManager as a grid of square thumbnails and opens
 * NightModePhotoViewActivity at the tapped position. Videos get an icon and a duration label. The
 * grid has 3 columns in portrait and 5 when the display is rotated 90 or 270 degrees, and each
 * cell's size comes from the screen width and that column count. The first fully visible position
 * is saved across recreation. On return from the viewer, the grid scrolls to the position the
 * viewer reports and maps that cell as the shared "photo" element for the return transition.
 */
package com.elnoro.smarttools.nightmode;

import android.app.SharedElementCallback;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.FileManager;
import com.elnoro.smarttools.gps_stamp.utils.GridSpacingItemDecoration;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GalleryActivity extends AppCompatActivity {

	private GalleryAdapter adapter;

	/**
	 * Scroll target restored from saved state; -1 means none, which onResume turns into 0.
	 */
	private int lastFirstVisiblePosition = -1;
	private static String LASTPOS = "lastPos";
	/**
	 * Position to map as the shared element on the next return transition. It is set in
	 * onActivityReenter and goes back to -1 once used.
	 */
	private int newSharedPos = -1;
	private int spanCount = 3;
	private GridLayoutManager manager;
	/**
	 * One retriever is reused for every video cell that is bound, and it is released in onDestroy.
	 */
	private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

	private int screenWidth;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void initScreenWidth() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.night_mode_activity_gallery);
		initScreenWidth();

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		if (savedInstanceState != null) {
			lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS, -1);
		}

		spanCount = 3;

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// A rotation of 90 or 270 degrees counts as landscape and gets 5 columns; 0 and 180 keep
		// 3.
		int rotation = windowManager.getDefaultDisplay().getRotation();
		boolean isLandscape = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);

		if(isLandscape) {
			spanCount = 5;
		}

		RecyclerView recyclerView = findViewById(R.id.recView);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(manager = new GridLayoutManager(this, spanCount));
		recyclerView.setAdapter(adapter = new GalleryAdapter());
		recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));

		// On a fresh start the value is still -1 here; onResume then scrolls to 0.
		manager.scrollToPosition(lastFirstVisiblePosition);

		setExitSharedElementCallback(new SharedElementCallback() {
			@Override
			public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
				// Only after onActivityReenter has set a position is the "photo" entry replaced,
				// so the viewer's current item animates back instead of the originally tapped
				// cell. The value is reset so later exits keep the default mapping.
				if (newSharedPos > -1) {
					sharedElements.put("photo", manager.findViewByPosition(newSharedPos));
					newSharedPos = -1;
				}
			}
		});
	}

	@Override
	public void onActivityReenter(int requestCode, Intent data) {
		super.onActivityReenter(requestCode, data);
		// The viewer's onBackPressed puts its current page under "newPosition"; if that extra is
		// absent, the saved scroll position is used.
		newSharedPos = data.getIntExtra("newPosition", lastFirstVisiblePosition);
		manager.scrollToPosition(newSharedPos);
	}

	public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private class RegularViewHolder extends RecyclerView.ViewHolder {

			ImageView img, iconVideo;
			TextView txtLength;

			RegularViewHolder(@NonNull View itemView) {
				super(itemView);
				img = itemView.findViewById(R.id.img);
				iconVideo = itemView.findViewById(R.id.iconVideo);
				txtLength = itemView.findViewById(R.id.txtLength);
				// Each cell is a square of screen width divided by columns, e.g. 1080 px / 3 = 360
				// px.
				img.getLayoutParams().width = screenWidth/spanCount;
				img.getLayoutParams().height = img.getLayoutParams().width;
			}
		}

		@Override
		public int getItemCount() {
			// The count is read from FileManager on every call, so it follows changes to that
			// list.
			return FileManager.getInstance().getFilesCount();
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
			return new RegularViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

			RegularViewHolder h = (RegularViewHolder) holder;
			String uri = FileManager.getInstance().getUriForPosition(position);

			ImageLoader.getInstance().displayImage(uri, h.img);

			// Only names ending in jpg or png are treated as images; anything else is shown as a
			// video.
			if (uri.endsWith("jpg") || uri.endsWith("png")) {
				// image
				h.iconVideo.setVisibility(View.GONE);
				h.txtLength.setVisibility(View.GONE);
			} else {
				// video
				h.iconVideo.setVisibility(View.VISIBLE);
				h.txtLength.setVisibility(View.VISIBLE);

				// The placeholder stays if the video can't be opened or its duration is missing
				// or can't be parsed. The exception is logged and the cell still shows.
				h.txtLength.setText("00:00");
				try {
					Uri videoUri  = Uri.parse(uri);
					retriever.setDataSource(NVApplication.getContext(),videoUri);
					String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					long timeInMilliseconds = Long.parseLong(time);
					// Duration metadata is in milliseconds. For example, 3725000 ms is 3725 s,
					// which gives hh 1, mn 2, ss 5 and the label 01:02:05.
					long secs = timeInMilliseconds / 1000;
					long hh = secs/3600;
					if(hh > 0) {
						String sh = hh < 10 ? "0" + hh : String.valueOf(hh);
						long mn = (secs - hh*3600) / 60;
						long ss = secs - hh*3600 - mn * 60;
						String sm = String.valueOf(mn);
						if(mn < 10){
							sm = String.format(Locale.US, "0%d", mn);
						}
						String sss = String.valueOf(ss);
						if(ss<10){
							sss = String.format(Locale.US, "0%d", ss);
						}
						h.txtLength.setText(sh + ":" + sm + ":" + sss);
					}
					else {
						// Under an hour only minutes and seconds show, e.g. 65000 ms gives 65 s
						// and the label 01:05.
						long mn = secs / 60;
						long ss = secs - mn * 60;
						String sm = String.valueOf(mn);
						if(mn < 10){
							sm = String.format(Locale.US, "0%d", mn);
						}
						String sss = String.valueOf(ss);
						if(ss<10){
							sss = String.format(Locale.US, "0%d", ss);
						}
						h.txtLength.setText(sm + ":" + sss);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The tag carries the bound position into the click listener, so the viewer opens at
			// the position this view currently shows.
			h.img.setTag(position);

			h.img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(GalleryActivity.this, NightModePhotoViewActivity.class);
					intent.putExtra("pos", (Integer) view.getTag());

					// From API 23 the cell is the shared "photo" element and the viewer is started
					// for a result, which is what leads to onActivityReenter. Older versions start
					// it with no transition.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(GalleryActivity.this, view, "photo");
						startActivityForResult(intent, 100, options.toBundle());
					} else {
						startActivity(intent);
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is cleared before the refresh, so each time it is set causes one reload.
		if (FileManager.getInstance().fileDeleted) {
			FileManager.getInstance().fileDeleted = false;
			adapter.notifyDataSetChanged();
		}

		if (lastFirstVisiblePosition == -1) {
			lastFirstVisiblePosition = 0;
			manager.scrollToPosition(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This can be -1 when no item is fully visible; after restore, onResume treats that as
		// position 0.
		this.lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
		outState.putInt(LASTPOS, this.lastFirstVisiblePosition);
	}
}
