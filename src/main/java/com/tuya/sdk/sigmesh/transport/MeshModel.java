package com.tuya.sdk.sigmesh.transport;

import android.os.Parcel;

/**
 * A model of a node's element, by its id (16 bits for SIG models, 32 for vendor models).
 */
public abstract class MeshModel {

    protected final int mModelId;

    public MeshModel(int modelId) {
        this.mModelId = modelId;
    }

    public MeshModel(Parcel in) {
        this.mModelId = in.readInt();
    }

    public abstract int getModelId();
}
