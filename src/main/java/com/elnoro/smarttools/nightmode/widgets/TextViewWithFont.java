package com.elnoro.smarttools.nightmode.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The camera screens' text buttons (focus, torch). They use the theme's font.
 */
public class TextViewWithFont extends AppCompatTextView {

    public TextViewWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
