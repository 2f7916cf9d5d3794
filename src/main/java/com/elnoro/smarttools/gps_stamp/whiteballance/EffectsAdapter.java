/*
 * Adapts an EffectsContainer's items to a list of plain TextViews, reading the container on every
 * call, so changes to its items or current index show once the list redraws its rows.
 */
package com.elnoro.smarttools.gps_stamp.whiteballance;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows each effect's title on the dark list of EffectsDialog; the selected one is drawn in yellow.
 * The context has no theme, so the colours are set here.
 */
public class EffectsAdapter extends BaseAdapter {

    private final Context context;

    private final EffectsContainer effectsContainer;

    public EffectsAdapter(Context context, EffectsContainer effectsContainer) {
        this.context = context;
        this.effectsContainer = effectsContainer;
    }

    @Override
    public int getCount() {
        return effectsContainer.getEffectItems().size();
    }

    @Override
    public Object getItem(int position) {
        return effectsContainer.getEffectItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as a TextView; padding, text and colour are all set again each
        // time, so no row keeps another's look.
        TextView textView = convertView == null ? new TextView(context) : (TextView) convertView;
        // 12 dp converted to pixels.
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(effectsContainer.getEffectItems().get(position).getTitle());
        textView.setTextColor(position == effectsContainer.getCurrentIndex() ? Color.YELLOW : Color.WHITE);
        return textView;
    }
}
