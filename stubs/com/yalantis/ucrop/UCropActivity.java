// Stand-in for uCrop's crop screen (com.yalantis.ucrop.UCropActivity), whose served build needs the
// old support libraries: the picture cut to the chosen aspect ratio (its largest centred part);
// CROP writes that as JPEG to the destination (a file Uri) and returns it.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Unlike uCrop's own crop screen, the crop frame cannot be moved, scaled or turned; only the ratio
 * buttons change the crop. The JPEG is written at quality 100, where uCrop's default is 90. If the
 * picture cannot be opened or the write fails, the screen just finishes, so the caller gets
 * RESULT_CANCELED rather than uCrop's RESULT_ERROR with an error extra.
 */
public class UCropActivity extends Activity {
    // Width to height; 0 keeps the picture's own.
    private static final String[] NAMES = {"ORIGINAL", "1:1", "3:4", "3:2", "16:9"};
    private static final float[] RATIOS = {0, 1, 3 / 4f, 3 / 2f, 16 / 9f};

    private final TextView[] ratioButtons = new TextView[NAMES.length];
    private Bitmap picture, cropped;
    private ImageView view;
    private int activeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            picture = BitmapFactory.decodeStream(getContentResolver().openInputStream(intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)));
        } catch (IOException | RuntimeException e) {
            picture = null;
        }
        if (picture == null) {
            finish();
            return;
        }
        activeColor = intent.getIntExtra(UCrop.EXTRA_ACTIVE_WIDGET_COLOR, Color.YELLOW);
        getWindow().setStatusBarColor(intent.getIntExtra(UCrop.EXTRA_STATUS_BAR_COLOR, Color.BLACK));

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.BLACK);
        TextView crop = button("CROP");
        crop.setBackgroundColor(intent.getIntExtra(UCrop.EXTRA_TOOLBAR_COLOR, Color.DKGRAY));
        crop.setOnClickListener(v -> save(intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)));
        page.addView(crop, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view = new ImageView(this);
        page.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout ratios = new LinearLayout(this);
        for (int i = 0; i < NAMES.length; i++) {
            final int choice = i;
            ratioButtons[i] = button(NAMES[i]);
            ratioButtons[i].setOnClickListener(v -> choose(choice));
            ratios.addView(ratioButtons[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        page.addView(ratios);
        setContentView(page);
        choose(0);
    }

    private TextView button(String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, 24, 0, 24);
        button.setTextColor(Color.WHITE);
        button.setTextSize(12);
        return button;
    }

    private void choose(int choice) {
        int width = picture.getWidth(), height = picture.getHeight();
        if (RATIOS[choice] > 0) {
            width = Math.min(width, Math.round(height * RATIOS[choice]));
            height = Math.min(height, Math.round(width / RATIOS[choice]));
        }
        cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
        view.setImageBitmap(cropped);
        for (int i = 0; i < ratioButtons.length; i++) {
            ratioButtons[i].setTextColor(i == choice ? activeColor : Color.WHITE);
        }
    }

    private void save(Uri destination) {
        try (OutputStream out = new FileOutputStream(destination.getPath())) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination));
        finish();
    }
}
