/*
 * Callback contract that takes one TitledListsEvent per onEventMainThread call.
 */
package com.tuya.sdk.bluetooth;

public interface TitledListsMainThreadListener {
    void onEventMainThread(TitledListsEvent event);
}
