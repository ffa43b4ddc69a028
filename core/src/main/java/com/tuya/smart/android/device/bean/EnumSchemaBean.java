package com.tuya.smart.android.device.bean;

import java.util.List;

/**
 * The property of an "enum" schema dp: its values.
 */
public class EnumSchemaBean {
    public List<String> range;

    public List<String> getRange() {
        return range;
    }
}
