/*
 * Wraps one raw MeshMessage so an event can carry it; the message can be read or replaced after
 * construction.
 */
package com.tuya.sdk.sigmesh.event;

import com.tuya.sdk.sigmesh.transport.MeshMessage;

@SuppressWarnings("rawtypes")
public class SigMeshCallBackEventModel {
    public SigMeshCallBackEventModel(MeshMessage meshMessage) {
        this.meshMessage = meshMessage;
    }

    private MeshMessage meshMessage;

    public MeshMessage getMeshMessage() {
        return meshMessage;
    }

    public void setMeshMessage(MeshMessage meshMessage) {
        this.meshMessage = meshMessage;
    }
}
