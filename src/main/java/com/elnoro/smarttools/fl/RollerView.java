/*
 * Draws an endlessly scrolling roller strip: each onDraw adds a step set from outside to a
 * horizontal offset and paints the bitmap twice so no gap shows. After a full bitmap width in
 * either direction the offset wraps back to zero. The SurfaceHolder callbacks do nothing.
 */
package com.elnoro.smarttools.fl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.elnoro.smarttools.R;

public class RollerView extends ImageView implements SurfaceHolder.Callback {

    /**
     * moveX is the current horizontal offset of the strip; step is added to it on every draw.
     */
    private float moveX = 0, step = 0;
    private Bitmap background;

    public RollerView(Context context) {
        super(context);
        init();
    }

    public RollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RollerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        background = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.fl_roller);
        // Clears the will-not-draw flag so onDraw runs and the strip is painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        doDrawRunning(canvas);
    }

    @Override
    public boolean performClick() {
        return true;
    }

    /**
     * For a 200 px bitmap, moveX 50 draws copies at 50 and -150, and moveX -50 draws them at -50
     * and 150, so the view stays covered; at a full width the offset resets to 0.
     */
    public void doDrawRunning(Canvas canvas) {
        moveX += step;
        if (moveX >= 0) {
            float d = moveX - background.getWidth();
            if (d >= 0) {
                moveX = 0;
                canvas.drawBitmap(background, 0, 0, null);
            } else {
                canvas.drawBitmap(background, moveX, 0, null);
                canvas.drawBitmap(background, d, 0, null);
            }
        } else {
            float w = background.getWidth() - -moveX;
            if (w <= 0) {
                moveX = 0;
                canvas.drawBitmap(background, 0, 0, null);
            } else {
                canvas.drawBitmap(background, moveX, 0, null);
                canvas.drawBitmap(background, w, 0, null);
            }
        }
    }

    /**
     * The step keeps applying on every later redraw until it is replaced.
     */
    public void setStep(float d) {
        step = d;
    }

    public float getStep() {
        return step;
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }
}
