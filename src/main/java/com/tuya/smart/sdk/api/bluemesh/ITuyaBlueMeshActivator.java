package com.tuya.smart.sdk.api.bluemesh;

/**
 * Activation of found classic mesh devices into a mesh.
 */
public interface ITuyaBlueMeshActivator {

    /**
     * start and stop take no arguments, so the activator carries its own settings.
     */
    void startActivator();

    void stopActivator();
}
