/*
 * Covers blue mesh and sig mesh side by side. Each has factories that build device objects keyed
 * by a mesh id string and group objects keyed by a long group id, plus its own manager and client
 * getters. A config getter, a status listener getter and an OTA factory that takes a
 * TuyaBlueMeshOtaBuilder complete the set.
 */
package com.tuya.smart.interior.api;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshClient;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshConfig;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshOta;
import com.tuya.smart.android.blemesh.api.ITuyaSigMeshClient;
import com.tuya.smart.android.blemesh.builder.TuyaBlueMeshOtaBuilder;
import com.tuya.smart.sdk.api.bluemesh.IBlueMeshManager;
import com.tuya.smart.sdk.api.bluemesh.IMeshStatusListener;
import com.tuya.smart.sdk.api.bluemesh.ISigMeshManager;

public interface ITuyaBlueMeshPlugin {
    ITuyaBlueMeshDevice newBlueMeshDeviceInstance(String meshId);

    ITuyaBlueMeshDevice newSigMeshDeviceInstance(String meshId);

    ITuyaBlueMeshGroup newBlueMeshGroupInstance(long groupId);

    ITuyaBlueMeshGroup newSigMeshGroupInstance(long groupId);

    /**
     * Unlike the other group factories, this one takes no group id but a mesh id together with a
     * sig mesh name and password.
     */
    ITuyaBlueMeshGroup newBlueMeshLocalGroupInstance(String meshId, String sigMeshName, String sigmeshPwd);

    IBlueMeshManager getMeshInstance();

    ISigMeshManager getSigMeshInstance();

    IMeshStatusListener getMeshStatusInstance();

    ITuyaBlueMeshClient getTuyaBlueMeshClient();

    ITuyaSigMeshClient getTuyaSigMeshClient();

    ITuyaBlueMeshConfig getTuyaBlueMeshConfig();

    ITuyaBlueMeshOta newOtaManagerInstance(TuyaBlueMeshOtaBuilder builder);
}
