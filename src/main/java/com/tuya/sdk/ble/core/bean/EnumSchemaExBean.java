package com.tuya.sdk.ble.core.bean;

import java.util.List;

/**
 * Property of an enum dp schema: the allowed values, in the order the device numbers them.
 */
public class EnumSchemaExBean {
    /**
     * A value's position is the device's numbering order, so the list must not be sorted or
     * deduplicated.
     */
    private List<String> range;

    public List<String> getRange() {
        return range;
    }

    public void setRange(List<String> range) {
        this.range = range;
    }
}
