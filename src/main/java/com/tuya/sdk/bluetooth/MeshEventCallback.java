/*
 * Callback contract that takes one BooleanHolder per onEventMainThread call.
 */
package com.tuya.sdk.bluetooth;

public interface MeshEventCallback {
    void onEventMainThread(BooleanHolder holder);
}
