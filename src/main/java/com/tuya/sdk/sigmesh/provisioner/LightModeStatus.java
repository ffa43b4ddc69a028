/*
 * Decodes a vendor mesh status message that carries a light mode. The constructor copies the
 * access message's parameters and at once parses the first byte into an unsigned mode, which
 * callers read through getMode. Instances pass through an Android Parcel as the message followed
 * by an int, and the creator rebuilds them through the constructor, so parsing runs again after
 * unparcelling.
 */
package com.tuya.sdk.sigmesh.provisioner;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.tuya.sdk.bluetooth.MeshLogger;
import com.tuya.sdk.sigmesh.bean.AccessMessage;

public final class LightModeStatus extends VendorModelMessageStatus implements Parcelable {

    public static final String TAG = LightModeStatus.class.getSimpleName();

    /**
     * getOpCode returns this value as the opcode of this status message.
     */
    public static final int OP_CODE = 0xCD;

    /**
     * -1 means no mode byte was received, because real values are read unsigned as 0 to 255.
     */
    public int mMode = -1;

    public LightModeStatus(@NonNull final AccessMessage message, int status) {
        super(message, status);
        // This must be set before parseStatusParameters, which reads it.
        mParameters = message.getParameters();
        parseStatusParameters();
    }

    @Override
    public void parseStatusParameters() {
        // An empty parameter array leaves mMode at -1. Only the first byte is used.
        if (mParameters.length > 0){
            // Masking with 0xff turns a signed byte such as -1 (0xFF) into 255.
            mMode = mParameters[0] & 0xff;
        }
        MeshLogger.logDebug(TAG, "receive mode : " + mMode);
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
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeValue(mMessage);
        out.writeInt(mModelIdentifier);
    }

    public static final Parcelable.Creator<LightModeStatus> CREATOR = new Parcelable.Creator<LightModeStatus>() {

        @Override
        public LightModeStatus createFromParcel(Parcel in) {
            // Values are read in the order writeToParcel writes them, and the int becomes the
            // constructor's status argument.
            final AccessMessage message = (AccessMessage) in.readValue(AccessMessage.class.getClassLoader());
            int status = in.readInt();
            return new LightModeStatus(message, status);
        }

        @Override
        public LightModeStatus[] newArray(int size) {
            return new LightModeStatus[size];
        }
    };

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }
}
