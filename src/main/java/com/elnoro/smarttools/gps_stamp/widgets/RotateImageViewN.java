package com.elnoro.smarttools.gps_stamp.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image button of the camera screens (gallery thumbnail, refresh, switch camera), placed from
 * their layouts.
 */
public class RotateImageViewN extends AppCompatImageView {

    public RotateImageViewN(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
