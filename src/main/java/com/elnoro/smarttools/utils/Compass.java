/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees and pushes it to
 * whichever views and listener are attached. start() registers this object for both sensors and
 * stop() removes it. In between, each sensor event updates one smoothed vector and recomputes the
 * heading from both. If a rotation matrix can be built, it animates the arrow, rewrites the texts
 * and notifies the listener. Every attached view is skipped while null, so the setters can be
 * called in any order, before or after start().
 */
package com.elnoro.smarttools.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;

import java.util.Locale;

public class Compass implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor gsensor;
    private Sensor msensor;

    /**
     * Low-pass filtered sensor vectors. Both start at zero, and onSensorChanged is their only
     * reader and writer.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];

    // direction in degrees
    private float azimuth = 0f;
    /**
     * The angle the arrow was last animated to, so the next rotation starts where the previous one
     * ended.
     */
    private float currentAzimuth = 0;

    private boolean showHeadingSymbols = false;

    // compass arrow to rotate
    private ImageView arrowImageView;
    private TextView azimuthTextView;
    private TextView headingTextView;
    private com.elnoro.smarttools.widgets.CompassView horizontalCompass;
    private CompassListener listener;

    public interface CompassListener {
        void onNewAzimuth(float azimuth);
    }

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }


    private void adjustArrow() {
        if (horizontalCompass != null) {
            horizontalCompass.setDegrees(azimuth);
        }

        if (arrowImageView == null) {
            return;
        }

        // Angles are negated so the arrow turns against the device's heading, and it rotates about
        // the image centre.
        Animation an = new RotateAnimation(-currentAzimuth, -azimuth,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        currentAzimuth = azimuth;

        an.setDuration(500);
        an.setRepeatCount(0);
        // Keeps the arrow at its end angle after the animation finishes, so it does not snap back
        // to its unrotated position.
        an.setFillAfter(true);

        arrowImageView.startAnimation(an);
    }

    private void adjustText() {
        if (azimuthTextView != null) {
            if (showHeadingSymbols) {
                // The cast truncates, so 359.7 shows as 359°.
                azimuthTextView.setText(String.format(Locale.US, "%d°%s", (int) azimuth, UnitConverter.headingSymbol((int) azimuth)));
            } else {
                azimuthTextView.setText(String.format(Locale.US, "%d°", (int) azimuth));
            }
        }
        if (headingTextView != null) {
            // Unlike the azimuth text, this view always gets the heading symbol.
            headingTextView.setText(String.format(Locale.US, "%d°%s", (int) azimuth, UnitConverter.headingSymbol((int) azimuth)));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Each new sample contributes 3% to the filtered value. From zero, a steady reading of 9.8
     * gives 0.294 after one event and about 2.6 after ten.
     */
    final static float ALPHA = 0.97f;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Serialises callbacks on this object so two events never update the filtered vectors and
        // azimuth at once.
        synchronized (this) {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                mGravity[0] = ALPHA * mGravity[0] + (1 - ALPHA) * event.values[0];
                mGravity[1] = ALPHA * mGravity[1] + (1 - ALPHA) * event.values[1];
                mGravity[2] = ALPHA * mGravity[2] + (1 - ALPHA) * event.values[2];
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

                mGeomagnetic[0] = ALPHA * mGeomagnetic[0] + (1 - ALPHA) * event.values[0];
                mGeomagnetic[1] = ALPHA * mGeomagnetic[1] + (1 - ALPHA) * event.values[1];
                mGeomagnetic[2] = ALPHA * mGeomagnetic[2] + (1 - ALPHA) * event.values[2];
            }

            float R[] = new float[9];
            float I[] = new float[9];

            // Returns false, so nothing is updated, while gravity is under a tenth of g or the
            // field is near zero. From the zero start, a lone 9.8 reading filters to only 0.294,
            // so the first events are skipped.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
                    mGeomagnetic);

            if (success) {

                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimuth = (float) Math.toDegrees(orientation[0]);
                // Declination is in degrees east, so adding it turns the magnetic heading into a
                // true one.
                if (AppManager.getInstance().isTrueNorth && AppManager.getInstance().geomagneticField != null) {
                    azimuth += AppManager.getInstance().geomagneticField.getDeclination();
                }
                // getOrientation yields -180..180 degrees; adding 360 before the modulo maps -90
                // to 270 and leaves 90 at 90.
                azimuth = (azimuth + 360) % 360;

                adjustArrow();
                adjustText();
                if (listener != null) {
                    listener.onNewAzimuth(azimuth);
                }
            }
        }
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

    public void setHeadingTextView(TextView headingTextView) {
        this.headingTextView = headingTextView;
    }

    public void setHorizontalCompass(com.elnoro.smarttools.widgets.CompassView horizontalCompass) {
        this.horizontalCompass = horizontalCompass;
    }

    public void setListener(CompassListener listener) {
        this.listener = listener;
    }

    public void start() {
        sensorManager.registerListener(this, gsensor,
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, msensor,
                SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        // Removes this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this);
    }
}
