/*
 * Draws a grey track and a round thumb, and turns the horizontal touch position into a value from
 * -100 to 100 measured from the view's centre. Touch down starts a repeating task on the view's
 * handler, each move updates the value and reports it through onOnSeekBarValueChange, and lifting
 * or cancelling stops the task and snaps the value back to 0, reporting that too.
 */
package com.elnoro.smarttools.gps_stamp.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider whose thumb rests in the middle at 0 and springs back there when let go. Dragged
 * towards an end it reaches -100 or 100; while it is held off the middle, onSeekBarPressed reports
 * the value ten times a second, so holding it further out steps faster.
 */
public class StartPointSeekBar extends View {

    private static final double MAX = 100;
    private static final long REPEAT_MS = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSeekBarChangeListener listener;
    private double value;
    /**
     * Shared by onTouchEvent and the repeat task; clearing it stops the task even if a run is
     * already queued.
     */
    private boolean pressed;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            if (!pressed) {
                return;
            }
            // A thumb resting at exactly 0 reports nothing.
            if (value != 0 && listener != null) {
                listener.onSeekBarPressed(value);
            }
            // Re-posts itself until pressed goes false or removeCallbacks drops it.
            postDelayed(this, REPEAT_MS);
        }
    };

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                setValue(event.getX());
                post(repeat);
                return true;
            case MotionEvent.ACTION_MOVE:
                setValue(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                removeCallbacks(repeat);
                setValue(getWidth() / 2f);
                return true;
        }
        return false;
    }

    private void setValue(float x) {
        double half = getWidth() / 2.0;
        // x is measured from the middle as a fraction of half the width: on a 400 px view, x = 300
        // gives (300 - 200) / 200 * 100 = 50, and touches beyond either edge are clamped. Before
        // layout the width is 0, so the value stays 0.
        value = half == 0 ? 0 : Math.max(-MAX, Math.min(MAX, (x - half) / half * MAX));
        if (listener != null) {
            listener.onOnSeekBarValueChange(this, value);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        // The thumb radius is half the height or a tenth of the width, whichever is smaller; the
        // track is inset by it so the thumb stays inside the view.
        float radius = Math.min(getHeight() / 2f, getWidth() / 10f);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(radius / 3);
        canvas.drawLine(radius, cy, getWidth() - radius, cy, paint);
        paint.setColor(pressed ? Color.YELLOW : Color.WHITE);
        canvas.drawCircle((float) (getWidth() / 2f + value / MAX * (getWidth() / 2f - radius)), cy, radius, paint);
    }

    public interface OnSeekBarChangeListener {
        void onSeekBarPressed(double value);

        void onOnSeekBarValueChange(StartPointSeekBar bar, double value);
    }
}
