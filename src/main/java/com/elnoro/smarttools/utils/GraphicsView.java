/*
 * Draws the text "360" in gray with its measured bounding box at (200, 400). It then draws the
 * text again in red at the same spot after a canvas rotation about the box centre.
 */
package com.elnoro.smarttools.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GraphicsView extends View {

    private static final String MY_TEXT = "sampleuser: Draw Text on Curve";

    private Path mArc;
    private Paint mPaintText;

    public GraphicsView(Context context) {
        super(context);
        init();
    }

    public GraphicsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Use Path to set Arc circle to the Text (Curved Text)
        mArc = new Path();
        mArc.addArc(new RectF(100, 100, 200, 250), -180, 200);

        // Init Paint for Text
        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintText.setColor(Color.WHITE);
        mPaintText.setTextSize(80.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {


        mPaintText.setColor(Color.GRAY);
        Rect r = new Rect();
        // The bounds are relative to the text origin on the baseline, so drawing the rect after
        // the same translate outlines the drawn text.
        mPaintText.getTextBounds("360", 0, 3, r);
        canvas.translate(200, 400);
        mPaintText.setStyle(Paint.Style.FILL);
        canvas.drawText("360", 0, 0, mPaintText);
        mPaintText.setStyle(Paint.Style.STROKE);
        canvas.drawRect(r, mPaintText);
        // Undoes the translate so later drawing uses view coordinates again.
        canvas.translate(-200, -400);


        int offset = 400;
        int t = 0;
        // The loop runs once with t = 0, so the rotation is by zero degrees and the red text
        // covers the gray text at (200, 400).
        for (int i = 0; i < 1; i++) {
            mPaintText.setColor(Color.RED);
            canvas.rotate(t, r.exactCenterX() + 200, r.exactCenterY() + 400);
            mPaintText.setStyle(Paint.Style.FILL);
            canvas.drawText("360", 200, i * 20 + offset, mPaintText);
            t+=45;
        }


    }

}
