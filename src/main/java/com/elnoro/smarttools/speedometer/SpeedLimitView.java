/*
 * Builds a column in code: the pointed top border, then for each of the low and high alerts a row
 * with a checkbox and a speed text above a seek bar. Any change to a box or a bar runs changed(),
 * which rewrites both speed texts and passes both boxes and both bar values to SMMainActivity. It
 * then turns the speed limit on when either box is checked. Nothing is passed before
 * setMainActivity, which also sends the starting state. Each time the panel itself becomes
 * visible, both bars take the main screen's current maximum speed.
 */
package com.elnoro.smarttools.speedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnoro.smarttools.utils.AppManager;

import java.util.Locale;

/**
 * The speed-limit panel under the speedometer's limit button: a low and a high speed alert, each
 * turned on by its box and set by its bar in the unit shown (up to the gauge's full scale). Every
 * change is handed to the main screen, which moves the limit needles and sounds the alerts.
 */
public class SpeedLimitView extends LinearLayout {
    public final TopLine topLine;
    private final Limit low, high;
    private SMMainActivity mainActivity;

    public SpeedLimitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The border strip is 10 dp tall. topLine is assigned inside the addView call and is
        // public, so code outside can call setXAndWidth on it.
        addView(topLine = new TopLine(context), new LayoutParams(LayoutParams.MATCH_PARENT, (int) AppManager.getInstance().pxFromDp(10)));
        // Each Limit adds its own row and bar to this layout, so the low alert sits above the high
        // one. The bars start at 30 and 90.
        low = new Limit("LOW SPEED ALERT", 30);
        high = new Limit("HIGH SPEED ALERT", 90);
    }

    public void setMainActivity(SMMainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // Sends the current state at once, because the listeners only react to later changes.
        changed();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // onVisibilityChanged also fires when an ancestor's visibility changes. Only this panel's
        // own change to VISIBLE refreshes the maximums.
        if (changedView == this && visibility == VISIBLE && mainActivity != null) {
            // A bar whose progress is above the new maximum is lowered to it.
            low.seek.setMax(mainActivity.getCurrentMaxLimitedSpeed());
            high.seek.setMax(mainActivity.getCurrentMaxLimitedSpeed());
            changed();
        }
    }

    private void changed() {
        if (mainActivity == null) {
            return;
        }
        // Only the unit label follows the metric flag. The numbers are the raw bar values and are
        // not converted.
        String unit = AppManager.getInstance().isMetric ? "KM/H" : "MPH";
        low.value.setText(String.format(Locale.US, "%d %s", low.seek.getProgress(), unit));
        high.value.setText(String.format(Locale.US, "%d %s", high.seek.getProgress(), unit));
        mainActivity.updateSpeedLimitInfo(low.check.isChecked(), high.check.isChecked(), low.seek.getProgress(), high.seek.getProgress());
        // The limit stays enabled while at least one box is checked, whatever the bar values are.
        mainActivity.setEnableSpeedLimit(low.check.isChecked() || high.check.isChecked());
    }

    /** One alert: its box and speed on a row, its bar below. */
    private class Limit implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
        final CheckBox check = new CheckBox(getContext());
        final TextView value = new TextView(getContext());
        final SeekBar seek = new SeekBar(getContext());

        Limit(String title, int speed) {
            check.setText(title);
            check.setTextColor(Color.WHITE);
            value.setTextColor(Color.WHITE);
            // 260 is the maximum until the panel first becomes visible and takes the main screen's
            // value.
            seek.setMax(260);
            // The progress is set before the listeners are attached, so it does not call changed()
            // here.
            seek.setProgress(speed);
            check.setOnCheckedChangeListener(this);
            seek.setOnSeekBarChangeListener(this);
            LinearLayout row = new LinearLayout(getContext());
            // The padding is in raw pixels, not dp.
            row.setPadding(16, 8, 16, 0);
            // A weight of 1 makes the box take the spare width and pushes the speed text to the
            // row's right end.
            row.addView(check, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            row.addView(value);
            addView(row);
            addView(seek);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changed();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            changed();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /** The panel's top border, pointing up at the limit button above it. */
    public static class TopLine extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float x;
        private int width;

        TopLine(Context context) {
            super(context);
            paint.setColor(Color.parseColor("#FFE0A030"));
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.STROKE);
        }

        public void setXAndWidth(float x, int width) {
            this.x = x;
            this.width = width;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The line runs 2 px above the view's bottom so the 3 px stroke is not cut off.
            float bottom = getHeight() - 2;
            Path path = new Path();
            path.moveTo(0, bottom);
            // The peak's sides go out by the same distance as its height, so they slope at 45
            // degrees. With height 30, x 100 and width 60, bottom is 28, the peak is at (130, 0)
            // and its base runs from 102 to 158.
            path.lineTo(x + width / 2f - bottom, bottom);
            path.lineTo(x + width / 2f, 0);
            path.lineTo(x + width / 2f + bottom, bottom);
            path.lineTo(getWidth(), bottom);
            canvas.drawPath(path, paint);
        }
    }
}
