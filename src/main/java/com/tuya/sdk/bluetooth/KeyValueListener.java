/*
 * Callback contract that takes one KeyValue per onEvent call.
 */
package com.tuya.sdk.bluetooth;

public interface KeyValueListener {
    void onEvent(KeyValue event);
}
