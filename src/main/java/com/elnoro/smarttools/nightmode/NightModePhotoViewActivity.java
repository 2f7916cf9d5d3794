/*
 * Pages full-screen through the same FileManager list, one page per file, starting at the "pos"
 * extra, with a title showing position and count. Images are zoomable PhotoViews. Videos show
 * their thumbnail with a centered play button that hands the file to an external player through a
 * FileProvider URI. Tapping a page toggles the top and bottom bars, share sends the current file
 * through a chooser, and a confirmed delete removes the file from MediaStore, disk and
 * FileManager. Back returns the current page as "newPosition" so the grid can scroll to it.
 */
package com.elnoro.smarttools.nightmode;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.FileManager;

import java.io.File;
import java.util.Locale;

public class NightModePhotoViewActivity extends AppCompatActivity {

	private View bottomBar, layBar;
	private ViewPager pager;
	private TextView txtTitle;
	private SamplePagerAdapter adapter;

	/**
	 * needReload and deletePos hold back a confirmed deletion until the pager has finished sliding
	 * away from the page being deleted.
	 */
	private boolean needReload = false;
	private int deletePos = 0;

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// The back button also routes here, so both ways out report the current page to the grid.
		intent.putExtra("newPosition", pager.getCurrentItem());
		setResult(RESULT_OK, intent);

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.night_mode_activity_photo_view);
		txtTitle = findViewById(R.id.txtTitle);
		layBar = findViewById(R.id.layBar);
		bottomBar = findViewById(R.id.bottomBar);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		pager = findViewById(R.id.viewPager);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {
				// Runs once the slide started by delete() settles. After the removal, the old next
				// item takes deletePos, so jumping there without animation keeps that item on
				// screen. If the last item was deleted, e.g. index 4 of 5, ViewPager clamps 4 to
				// the new last index 3.
				if (state == ViewPager.SCROLL_STATE_IDLE && needReload) {
					needReload = false;
					deleteFile(deletePos);
					pager.setCurrentItem(deletePos, false);
					updateTitleText(pager.getCurrentItem());
				}
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageSelected(int position) {
				updateTitleText(position);
			}
		});

		// Long-pressing the title shows a dialog whose title and message are both built by
		// fromHex.
		txtTitle.setOnLongClickListener(v -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(fromHex("436f7079726967687473"));
			builder.setMessage(fromHex("546869732070726f64756374206372656174656420616e6420636f7079726967687465642062792022496e74726f2d5622"));
			builder.setPositiveButton("OK", null);
			builder.show();
			return true;
		});

		pager.setAdapter(adapter = new SamplePagerAdapter());

		int pos = 0;
		if (getIntent() != null && getIntent().getExtras() != null) {
			pos = getIntent().getIntExtra("pos", 0);
		}
		updateTitleText(pos);
		pager.setCurrentItem(pos);

		findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				share();
			}
		});
		findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delete();
			}
		});
	}

	/**
	 * Each pair of characters is parsed as a base-16 number and appended as one char, e.g. the
	 * pair 41 gives 65. A trailing single digit is dropped by the i < length - 1 bound, and a
	 * non-hex pair throws NumberFormatException.
	 */
	public String fromHex(String s) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < s.length() - 1; i += 2) {
			String output = s.substring(i, (i + 2));
			int decimal = Integer.parseInt(output, 16);
			result.append((char) decimal);
		}
		return result.toString();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Bars are shown on every resume, which brings them back after share() hid them.
		showBars();
	}

	class SamplePagerAdapter extends PagerAdapter {

		/**
		 * POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, so pages after a
		 * deleted file are bound again to their new positions.
		 */
		@Override
		public int getItemPosition(@NonNull Object object) {
			return POSITION_NONE;
		}

		public int getCount() {
			return FileManager.getInstance().getFilesCount();
		}

		@NonNull
		@Override
		public View instantiateItem(ViewGroup container, int position) {

			View view;
			final String uriStr = FileManager.getInstance().getUriForPosition(position);

			// Uses the same rule as the grid: only jpg or png endings are images, anything else is
			// a video page.
			if (uriStr.endsWith("jpg") || uriStr.endsWith("png")) {
				PhotoView photoView = new PhotoView(container.getContext());
				ImageLoader.getInstance().displayImage(uriStr, photoView);
				photoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleViewVisible();
					}
				});

				container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				view = photoView;
			} else {
				FrameLayout frameLayout = new FrameLayout(container.getContext());
				ImageView imgPhoto = new ImageView(container.getContext());
				ImageView btnPlay = new ImageView(container.getContext());
				btnPlay.setImageResource(R.drawable.ic_play);

				frameLayout.addView(imgPhoto, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				ImageLoader.getInstance().displayImage(uriStr, imgPhoto);

				// play button
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				btnPlay.setLayoutParams(layoutParams);
				frameLayout.addView(btnPlay);
				// The tag holds the file path rather than the position, and it is read back when
				// the button is tapped.
				btnPlay.setTag(FileManager.getInstance().getPath(position));
				btnPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							File videoFile = new File((String) view.getTag());
							// The authority must match a FileProvider declared by the app, and
							// FLAG_GRANT_READ_URI_PERMISSION lets the player read the content URI.
							// Any exception here is only logged.
							Uri data = FileProvider.getUriForFile(NightModePhotoViewActivity.this, "com.elnoro.smarttools.provider", videoFile);
							Intent intent = new Intent(Intent.ACTION_VIEW, data);
							intent.setDataAndType(data, "video/*");
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

				frameLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleViewVisible();
					}
				});

				container.addView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				view = frameLayout;
			}

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, @NonNull Object object) {
			return view == object;
		}
	}

	private void toggleViewVisible() {
		if (layBar.getVisibility() == View.VISIBLE)  hideBars();
		else showBars();
	}

	private void updateTitleText(int pos) {
		// Shows the 1-based position over the total, e.g. pos 0 with 12 files gives 1/12.
		txtTitle.setText(String.format(Locale.US, "%d/%d", pos + 1, FileManager.getInstance().getFilesCount()));
	}

	private void share() {

		// Bars stay hidden while the chooser is up; onResume shows them again.
		hideBars();

		String path = FileManager.getInstance().getPath(pager.getCurrentItem());
		Uri data = FileProvider.getUriForFile(NightModePhotoViewActivity.this, "com.elnoro.smarttools.provider", new File(path));

		if (path.endsWith("jpg") || path.endsWith("png")) {

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, data);
			startActivity(Intent.createChooser(shareIntent, "Share Image"));
		} else {

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("video/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, data);
			startActivity(Intent.createChooser(shareIntent, "Share Video"));
		}
	}

	private void delete() {
		String path = FileManager.getInstance().getPath(pager.getCurrentItem());

		// A null path returns before the dialog is built, so nothing is asked or deleted.
		if (path == null) return;

		String name;
		if (path.endsWith("jpg") || path.endsWith("png")) name = "photo";
		else name = "video";

		new AlertDialog.Builder(this)
				.setTitle("Delete " + name)
				.setMessage("Are you sure you want to delete this " + name + "?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int pos = pager.getCurrentItem();
						// With one file left there is no page to move to, so it is deleted at once
						// and the viewer closes. Otherwise the pager first slides to a neighbour,
						// which is the previous page when the last item is being deleted. The
						// actual deletion then happens in onPageScrollStateChanged once scrolling
						// is idle.
						if (FileManager.getInstance().getFilesCount() == 1) {
							deleteFile(pos);
							finish();
						} else {
							needReload = true;
							deletePos = pos;
							if (pos == FileManager.getInstance().getFilesCount() - 1) pager.setCurrentItem(pos - 1);
							else pager.setCurrentItem(pos + 1);
						}
					}
				})
				.setNegativeButton(android.R.string.no, null).show();
	}


	private void deleteFile(int position) {
		String path = FileManager.getInstance().getPath(position);
		// The path is read before FileManager drops the entry, because afterwards this position
		// names a different file or none.
		File file = new File(path);
		deleteFromGallery(file);
		//noinspection ResultOfMethodCallIgnored
		file.delete();
		FileManager.getInstance().deleteFile(position);
		// The pages are rebuilt from the shortened list and the adapter is set again, so every
		// page matches its new position.
		adapter.notifyDataSetChanged();
		pager.setAdapter(adapter);
	}

	private void deleteFromGallery(File file) {
		String filePath = file.getAbsolutePath();
		try {
			// Removes the images- and videos-table rows whose DATA column matches the absolute
			// path. Failures are logged and the file is still deleted.
			getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{filePath});
			getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{filePath});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideBars() {
		// The pager background turns black while the bars are hidden and white when they are
		// shown.
		layBar.setVisibility(View.GONE);
		bottomBar.setVisibility(View.GONE);
		pager.setBackgroundColor(Color.BLACK);
	}

	private void showBars() {
		layBar.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		pager.setBackgroundColor(Color.WHITE);
	}
}
