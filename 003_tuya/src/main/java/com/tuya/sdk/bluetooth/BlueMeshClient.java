package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshClient;

/**
 * The classic-mesh client of the app (one per process).
 */
public class BlueMeshClient implements ITuyaBlueMeshClient {

    private static final BlueMeshClient INSTANCE = new BlueMeshClient();

    public static BlueMeshClient getInstance() {
        return INSTANCE;
    }
}
