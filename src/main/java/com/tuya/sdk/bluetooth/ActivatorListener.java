/*
 * Listener interface with four callbacks: completion, stop request, scan result and bind status.
 */
package com.tuya.sdk.bluetooth;

public interface ActivatorListener {

    void onCompleted();

    void stopActivator();

    void onScanResult(MeshCustomCodeRegistrar meshCustomCodeRegistrar);

    void onBindStatus(ByteArrayCallback byteArrayCallback);
}
