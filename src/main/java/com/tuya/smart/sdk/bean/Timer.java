package com.tuya.smart.sdk.bean;

/**
 * One timer of a timer task: its id, repeat loops ("0000000", Sunday first), time "HH:mm", dps
 * value (JSON text) and status (1 on, 0 off).
 */
public class Timer {
    private String timerId;
    /**
     * Index 0 is Sunday and index 6 is Saturday, so "0111110" marks Monday to Friday.
     */
    private String loops;
    private String value;
    /**
     * 24-hour clock, for example "07:30" or "19:05".
     */
    private String time;
    /**
     * An int rather than a boolean: 1 means on and 0 means off.
     */
    private int status;

    public String getTimerId() {
        return timerId;
    }

    public void setTimerId(String timerId) {
        this.timerId = timerId;
    }

    public String getLoops() {
        return loops;
    }

    public void setLoops(String loops) {
        this.loops = loops;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
