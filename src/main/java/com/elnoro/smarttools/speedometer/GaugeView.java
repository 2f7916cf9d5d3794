/*
 * Builds three needle views and a column of readouts in code, laid over a dial, and turns the
 * needles by rotating them. Each needle is a thin coloured strip that turns about the middle of
 * its top end, and setDiameter places that end at the dial's centre. As a result setRotation
 * swings the needles around the centre. Angles are first clamped to the range given by
 * setAngleRange, and after enableAnimation each needle animates over its own duration.
 */
package com.elnoro.smarttools.speedometer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The speedometer's needles and readouts, laid over its dial image. A needle at angle 0 points
 * straight down from the centre and angles grow clockwise, so 180 points up. The low and high
 * speed-limit needles are hidden until their alert is on.
 */
public class GaugeView extends FrameLayout {
    private final View needle, lowNeedle, highNeedle;
    private final TextView txtSpeed, txtAccuracy;
    private final ProgressBar accuracyBars;
    /**
     * The defaults of 0 to 360 let any angle within one full turn through until setAngleRange
     * narrows them.
     */
    private float minAngle = 0, maxAngle = 360;
    /**
     * These are durations in milliseconds, passed to the view animator. Both are 0 until
     * setAnimationTime is called.
     */
    private long needleTime, limitNeedleTime;
    /**
     * No code in this class sets it back to false, so every turn after enableAnimation is
     * animated.
     */
    private boolean animated;

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The white speed needle is added last, so it draws on top of both limit needles.
        lowNeedle = addNeedle(Color.parseColor("#FFE0A030"));
        highNeedle = addNeedle(Color.parseColor("#FFFF3B30"));
        needle = addNeedle(Color.WHITE);
        setLowNeedleVisibility(false);
        setHighNeedleVisibility(false);

        LinearLayout readouts = new LinearLayout(context);
        readouts.setOrientation(LinearLayout.VERTICAL);
        readouts.setGravity(Gravity.CENTER_HORIZONTAL);
        txtSpeed = new TextView(context);
        txtSpeed.setTextColor(Color.WHITE);
        txtSpeed.setTextSize(24);
        txtAccuracy = new TextView(context);
        txtAccuracy.setTextColor(Color.parseColor("#FF9CB1C2"));
        txtAccuracy.setTextSize(9);
        accuracyBars = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // With a maximum of 4, each level fills a quarter of the bar, and level 4 fills it.
        accuracyBars.setMax(4);
        readouts.addView(txtSpeed, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        readouts.addView(txtAccuracy, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The bar is 40 dp wide, turned into pixels by the screen density, so at a density of 2.0
        // it is 80 px.
        readouts.addView(accuracyBars, new LinearLayout.LayoutParams((int) (40 * getResources().getDisplayMetrics().density), LayoutParams.WRAP_CONTENT));
        addView(readouts, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    private View addNeedle(int color) {
        View view = new View(getContext());
        view.setBackgroundColor(color);
        // The strip is 4 dp wide and 0 tall, so a needle shows nothing until setDiameter gives it
        // a height.
        addView(view, new LayoutParams((int) (4 * getResources().getDisplayMetrics().density), 0, Gravity.CENTER));
        return view;
    }

    /** Each needle reaches from the centre to four fifths of the dial's radius. */
    public void setDiameter(int diameter) {
        for (View view : new View[]{needle, lowNeedle, highNeedle}) {
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            // For a 500 px dial the height is 200 px, which is four fifths of the 250 px radius.
            params.height = diameter * 2 / 5;
            // Centred, then moved down by half its length: its top end sits at the centre.
            params.topMargin = params.height / 2;
            view.setLayoutParams(params);
        }
        setPivotsToCenter();
    }

    public void setPivotsToCenter() {
        for (View view : new View[]{needle, lowNeedle, highNeedle}) {
            // Pivot X at half the layout width and pivot Y at 0 put the turning point at the
            // middle of the top end, the point setDiameter placed at the centre.
            view.setPivotX(view.getLayoutParams().width / 2f);
            view.setPivotY(0);
        }
    }

    public void resizeNeedleWithScale(float scale) {
        for (View view : new View[]{needle, lowNeedle, highNeedle}) {
            // Only the width is scaled, so needles get thicker or thinner but keep their length.
            // The pivot set just after keeps them centred on the same axis.
            view.setScaleX(scale);
        }
        setPivotsToCenter();
    }

    public void setAngleRange(float min, float max) {
        minAngle = min;
        maxAngle = max;
    }

    public void setAnimationTime(long needleTime, long limitNeedleTime) {
        this.needleTime = needleTime;
        this.limitNeedleTime = limitNeedleTime;
    }

    public void enableAnimation() {
        animated = true;
    }

    private void turn(View view, float angle, long time) {
        // Clamping comes first: with a range of 30 to 330, an angle of 350 is drawn at 330.
        angle = Math.max(minAngle, Math.min(maxAngle, angle));
        if (animated) {
            // animate() continues from the current rotation, and a new call replaces any rotation
            // still running on that view.
            view.animate().rotation(angle).setDuration(time);
        } else {
            view.setRotation(angle);
        }
    }

    public void setCurrentAngle(float angle) {
        turn(needle, angle, needleTime);
    }

    public void setLowCurrentAngle(float angle) {
        turn(lowNeedle, angle, limitNeedleTime);
    }

    public void setHighCurrentAngle(float angle) {
        turn(highNeedle, angle, limitNeedleTime);
    }

    public void setLowNeedleVisibility(boolean visible) {
        // INVISIBLE, unlike GONE, keeps the hidden needle's place in the layout.
        lowNeedle.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setHighNeedleVisibility(boolean visible) {
        highNeedle.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setSpeed(CharSequence speed) {
        txtSpeed.setText(speed);
    }

    public void setAccuracy(String accuracy) {
        txtAccuracy.setText(accuracy);
    }

    /** 0 (poor) to 4 (good) bars, as UnitConverter.accuracyLevel gives them. */
    public void setAccuracyLevel(int level) {
        accuracyBars.setProgress(level);
    }
}
