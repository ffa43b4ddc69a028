/*
 * Two-method contract for components that can be started and stopped.
 */
package com.tuya.sdk.bluetooth;

public interface MeshLifecycle {
    void start();

    void stop();
}
