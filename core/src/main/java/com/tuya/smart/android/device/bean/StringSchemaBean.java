package com.tuya.smart.android.device.bean;

/**
 * The property of a "string" schema dp: its maximum length.
 */
public class StringSchemaBean {
    public int maxlen;

    public int getMaxlen() {
        return maxlen;
    }
}
