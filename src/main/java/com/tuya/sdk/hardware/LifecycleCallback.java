/*
 * Two no-argument hooks, one for start and one for stop.
 */
package com.tuya.sdk.hardware;

public interface LifecycleCallback {

    void onStarted();

    void onStopped();
}
