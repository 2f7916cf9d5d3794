package com.elnoro.smarttools.speedometer;

import android.media.MediaPlayer;

import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;

/**
 * The speed-limit alert: a beep (R.raw.sm_alert) repeated while the speed is out of its limits.
 * It is asked on every speed update, so playing goes on and stopping an idle alert does nothing.
 */
public class AudioManager {
    private static AudioManager instance;
    private MediaPlayer player;

    public static AudioManager getInstance() {
        if (instance == null) {
            instance = new AudioManager();
        }
        return instance;
    }

    public void playAlert() {
        if (player == null) {
            player = MediaPlayer.create(NVApplication.getContext(), R.raw.sm_alert);
            player.setLooping(true);
        }
        if (!player.isPlaying()) {
            player.start();
        }
    }

    public void stopAlert() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }
}
