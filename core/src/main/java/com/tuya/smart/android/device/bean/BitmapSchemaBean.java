package com.tuya.smart.android.device.bean;

/**
 * The property of a "bitmap" schema dp: its length.
 */
public class BitmapSchemaBean {
    public int maxlen;

    public int getMaxlen() {
        return maxlen;
    }
}
