package com.tuya.crypto;

import java.util.UUID;

/**
 * The maker-specific values of classic (Tuya) mesh nodes: their GATT service and characteristic
 * UUIDs, vendor id, OTA packet size and delay and default device key. No public standard fixes
 * them, so each is a setting (a system property, see {@link #setting}); unset UUIDs are null, an
 * unset key is empty.
 */
public class Manufacture {

    public enum UUIDType {
        SERVICE, PAIR, COMMAND, NOTIFY, OTA
    }

    /**
     * getDefault and getInstance both return this one instance. It keeps no state, and every
     * getter reads the properties anew.
     */
    private static final Manufacture DEFAULT = new Manufacture();

    public static Manufacture getDefault() {
        return DEFAULT;
    }

    public static Manufacture getInstance() {
        return DEFAULT;
    }

    /** tuya.mesh.uuid.service, .pair, .command, .notify, .ota */
    public UUID getUUID(UUIDType type) {
        // For example, SERVICE reads tuya.mesh.uuid.service. An unset property gives null, and a
        // malformed one throws IllegalArgumentException.
        String value = setting("uuid." + type.name().toLowerCase(), null);
        return value == null ? null : UUID.fromString(value);
    }

    public UUID getUuid(UUIDType type) {
        return getUUID(type);
    }

    /** tuya.mesh.vendor_id (hex) */
    public int getVendorId() {
        // Hex without a prefix: "1a2b" gives 6699, while "0x1a2b" throws NumberFormatException.
        return Integer.parseInt(setting("vendor_id", "0"), 16);
    }

    /** tuya.mesh.ota_size: bytes per OTA packet */
    public int getOtaSize() {
        // Decimal. A non-numeric value throws NumberFormatException.
        return Integer.parseInt(setting("ota_size", "16"));
    }

    /** tuya.mesh.ota_delay: milliseconds between OTA packets */
    public int getOtaDelay() {
        return Integer.parseInt(setting("ota_delay", "0"));
    }

    /** tuya.mesh.default_device_key (hex) */
    public byte[] getDefaultDeviceKey() {
        String hex = setting("default_device_key", "");
        // Two hex digits per byte: "0a1b" gives {0x0a, 0x1b}. An odd trailing digit is dropped.
        byte[] key = new byte[hex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return key;
    }

    static String setting(String name, String fallback) {
        String value = System.getProperty("tuya.mesh." + name);
        // An empty property counts as unset, so the fallback applies.
        return value == null || value.isEmpty() ? fallback : value;
    }
}
