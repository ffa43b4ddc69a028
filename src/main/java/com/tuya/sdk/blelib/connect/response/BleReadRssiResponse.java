package com.tuya.sdk.blelib.connect.response;

/**
 * Reply to an rssi read. Implementations take the typed form or the untyped one; each default hands
 * on to the other.
 */
public interface BleReadRssiResponse {
    /**
     * An implementation must override one of the two forms, or the two defaults call each other
     * until the stack overflows.
     */
    default void onResponse(int code, Integer rssi) {
        onResponse(code, (Object) rssi);
    }

    /**
     * data must be an Integer or null, or the cast throws ClassCastException.
     */
    default void onResponse(int code, Object data) {
        onResponse(code, (Integer) data);
    }
}
