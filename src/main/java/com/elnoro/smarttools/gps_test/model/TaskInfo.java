package com.elnoro.smarttools.gps_test.model;

import com.elnoro.smarttools.gps_test.common.Enums;

/** One message on the host's LiveData, with what it carries. */
public class TaskInfo {
    public Enums.LiveDataMsg liveDataMsg;
    public Object data;

    public TaskInfo(Enums.LiveDataMsg liveDataMsg, Object data) {
        this.liveDataMsg = liveDataMsg;
        this.data = data;
    }
}
