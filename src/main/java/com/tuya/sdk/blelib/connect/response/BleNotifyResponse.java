package com.tuya.sdk.blelib.connect.response;

import java.util.UUID;

/**
 * onResponse tells whether notifications were enabled; each notified value comes through onNotify,
 * in the form with the device address or in the form without it.
 */
public interface BleNotifyResponse {
    /**
     * Reports only whether enabling worked; values arrive later through onNotify.
     */
    void onResponse(int code);

    /**
     * Does nothing by default, so a listener that overrides neither onNotify form drops every
     * value.
     */
    default void onNotify(UUID service, UUID character, byte[] value) {
    }

    /**
     * The address is dropped here; override this form to tell devices apart.
     */
    default void onNotify(String mac, UUID service, UUID character, byte[] value) {
        onNotify(service, character, value);
    }
}
