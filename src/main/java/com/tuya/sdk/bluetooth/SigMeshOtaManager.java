package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshOta;
import com.tuya.smart.android.blemesh.builder.TuyaBlueMeshOtaBuilder;

/**
 * Firmware upgrade of one mesh device, described by the builder.
 */
public class SigMeshOtaManager implements ITuyaBlueMeshOta {

    protected final TuyaBlueMeshOtaBuilder mBuilder;

    /**
     * Only keeps the builder for the upgrade; nothing starts here.
     */
    public SigMeshOtaManager(TuyaBlueMeshOtaBuilder builder) {
        this.mBuilder = builder;
    }
}
