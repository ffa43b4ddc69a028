package com.tuya.sdk.ble.core.bean;

import java.util.Arrays;

/**
 * Encrypted reply of a v1 device: byte 0 the frame type, byte 1 the length of the cipher text that
 * follows.
 */
public class NormalResponseSecretBean {
    private final int type;
    private final byte[] data;

    public NormalResponseSecretBean(byte[] raw) {
        // raw needs at least one byte. An empty array throws ArrayIndexOutOfBoundsException.
        type = raw[0] & 0xff;
        // The length byte is unsigned and clipped to what follows. For example, raw {type, 0x10,
        // a, b, c} gives len min(16, 3) = 3.
        int len = raw.length > 1 ? Math.min(raw[1] & 0xff, raw.length - 2) : 0;
        // Math.min keeps a one-byte raw legal: copyOfRange(raw, 1, 1) is an empty array.
        data = Arrays.copyOfRange(raw, Math.min(2, raw.length), Math.min(2, raw.length) + len);
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "NormalResponseSecretBean{type=" + type + ", length=" + data.length + '}';
    }
}
