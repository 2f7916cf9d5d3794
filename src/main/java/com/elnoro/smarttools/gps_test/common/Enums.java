package com.elnoro.smarttools.gps_test.common;

public class Enums {
    /** The messages that GpsTestMainActivity.scheduleTask passes between the host and its pages. */
    public enum LiveDataMsg {
        UpdateLocationInfo, Copy, PrepareShare, Share, ShowToastMsg, GetWhether, GetWhetherDone, Save
    }
}
