/*
 * Computes the same smoothed compass heading as Compass but drives a different set of views. These
 * are a rotating arrow, a styled azimuth label, a bubble leveler moved by the filtered gravity
 * vector, and an arc spanning from a recorded start heading to the current one. Accelerometer
 * events also reposition the leveler. Once both vectors allow a rotation matrix, the arrow, arc
 * and label are refreshed. startHeading() and stopHeading() toggle the arc mode; they, like the
 * arc branch of adjustArrow, need setArcView and setStartAngleViews called first.
 */
package com.elnoro.smarttools.utils;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;
import com.elnoro.smarttools.weather_app.Typefaces;
import com.elnoro.smarttools.widgets.ArcView;

import java.util.Locale;

public class CompassMagnetic implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor gsensor;
    private Sensor msensor;

    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];

    // direction in degrees
    private float azimuth = 0f;
    private float currentAzimuth = 0;

    /**
     * Leveler geometry set by setLeveler: the travel range in pixels, pixels per m/s² of tilt, and
     * the bubble's rest margins.
     */
    private int cordLength;
    private float cordScale;
    private float relativeX;
    private float relativeY;
    /**
     * A single LayoutParams reused for every leveler move. It is created in setLeveler, and
     * leveler code runs only once imgLeveler is non-null, which is also set there.
     */
    private RelativeLayout.LayoutParams lp;
    /**
     * True only between startHeading and stopHeading; gates the arc and start-heading updates.
     */
    private boolean arcViewVisible = false;

    private View layStartHeading;
    private TextView txtStartHeading;
    private ArcView arcView;
    // compass arrow to rotate
    private ImageView arrowImageView;
    private ImageView imgLeveler;
    private TextView azimuthTextView;
    private boolean showHeadingSymbols = true;

    public CompassMagnetic(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    private void adjustArrow() {
        if (arcView != null && arcViewVisible) {
            arcView.setEndAngle(azimuth);
        }

        if (arrowImageView == null) {
            return;
        }

        Animation an = new RotateAnimation(-currentAzimuth, -azimuth,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        currentAzimuth = azimuth;

        an.setDuration(500);
        an.setRepeatCount(0);
        an.setFillAfter(true);

        arrowImageView.startAnimation(an);

        if (arcViewVisible) {
            // The layout turns by start minus current and the text by the opposite, so the text
            // stays upright. For example, start 30 and azimuth 90 give -60 and +60.
            txtStartHeading.setRotation(azimuth - arcView.getStartAngle());
            layStartHeading.setRotation(arcView.getStartAngle() - azimuth);
        }
    }

    private void adjustText() {
        if (azimuthTextView != null) {
            String num = String.format(Locale.US, "%d", (int) azimuth);
            // The symbol may be empty, in which case both spans below cover a zero-length range.
            String symbol = showHeadingSymbols ? UnitConverter.headingSymbol((int) azimuth) : "";

            SpannableString s = new SpannableString(num + symbol);
            // Only the symbol range, from the end of the digits to the end of the string, gets the
            // font and colour; the digits keep the view's own style.
            s.setSpan(new CustomTypefaceSpan("", Typefaces.get(NVApplication.getContext(), NVApplication.getContext().getString(R.string.font_arial))), num.length(), num.length() + symbol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#9cb1c2")), num.length(), num.length() + symbol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            azimuthTextView.setText(s);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    final static float ALPHA = 0.97f;

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                mGravity[0] = ALPHA * mGravity[0] + (1 - ALPHA) * event.values[0];
                mGravity[1] = ALPHA * mGravity[1] + (1 - ALPHA) * event.values[1];
                mGravity[2] = ALPHA * mGravity[2] + (1 - ALPHA) * event.values[2];

                if (imgLeveler != null) {
                    float moveX = 0;

                    // Tilt under 0.3 m/s² counts as level and keeps the bubble at rest, so small
                    // jitter does not move it.
                    if (Math.abs(mGravity[0]) < 0.3f) {
                        moveX = relativeX;
                    } else {
                        // With cordLength 400, cordScale is 20, so a filtered x of 2.0 moves the
                        // bubble 40 px right of rest. The result is then clamped to 0..cordLength
                        // minus the bubble's width.
                        moveX = (relativeX + mGravity[0] * cordScale);
                        if (moveX < 0) {
                            moveX = 0;
                        }
                        if ((moveX + imgLeveler.getWidth()) > cordLength) {
                            moveX = cordLength - imgLeveler.getWidth();
                        }
                    }

                    float moveY = 0;
                    if (Math.abs(mGravity[1]) < 0.3f) {
                        moveY = relativeY;
                    } else {
                        // The y component is negated before scaling, so positive y gravity lowers
                        // the top margin. Clamping matches the x axis.
                        moveY = (relativeY + -mGravity[1] * cordScale);
                        if (moveY < 0) {
                            moveY = 0;
                        }
                        if ((moveY + imgLeveler.getHeight()) > cordLength) {
                            moveY = cordLength - imgLeveler.getHeight();
                        }
                    }

                    // Setting the params again is what applies the new margins.
                    lp.setMargins((int) moveX, (int) moveY, 0, 0);
                    imgLeveler.setLayoutParams(lp);
                }
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

                mGeomagnetic[0] = ALPHA * mGeomagnetic[0] + (1 - ALPHA) * event.values[0];
                mGeomagnetic[1] = ALPHA * mGeomagnetic[1] + (1 - ALPHA) * event.values[1];
                mGeomagnetic[2] = ALPHA * mGeomagnetic[2] + (1 - ALPHA) * event.values[2];
            }

            float R[] = new float[9];
            float I[] = new float[9];

            boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
                    mGeomagnetic);

            if (success) {

                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimuth = (float) Math.toDegrees(orientation[0]);

                // As in Compass, declination is added only when true north is chosen and a field
                // model exists.
                if (AppManager.getInstance().isTrueNorth && AppManager.getInstance().geomagneticField != null) {
                    azimuth += AppManager.getInstance().geomagneticField.getDeclination();
                }

                // Maps the -180..180 range, plus any declination, into 0..360; for example, -45
                // becomes 315.
                azimuth = (azimuth + 360) % 360;

                adjustArrow();
                adjustText();
            }
        }
    }

    public void setArcView(ArcView arcView) {
        this.arcView = arcView;
    }

    public void setArrowImageView(ImageView arrowImageView) {
        this.arrowImageView = arrowImageView;
    }

    public void setAzimuthTextView(TextView azimuthTextView) {
        this.azimuthTextView = azimuthTextView;
    }

    public void setAzimuthTextView(TextView azimuthTextView, boolean showHeadingSymbols) {
        this.showHeadingSymbols = showHeadingSymbols;
        this.azimuthTextView = azimuthTextView;
    }

    /**
     * Dividing cordLength by 20 means about 10 m/s² of tilt, roughly full gravity, moves the
     * bubble half the cord either way from rest.
     */
    public void setLeveler(ImageView levelerView, int cordLength, float x, float y) {
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.cordLength = cordLength;
        this.imgLeveler = levelerView;
        this.cordScale = cordLength / 20.0f;
        this.relativeX = x;
        this.relativeY = y;
    }

    public void setStartAngleViews(View layStartHeading, TextView txtStartHeading) {
        this.layStartHeading = layStartHeading;
        this.txtStartHeading = txtStartHeading;
    }

    public void start() {
        sensorManager.registerListener(this, gsensor,
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, msensor,
                SensorManager.SENSOR_DELAY_GAME);
    }

    public void startHeading() {
        // Records the current heading as the arc's start angle and shows it. Calling this before
        // setArcView or setStartAngleViews throws a NullPointerException.
        txtStartHeading.setText(String.format(Locale.US, "%d", (int) azimuth));
        layStartHeading.setVisibility(View.VISIBLE);
        arcView.setStartAngle(azimuth);
        arcView.setVisibility(View.VISIBLE);
        arcViewVisible = true;
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void stopHeading() {
        // Hides the arc and the start label and stops their updates; the start angle is not reset
        // here.
        arcViewVisible = false;
        layStartHeading.setVisibility(View.INVISIBLE);
        arcView.setVisibility(View.INVISIBLE);
    }
}
