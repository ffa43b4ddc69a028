package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.api.ITuyaSigMeshClient;

/**
 * The SIG-mesh client of the app (one per process).
 */
public class SigMeshClient implements ITuyaSigMeshClient {

    private static final SigMeshClient INSTANCE = new SigMeshClient();

    public static SigMeshClient getInstance() {
        return INSTANCE;
    }
}
