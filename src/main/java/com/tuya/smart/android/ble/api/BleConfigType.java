package com.tuya.smart.android.ble.api;

/**
 * Names written into a scanned device's JSON: its provider and how it is configured.
 */
public enum BleConfigType {
    /**
     * The getType() strings are what get written into the JSON, so renaming one changes the stored
     * value.
     */
    PROVIDER_SINGLE_BLE("SingleBleProvider"),
    CONFIG_TYPE_SINGLE("config_type_single"),
    CONFIG_TYPE_WIFI("config_type_wifi"),
    CONFIG_TYPE_BEACON("config_type_beacon"),
    CONFIG_TYPE_CAT1("config_type_cat1"),
    CONFIG_TYPE_ZIG_BEE("config_type_zigbee");

    private final String type;

    BleConfigType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
