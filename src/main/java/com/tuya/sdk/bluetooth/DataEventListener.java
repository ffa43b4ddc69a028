/*
 * Callback contract that takes one DataEvent per onEvent call.
 */
package com.tuya.sdk.bluetooth;

public interface DataEventListener {
    void onEvent(DataEvent event);
}
