package com.tuya.smart.android.device.enums;

/**
 * The kinds of dp schema ("obj" values with a schema type, "raw" bytes, "file").
 */
public enum DataTypeEnum {
    /**
     * Each constant carries the lower-case text that getType returns, e.g. RAW gives "raw".
     */
    OBJ("obj"), RAW("raw"), FILE("file");

    private final String type;

    DataTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
