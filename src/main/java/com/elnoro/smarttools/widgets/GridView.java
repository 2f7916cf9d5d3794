package com.elnoro.smarttools.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A see-through overlay on a map: a grid of five columns (the scale bar is a fifth of the width)
 * and a target mark in the centre. The toggle switches between the grid and the target alone.
 */
public class GridView extends View {
    private static final int COLUMNS = 5;
    private boolean showOnlyTarget = false;
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GridView(Context context) {
        this(context, null);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        gridPaint.setColor(Color.argb(120, 0, 0, 0));
        gridPaint.setStrokeWidth(density);
        targetPaint.setColor(Color.RED);
        targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setStrokeWidth(2 * density);
    }

    public void toggleShowOnlyTarget() {
        showOnlyTarget = !showOnlyTarget;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        float cell = (float) w / COLUMNS;
        if (!showOnlyTarget) {
            for (float x = cell; x < w; x += cell)
                canvas.drawLine(x, 0, x, h, gridPaint);
            for (float y = h / 2f % cell; y < h; y += cell)
                canvas.drawLine(0, y, w, y, gridPaint);
        }
        float r = cell / 6;
        canvas.drawCircle(w / 2f, h / 2f, r, targetPaint);
        canvas.drawLine(w / 2f - 2 * r, h / 2f, w / 2f + 2 * r, h / 2f, targetPaint);
        canvas.drawLine(w / 2f, h / 2f - 2 * r, w / 2f, h / 2f + 2 * r, targetPaint);
    }
}
