package com.tuya.sdk.sigmesh.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tuya.sdk.sigmesh.transport.MeshModel;

/**
 * SigModel is the base class for all BLE Mesh Models. It is implemented both by
 * vendor and SIG model implementations.
 */
public abstract class SigModel extends MeshModel implements Parcelable {

    /**
     * Model ids of SIG models take two bytes.
     */
    public static final int MODEL_ID_LENGTH = 2;

    public SigModel(final int modelId) {
        super(modelId);
    }

    public SigModel(final Parcel in) {
        super(in);
    }

    /**
     * Returns the model id.
     */
    @Override
    public int getModelId() {
        // Reads the id stored by the MeshModel constructor.
        return super.mModelId;
    }

}
