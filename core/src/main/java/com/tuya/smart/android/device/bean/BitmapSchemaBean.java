package com.tuya.smart.android.device.bean;

import java.util.List;

/**
 * The property of a "bitmap" schema dp: its bit labels and length.
 */
public class BitmapSchemaBean {
    public List<String> label;
    public int maxlen;

    public List<String> getLabel() {
        return label;
    }

    public int getMaxlen() {
        return maxlen;
    }
}
