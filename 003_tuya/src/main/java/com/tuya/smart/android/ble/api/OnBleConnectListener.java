package com.tuya.smart.android.ble.api;

import java.util.Map;

/**
 * Result of a pre-connection to a device being activated.
 */
public interface OnBleConnectListener {
    void onSuccess(Map<String, Object> data);

    void onFailure(int code, String msg, Object handle);
}
