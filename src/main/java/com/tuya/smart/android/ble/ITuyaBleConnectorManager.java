package com.tuya.smart.android.ble;

/**
 * Marker of the connector manager's public face.
 */
public interface ITuyaBleConnectorManager {
}
