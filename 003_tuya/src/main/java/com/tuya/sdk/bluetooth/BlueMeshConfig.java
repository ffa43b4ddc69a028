package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshConfig;

/**
 * Mesh configuration (search and activation) of the app.
 */
public class BlueMeshConfig implements ITuyaBlueMeshConfig {
}
