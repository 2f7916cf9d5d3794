package com.elnoro.smarttools.gps_stamp.whiteballance;

/**
 * One row of the effects list: the camera's value (name) and the label shown for it (title).
 */
public class EffectItem {

    private final String name;

    private final String title;

    public EffectItem(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
