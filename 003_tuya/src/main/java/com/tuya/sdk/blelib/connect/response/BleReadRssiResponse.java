package com.tuya.sdk.blelib.connect.response;

public interface BleReadRssiResponse {
    void onResponse(int code, Integer rssi);

    /**
     * Untyped form of the reply; callers that take it override this one.
     */
    default void onResponse(int code, Object data) {
    }
}
