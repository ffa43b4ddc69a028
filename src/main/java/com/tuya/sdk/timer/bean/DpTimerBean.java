package com.tuya.sdk.timer.bean;

import java.util.Map;

/**
 * One instruction of a timer update: the dps to publish and the time "HH:mm".
 */
public class DpTimerBean {
    private Map<String, Object> dps;
    /**
     * Kept as text such as "07:30"; nothing here parses or checks it.
     */
    private String time;

    public Map<String, Object> getDps() {
        return dps;
    }

    public void setDps(Map<String, Object> dps) {
        this.dps = dps;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
