/*
 * Represents the reply to a node reset. It carries no parameters, so parsing does nothing and the
 * opcode is a fixed constant. Parcelling writes only the wrapped AccessMessage, and CREATOR
 * rebuilds the object through the public constructor.
 */
package com.tuya.sdk.sigmesh.provisioner;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.transport.ConfigStatusMessage;

/**
 * Status message received in response to a NodeReset message.
 */
@SuppressWarnings("unused")
public class ConfigNodeResetStatus extends ConfigStatusMessage implements Parcelable {

    public static final String TAG = ConfigNodeResetStatus.class.getSimpleName();
    public static final int OP_CODE = 32842;

    public ConfigNodeResetStatus(@NonNull final AccessMessage message) {
        super(message);
        // Parameters are taken from the access message before parsing, as with other status
        // messages.
        mParameters = message.getParameters();
        parseStatusParameters();
    }

    @Override
    public final void parseStatusParameters() {
        // Nothing to do.
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Only mMessage is written. createFromParcel reads it back the same way, and the
        // constructor then re-derives mParameters from it.
        dest.writeValue(mMessage);
    }

    public static final Creator<ConfigNodeResetStatus> CREATOR = new Creator<ConfigNodeResetStatus>() {
        @Override
        public ConfigNodeResetStatus createFromParcel(Parcel in) {
            final AccessMessage message = (AccessMessage) in.readValue(AccessMessage.class.getClassLoader());
            return new ConfigNodeResetStatus(message);
        }

        @Override
        public ConfigNodeResetStatus[] newArray(int size) {
            return new ConfigNodeResetStatus[size];
        }
    };
}
