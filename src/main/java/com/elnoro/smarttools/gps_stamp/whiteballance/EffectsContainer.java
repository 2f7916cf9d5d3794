/*
 * Pairs a fixed list of effect items with a changeable current index. The index is stored as given
 * and is never checked against the list's size.
 */
package com.elnoro.smarttools.gps_stamp.whiteballance;

import java.util.List;

public class EffectsContainer {

    private final List<EffectItem> effectItems;

    private int currentIndex;

    public EffectsContainer(List<EffectItem> effectItems, int currentIndex) {
        this.effectItems = effectItems;
        this.currentIndex = currentIndex;
    }

    public List<EffectItem> getEffectItems() {
        return effectItems;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

}
