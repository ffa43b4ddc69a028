package com.tuya.smart.panel.base.bean;

/**
 * The weakest and strongest signal (dBm) a device reported.
 */
public class RssiExtremityBean {
    /**
     * Both fields default to 0 until set. That reads as 0 dBm, not as "no report".
     */
    private int min;
    private int max;

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }
}
