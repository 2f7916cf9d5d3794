/*
 * Draws an overlay of translucent white lines sized from the view's current width and height,
 * redrawn whenever setShowOnlyTarget switches the mode.
 */
package com.elnoro.smarttools.gps_stamp.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lines over the camera preview: the grid of thirds and a cross in the middle (the target). With
 * setShowOnlyTarget(true) only the cross is drawn.
 */
public class CameraGridView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showOnlyTarget;

    public CameraGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(160, 255, 255, 255));
        // The stroke is 2 dp, so its look stays the same across screen densities.
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setShowOnlyTarget(boolean showOnlyTarget) {
        this.showOnlyTarget = showOnlyTarget;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (!showOnlyTarget) {
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(w * i / 3, 0, w * i / 3, h, paint);
                canvas.drawLine(0, h * i / 3, w, h * i / 3, paint);
            }
        }
        // Each arm of the cross is a twentieth of the shorter side: on a 1080 by 1920 view that is
        // 54 px, giving a 108 px cross at the centre.
        float arm = Math.min(w, h) / 20;
        canvas.drawLine(w / 2 - arm, h / 2, w / 2 + arm, h / 2, paint);
        canvas.drawLine(w / 2, h / 2 - arm, w / 2, h / 2 + arm, paint);
    }
}
