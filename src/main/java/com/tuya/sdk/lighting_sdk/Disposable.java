/*
 * Gives objects a single onDestroy call for tearing down their state.
 */
package com.tuya.sdk.lighting_sdk;

public interface  Disposable{
    void onDestroy();
}
