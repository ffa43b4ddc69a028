package com.tuya.sdk.sigmesh.util;

import java.util.UUID;

/**
 * GATT UUIDs of SIG-mesh nodes. The provisioning and proxy services and characteristics are the
 * Bluetooth SIG's assigned numbers; the vendor services (fast provisioning, OTA) are settings
 * (system properties tuya.mesh.fast_provisioning_uuid, ..._data_in, ..._data_out,
 * tuya.mesh.ota_service, tuya.mesh.ota_notify) and stay null when not set.
 */
public class UuidInfo {

    /**
     * 16-bit assigned numbers in the Bluetooth base UUID: 0x1827 becomes
     * 00001827-0000-1000-8000-00805f9b34fb.
     */
    public static final UUID MESH_PROVISIONING_UUID = sig(0x1827);
    public static final UUID MESH_PROVISIONING_DATA_IN = sig(0x2ADB);
    public static final UUID MESH_PROVISIONING_DATA_OUT = sig(0x2ADC);
    public static final UUID MESH_PROXY_UUID = sig(0x1828);
    public static final UUID MESH_PROXY_DATA_IN = sig(0x2ADD);
    public static final UUID MESH_PROXY_DATA_OUT = sig(0x2ADE);
    /**
     * Read once when the class loads, so a later change to the property has no effect; a malformed
     * value makes class initialisation fail.
     */
    public static final UUID MESH_FAST_PROVISIONING_UUID = setting("tuya.mesh.fast_provisioning_uuid");
    public static final UUID MESH_FAST_PROVISIONING_DATA_IN = setting("tuya.mesh.fast_provisioning_data_in");
    public static final UUID MESH_FAST_PROVISIONING_DATA_OUT = setting("tuya.mesh.fast_provisioning_data_out");
    public static final UUID TUYA_MESH_OTA_SERVICE = setting("tuya.mesh.ota_service");
    public static final UUID TUYA_MESH_OTA_CHARACTER_NOTIFY = setting("tuya.mesh.ota_notify");

    private static UUID sig(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    private static UUID setting(String key) {
        String value = System.getProperty(key);
        return value == null || value.isEmpty() ? null : UUID.fromString(value);
    }
}
