package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshOta;
import com.tuya.smart.android.blemesh.builder.TuyaBlueMeshOtaBuilder;

/**
 * Firmware upgrade of one mesh device, described by the builder.
 */
public class BlueMeshOtaManager implements ITuyaBlueMeshOta {

    /**
     * Only kept for subclasses. This class itself starts no upgrade.
     */
    protected final TuyaBlueMeshOtaBuilder mBuilder;

    public BlueMeshOtaManager(TuyaBlueMeshOtaBuilder builder) {
        this.mBuilder = builder;
    }
}
