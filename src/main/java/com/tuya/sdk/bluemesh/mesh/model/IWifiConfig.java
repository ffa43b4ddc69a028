/*
 * Declares a start and stop pair for a Wi-Fi configuration process.
 */
package com.tuya.sdk.bluemesh.mesh.model;

public interface IWifiConfig {

    public void startConfig();

    public void stopConfig();

}
