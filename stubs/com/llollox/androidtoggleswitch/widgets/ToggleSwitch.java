// Stand-in for androidtoggleswitch's ToggleSwitch (com.llollox.androidtoggleswitch), which no
// registry here serves: a row of choices, one of them checked. The choices are the views the
// layout puts inside it; a tap checks one and tells the listener its position.
package com.llollox.androidtoggleswitch.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ToggleSwitch extends LinearLayout {
    private OnChangeListener listener;
    private int checkedPosition = -1;

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(v -> {
                setCheckedPosition(position);
                if (listener != null) {
                    listener.onToggleSwitchChanged(position);
                }
            });
        }
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == checkedPosition);
        }
    }

    public interface OnChangeListener {
        void onToggleSwitchChanged(int position);
    }
}
