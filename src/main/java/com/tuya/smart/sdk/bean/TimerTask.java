package com.tuya.smart.sdk.bean;

import java.util.List;

/**
 * The timers of one named task of a device or group.
 */
public class TimerTask {
    private String timerTaskName;
    /**
     * Null until setTimerList is called; the getter returns the stored list itself, so changes
     * made by callers show here.
     */
    private List<Timer> timerList;

    public String getTimerTaskName() {
        return timerTaskName;
    }

    public void setTimerTaskName(String timerTaskName) {
        this.timerTaskName = timerTaskName;
    }

    public List<Timer> getTimerList() {
        return timerList;
    }

    public void setTimerList(List<Timer> timerList) {
        this.timerList = timerList;
    }
}
