/*
 * Contract for an activation run: start it with a custom-code registrar, later stop it.
 */
package com.tuya.sdk.bluetooth;

public interface Activator {
    void startActivator(MeshCustomCodeRegistrar meshCustomCodeRegistrar);

    void stopActivator();
}
