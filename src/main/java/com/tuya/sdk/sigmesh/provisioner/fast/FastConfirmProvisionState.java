/*
 * Represents a node's status reply to a vendor model message with opcode 0xc6, built on the parent
 * status type. It keeps the parent's parameter parsing unchanged and parcels only the wrapped
 * message.
 */
package com.tuya.sdk.sigmesh.provisioner.fast;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.provisioner.VendorModelMessageStatus;

public class FastConfirmProvisionState extends VendorModelMessageStatus implements Parcelable {


    public static final String TAG = FastConfirmProvisionState.class.getSimpleName();


    public static final int OP_CODE = 0xc6;

    public FastConfirmProvisionState(@NonNull final AccessMessage message, int parseResult) {
        super(message, parseResult);
    }

    @Override
    public void parseStatusParameters() {
        super.parseStatusParameters();

    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the wrapped message goes into the parcel; the parse result given to the constructor
        // is not written here.
        dest.writeValue(mMessage);

    }
}
