/*
 * Callback contract that receives mesh events delivered as a ValueHolder.
 */
package com.tuya.sdk.bluetooth;

public interface MeshEventListener {
    void onEventMainThread(ValueHolder holder);
}
