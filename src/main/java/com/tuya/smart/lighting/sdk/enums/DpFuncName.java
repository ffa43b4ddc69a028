package com.tuya.smart.lighting.sdk.enums;

/**
 * Standard dp codes of an area (the codes of DpsSchemaHelper's default schema).
 */
public enum DpFuncName {
    /**
     * These strings are the keys written to and read from the dps JSON.
     */
    SWITCH("switch_led"),
    WOEK_MODE("work_mode"),
    BRIGHT("bright_value"),
    TEMPERATURE("temp_value"),
    POWER("power");

    private final String dpName;

    DpFuncName(String dpName) {
        this.dpName = dpName;
    }

    public String getDpName() {
        return dpName;
    }
}
