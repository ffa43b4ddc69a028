/*
 * Callback contract that takes one TimedMessage per onEventMainThread call.
 */
package com.tuya.sdk.bluetooth;

public interface TimedMessageMainThreadListener {
    void onEventMainThread(TimedMessage event);
}
