/*
 * Shows effect items as a styled list inside a caller-supplied container and reports the tapped
 * item. A caller sets the listener, then calls setParentView, which adds the list; one tap hands
 * that item from the EffectsContainer to the listener and empties the container.
 */
package com.elnoro.smarttools.gps_stamp.whiteballance;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elnoro.smarttools.NVApplication;

public class EffectsDialog {
    private EffectsDialog.OnDismissListener onDismissListener;


    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = NVApplication.getContext().getResources().getDisplayMetrics();
        // Scales by the screen's horizontal physical dpi over 160, so 1 dp is 2 px on a screen
        // whose xdpi is 320.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public void setOnDismissListener(EffectsDialog.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void setParentView(final ViewGroup parentView, final EffectsContainer effectsContainer) {
        ListView listView = new ListView(NVApplication.getContext());
        listView.setDivider(new ColorDrawable(0xff999999));
        listView.setDividerHeight(dpToPx(1));
        listView.setBackgroundColor(Color.parseColor("#262319"));
        listView.setAdapter(new EffectsAdapter(NVApplication.getContext(), effectsContainer));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is read at tap time, so it may be set after setParentView; without
                // one the list still closes.
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(effectsContainer.getEffectItems().get(position));
                }
                // Removes every child of the parent, not only this list.
                parentView.removeAllViews();
            }
        });
        parentView.addView(listView);
    }

    public interface OnDismissListener {
        void onDismiss(EffectItem item);
    }
}
