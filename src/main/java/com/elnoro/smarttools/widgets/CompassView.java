/*
 * Each draw walks in 5-degree steps across the visible range and places every step at its offset
 * from the heading in the middle, so the tape scrolls as setDegrees() is called. The setters only
 * store a value and call invalidate(), and onDraw() reads everything fresh, so the setters can be
 * called in any order.
 */
package com.elnoro.smarttools.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;

/**
 * A horizontal compass tape: the heading sits in the middle and rangeDegrees of it span the width,
 * with a tick every 5 degrees and a label every 45.
 */
public class CompassView extends View {
    /**
     * Can be any value; onDraw() wraps each tick's heading into 0-359.
     */
    private float degrees = 0;
    /**
     * The width is divided by this, so it must not be 0.
     */
    private int rangeDegrees = 180;
    private boolean showMarker = true;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CompassView(Context context) {
        this(context, null);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStrokeWidth(density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
        markerPaint.setColor(Color.RED);
        setLineColor(Color.BLACK);
        setTextColor(Color.BLACK);
    }

    public void setDegrees(float degrees) {
        this.degrees = degrees;
        invalidate();
    }

    public void setRangeDegrees(int rangeDegrees) {
        this.rangeDegrees = rangeDegrees;
        invalidate();
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setShowMarker(boolean showMarker) {
        this.showMarker = showMarker;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        // Example: 360 px showing 180 degrees gives 2 px per degree.
        float pxPerDegree = (float) w / rangeDegrees;
        // Raises the baseline by the descent so the labels stay inside the bottom edge.
        float textY = h - textPaint.descent();
        // Rounds down to a multiple of 5 at or left of the left edge: a heading of 100 over 180
        // degrees starts at 10, and a heading of 30 starts at -60.
        int first = (int) Math.floor((degrees - rangeDegrees / 2f) / 5) * 5;
        for (int d = first; d <= degrees + rangeDegrees / 2f; d += 5) {
            float x = w / 2f + (d - degrees) * pxPerDegree;
            // Wraps negative steps and steps past 360, so -60 becomes 300.
            int heading = ((d % 360) + 360) % 360;
            // A tick is half the height at every 45 degrees, a third at every 15, and a fifth
            // otherwise.
            float tick = heading % 45 == 0 ? h / 2f : heading % 15 == 0 ? h / 3f : h / 5f;
            canvas.drawLine(x, 0, x, tick, linePaint);
            if (heading % 45 == 0)
                canvas.drawText(UnitConverter.headingSymbol(heading), x, textY, textPaint);
        }
        if (showMarker) {
            // A red triangle pointing down from the top centre, h/3 wide and h/4 tall.
            Path marker = new Path();
            marker.moveTo(w / 2f - h / 6f, 0);
            marker.lineTo(w / 2f + h / 6f, 0);
            marker.lineTo(w / 2f, h / 4f);
            marker.close();
            canvas.drawPath(marker, markerPaint);
        }
    }
}
