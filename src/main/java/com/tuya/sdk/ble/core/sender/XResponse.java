/*
 * Outcome callback of an XRequest, invoked on the main thread.
 */
package com.tuya.sdk.ble.core.sender;

public interface XResponse {
    void onError(Exception e);
    void onCommandSuccess();
}
