/*
 * A callback with two outcomes: a string-keyed map on success, or a code, a message and an object
 * on failure.
 */
package com.tuya.sdk.bluetooth;

import java.util.Map;

public interface ActivatorCallback {

    void onSuccess(Map<String, Object> data);

    void onError(int errorCode, String errorMsg, Object data);

}
