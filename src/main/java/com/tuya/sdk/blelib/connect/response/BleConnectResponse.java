package com.tuya.sdk.blelib.connect.response;

import com.tuya.sdk.blelib.model.BleGattProfile;

/**
 * Reply to a connect: code 0 and the discovered services, or a failure code. Implementations take
 * the typed form or the untyped one; each default hands on to the other.
 */
public interface BleConnectResponse {
    /**
     * An implementation must override one of the two forms, or the two defaults call each other
     * until the stack overflows.
     */
    default void onResponse(int code, BleGattProfile profile) {
        onResponse(code, (Object) profile);
    }

    /**
     * data must be a BleGattProfile or null, or the cast throws ClassCastException.
     */
    default void onResponse(int code, Object data) {
        onResponse(code, (BleGattProfile) data);
    }
}
