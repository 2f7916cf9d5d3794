/*
 * An image view that clips its drawing to a rounded rectangle matching its current size. onDraw
 * rebuilds the clip path each frame from getWidth and getHeight and clips the canvas before the
 * normal image drawing runs.
 */
package com.elnoro.smarttools.gps_stamp.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    /**
     * Fixed at 500 dp turned into pixels by densityDpi/160; at 480 dpi that is 1500 px.
     */
    private float radius = dpToPixel(500);

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float dpToPixel(float dp) {

        Resources r = getResources();
        return dp * (r.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        rect.set(0, 0, getWidth(), getHeight());
        this.clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Clipping must come before super.onDraw, otherwise the image would be drawn unclipped.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
