/*
 * Applies the same rounded-rectangle clip to a RotateImageViewN: each onDraw resets the path,
 * sizes it to the view's current bounds and clips the canvas before the parent class draws.
 */
package com.elnoro.smarttools.gps_stamp.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class RoundedRotateImageView extends RotateImageViewN {
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private float radius = dpToPixel(500);

    public RoundedRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float dpToPixel(float dp) {
        Resources r = getResources();
        return dp * (r.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reset is needed because addRoundRect appends; without it shapes from earlier frames
        // would pile up in the path.
        clipPath.reset();
        rect.set(0, 0, getWidth(), getHeight());
        this.clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.clipPath(this.clipPath);
        super.onDraw(canvas);
    }
}
