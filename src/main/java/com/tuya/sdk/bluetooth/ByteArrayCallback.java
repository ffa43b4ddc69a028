/*
 * Single-method callback through which a byte array is handed back.
 */
package com.tuya.sdk.bluetooth;

public interface ByteArrayCallback {
    void onBytes(byte[] data);
}
