/*
 * Single teardown hook for releasing a mesh component when it is destroyed.
 */
package com.tuya.sdk.bluetooth;

public interface BlueMeshLifecycle {

    void onDestroy();
}
