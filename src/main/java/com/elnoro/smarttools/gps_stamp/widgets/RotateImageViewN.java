package com.elnoro.smarttools.gps_stamp.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image button of the camera screens (gallery thumbnail, refresh, switch camera), placed from
 * their layouts. setDegree(d) draws the image turned by -d, so it stays upright when the phone is
 * turned by d.
 */
public class RotateImageViewN extends AppCompatImageView {
    private int targetDegree;

    public RotateImageViewN(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDegree(int degree) {
        targetDegree = degree;
        invalidate();
    }

    public int getTargetDegree() {
        return targetDegree;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(-targetDegree, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
