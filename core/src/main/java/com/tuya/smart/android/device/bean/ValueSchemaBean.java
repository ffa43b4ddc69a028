package com.tuya.smart.android.device.bean;

/**
 * The property of a "value" schema: range, scale, step and unit.
 */
public class ValueSchemaBean {
    public int min;
    public int max;

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
