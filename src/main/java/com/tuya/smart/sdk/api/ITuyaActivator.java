/*
 * Controls one activation through start, stop and onDestroy; ITuyaGwActivator hands these out.
 */
package com.tuya.smart.sdk.api;

public interface ITuyaActivator {
    void start();

    void stop();

    void onDestroy();
}
