/*
 * Runs a flashlight screen with a compass arrow, a vertical slide switch that turns the torch on
 * or off, and a horizontal roller that sets a blink rate. The touch handlers write shared volatile
 * flags (isFlashLightOn, isBlinked) that a background loop polls every 50 ms to drive the torch,
 * while a Timer toggles the torch during blinking. On API 23 and above the torch goes through
 * CameraManager with the first camera id; below that a legacy Camera is opened in onStart and
 * released in onStop. turnOnFlash and turnOffFlash track the torch in isFlashOn, so repeated calls
 * with no change of state do nothing.
 */
package com.elnoro.smarttools.fl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.Compass;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FLMainActivity extends AppCompatActivity {

    /**
     * Upper bound of currentBlinkTime; at this level startTimer picks its fastest period.
     */
    private static final float MAX_BLINK = 10.0f;
    /**
     * Volatile because the poll thread and the Timer thread read these while the UI thread writes
     * them; isBlinked tells the poll loop to leave the torch to the timer.
     */
    private volatile boolean isResumed = false, isBlinked = false;
    private Camera camera;
    /**
     * isFlashOn is the torch state last set; isFlashLightOn is the switch position, true while the
     * knob centre is in the upper half of the track.
     */
    private volatile boolean isFlashOn, hasFlash, isFlashLightOn;
    private Camera.Parameters params;
    CameraManager cameraManager;
    String cameraId;

    private ImageView imgLight, icKnob;
    private RelativeLayout laySwitch;
    /**
     * startY and startX hold the previous touch coordinate so each move yields a delta;
     * currentBlinkTime stays within 0..MAX_BLINK.
     */
    private float startY, startX, currentBlinkTime = 0;
    /**
     * Rounded blink level of the running timer; -1 makes the next startTimer reschedule whatever
     * the level.
     */
    private int prevPeriod = -1;

    private Compass compass;

    private Timer timer;
    private TimerTask tTask;

    /**
     * Each pixel of roller drag adds 0.01 to the blink level, so d = 250 from 0 gives 2.5, clamped
     * to 0..10.
     */
    public void blink(float d) {
        currentBlinkTime += d / 100.0f;
        if (currentBlinkTime > MAX_BLINK)
            currentBlinkTime = MAX_BLINK;
        else if (currentBlinkTime < 0)
            currentBlinkTime = 0;
        // Any positive level asks for a timer; startTimer ignores the call unless the rounded
        // level changed.
        if (currentBlinkTime > 0)
            startTimer();
        else {
            imgLight.setVisibility(isFlashLightOn ? View.VISIBLE : View.INVISIBLE);
            // Returning to zero ends blinking: the torch is relit only if the switch is on, and
            // clearing isBlinked hands control back to the poll loop.
            turnOnFlash();
            isBlinked = false;
            prevPeriod = -1;
            stopTimer();
        }
    }

    /**
     * Scales by densityDpi/160, so at 480 dpi 12 dp becomes 36 px.
     */
    public float dpTopx(float dp) {
        return dp * (getResources().getDisplayMetrics().densityDpi / 160f);
    }

    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // A second press within 2 s of the first exits; otherwise the first press only arms the
        // flag.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fl_activity_main);

        compass = new Compass(this);
        ImageView arrowView = findViewById(R.id.imgCompass);
        compass.setArrowImageView(arrowView);
        compass.start();

        imgLight = findViewById(R.id.imgLight);
        laySwitch = findViewById(R.id.laySwitch);
        icKnob = findViewById(R.id.icKnob);

        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Heights are known only after layout; the listener removes itself so the positioning runs
        // once.
        laySwitch.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    laySwitch.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    laySwitch.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                View viewRoot = findViewById(R.id.root);
                int switchH = laySwitch.getHeight();
                // The switch top goes 12 dp below the bottom edge of the light image.
                int top = (int) (imgLight.getY() + imgLight.getHeight() + dpTopx(12));
                // Space left under the switch with an 8 dp bottom gap; a negative value means the
                // switch would overflow the root view.
                int remainder = (int) (viewRoot.getHeight() - (switchH + top + dpTopx(8)));

                if (remainder < 0) {

                    // For root 1000, top 700, switchH 350 and 8 dp = 24 px, remainder is -74: the
                    // switch top becomes 626 and imgTop gets a -74 px top margin.
                    top += remainder;
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) findViewById(R.id.imgTop).getLayoutParams();
                    p.topMargin = remainder;
                    findViewById(R.id.imgTop).setLayoutParams(p);
                }

                laySwitch.setY(top);
                // The knob starts at the bottom of the track, the off position.
                icKnob.setY(laySwitch.getHeight() - icKnob.getHeight());
            }
        });
        laySwitch.setOnTouchListener((view, motionEvent) -> {
            try {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    startY = motionEvent.getY();
                else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // startY is updated on every move, so each event adds only the movement since
                    // the previous one.
                    float d = motionEvent.getY() - startY;
                    startY = motionEvent.getY();
                    float knobY = icKnob.getY() + d;
                    // Keeps the knob inside the track, between 0 and the track height minus the
                    // knob height.
                    knobY = knobY < 0 ? 0 : knobY > laySwitch.getHeight() - icKnob.getHeight() ? (laySwitch.getHeight() - icKnob.getHeight()) : knobY;
                    icKnob.setY(knobY);
                    // A knob centre below the midpoint means off; stopping the timer and clearing
                    // isBlinked lets the poll loop switch the torch off.
                    if (knobY + (icKnob.getHeight() / 2) > laySwitch.getHeight() / 2) {
                        isFlashLightOn = false;
                        stopTimer();
                        isBlinked = false;
                    } else
                        isFlashLightOn = true;
                    imgLight.setVisibility(isFlashLightOn ? View.VISIBLE : View.INVISIBLE);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // On release the knob snaps to whichever end is nearer its centre; resetting
                    // prevPeriod makes startTimer resume blinking at the current roller level
                    // after snapping up.
                    float knobCentre = icKnob.getY() + (icKnob.getHeight() / 2);
                    if (knobCentre > laySwitch.getHeight() / 2) {
                        icKnob.animate().y(laySwitch.getHeight() - icKnob.getHeight()).start();
                        stopTimer();
                        prevPeriod = -1;
                    } else {
                        icKnob.animate().y(0).start();
                        prevPeriod = -1;
                        startTimer();
                    }
                    imgLight.setVisibility(isFlashLightOn ? View.VISIBLE : View.INVISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Consuming every event keeps MOVE and UP coming to this listener.
            return true;
        });
        RollerView roller = findViewById(R.id.roll);
        roller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                        startX = motionEvent.getX();
                    else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        float d = motionEvent.getX() - startX;
                        startX = motionEvent.getX();
                        // Moves under 1 px are dropped; startX was already updated.
                        if (Math.abs(d) < 1)
                            return false;

                        // Dragging right raises the blink level and dragging left lowers it.
                        blink(d);
                        // The roller only scrolls while the level is strictly between 1 and
                        // MAX_BLINK, so it looks stuck at either end.
                        if (currentBlinkTime > 1 && currentBlinkTime < MAX_BLINK) {
                            roller.setStep(d);
                            roller.invalidate();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        });
        startFlashlightThread();
    }

    /**
     * On API 23 and above this only looks up a camera id and opens no Camera; below that it opens
     * the default camera once, since camera is non-null until onStop releases it.
     */
    private void getCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager != null)
                    cameraId = cameraManager.getCameraIdList()[0];
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } else if (camera == null) {
            try {
                camera = Camera.open();
                if (camera != null) {
                    params = camera.getParameters();
                    camera.startPreview();
                }
            } catch (RuntimeException e) {
                // Here camera and params stay null, so the later parameter calls throw inside the
                // flash methods' catch blocks and isFlashOn stays false.
                Log.e("NarKira", "Camera Error. Failed to Open. Error: " + e.getMessage());
            }
        }
    }

    // Keeps the torch in line with the switch while the activity is resumed and not blinking, and
    // ends with the activity
    private void startFlashlightThread() {
        new Thread() {
            @Override
            public void run() {
                while (!isDestroyed()) {
                    // Outside blinking, the switch state is re-applied every 50 ms; the flash
                    // methods return at once when the torch already matches.
                    if (isResumed && !isBlinked) {
                        if (isFlashLightOn) {
                            turnOnFlash();
                        } else {
                            turnOffFlash();
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
    }

    /**
     * Reschedules only when the rounded level changes, so a drag produces at most one new timer
     * per whole step.
     */
    private void startTimer() {
        int curPeriod = Math.round(currentBlinkTime);
        if (prevPeriod == curPeriod)
            return;
        prevPeriod = curPeriod;
        stopTimer();
        // Blinking needs a level above 0 and the switch on; otherwise the timer stays stopped.
        if (timer == null && curPeriod > 0 && isFlashLightOn) {
            isBlinked = true;
            // The period is (10 - level) × 100 ms, so level 3 toggles every 700 ms; level 10 gives
            // 0, raised to 50 ms because Timer.schedule rejects a period that is not positive.
            long period = (long) (10.0f - curPeriod) * 100;
            if (period == 0)
                period = 50;
            timer = new Timer();
            tTask = new TimerTask() {
                @Override
                public void run() {
                    // Each tick flips the torch by isFlashOn; turnOnFlash still does nothing while
                    // the switch is off.
                    if (isFlashOn)
                        turnOffFlash();
                    else
                        turnOnFlash();
                }
            };
            // A zero delay makes the first toggle immediate.
            timer.schedule(tTask, 0, period);
        }
    }

    /**
     * A cancelled Timer cannot be reused, so both references are nulled and startTimer, which
     * checks timer == null, builds a new one.
     */
    private void stopTimer() {
        if (tTask != null) {
            tTask.cancel();
            tTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the poll loop from driving the torch while the activity is in the background.
        isResumed = false;
        if (compass != null)
            compass.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        if (compass != null)
            compass.start();
        if (isFlashLightOn) {
            // Forcing isFlashOn false makes turnOnFlash send the torch command again instead of
            // trusting the stale flag.
            isFlashOn = false;
            imgLight.setVisibility(View.VISIBLE);
            turnOnFlash();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, so the legacy camera released in onStop is reopened.
        getCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing the legacy camera frees it for other apps; clearing prevPeriod and isBlinked
        // lets blinking reschedule cleanly after a restart.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        prevPeriod = -1;
        isBlinked = false;
        stopTimer();
    }

    private void turnOffFlash() {
        try {
            // Acts only when the torch is marked on, so the poll loop can call this every 50 ms.
            if (isFlashOn) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // marshmallow method

                    try {
                        if (cameraManager != null) {
                            cameraManager.setTorchMode(cameraId, false);
                        }
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    // lower than marshmallow
                    try {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(params);
                    } catch (RuntimeException e) {
                    }
                }
                // Cleared even when setTorchMode threw CameraAccessException, since that exception
                // is caught inside.
                isFlashOn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void turnOnFlash() {
        try {
            // The torch is lit only while the switch is up, even when the blink timer asks for it.
            if (!isFlashOn && isFlashLightOn) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // marshmallow method
                    try {
                        if (cameraManager != null) {
                            cameraManager.setTorchMode(cameraId, true);
                        }
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    // lower than marshmallow
                    try {
                        List<String> flashModes = params
                                .getSupportedFlashModes();

                        // FLASH_MODE_TORCH is preferred, since ON fires only while a picture is taken;
                        // ON is used only when TORCH is not listed.
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        }

                        camera.setParameters(params);
                        camera.startPreview();
                    } catch (RuntimeException e) {
                        // The torch did not light, so isFlashOn stays false.
                        return;
                    }
                }
                // Reached after the API 23 path even if CameraAccessException was caught there.
                isFlashOn = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
