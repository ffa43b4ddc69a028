package com.tuya.sdk.sigmesh.provisioner;

import android.os.Parcel;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.transport.MeshMessage;

/**
 * A status of a vendor model, with the id of the model that sent it.
 */
public class VendorModelMessageStatus extends MeshMessage {

    protected final int mModelIdentifier;

    public VendorModelMessageStatus(AccessMessage message, int modelIdentifier) {
        super(message);
        this.mModelIdentifier = modelIdentifier;
    }

    public int getModelIdentifier() {
        return mModelIdentifier;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mModelIdentifier);
        dest.writeByteArray(mParameters);
    }
}
