/*
 * Decodes a Light CTL status access message into present and optional target temperature and
 * deltaUv plus transition timing. The constructor stores the message and its parameters and then
 * parses at once, so every field is filled by construction. Parcelling writes only the access
 * message, and CREATOR rebuilds the object by parsing that message again.
 */
package com.tuya.sdk.sigmesh.provisioner;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.tuya.sdk.bluetooth.ModelMessageStatus;
import com.tuya.sdk.bluetooth.ByteUtils;
import com.tuya.sdk.bluetooth.MeshLogger;
import com.tuya.sdk.sigmesh.bean.AccessMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class LightCtlTemperatureStatus extends ModelMessageStatus implements Parcelable {

    public static final String TAG = "LightCtlTemperatureStatus";

    public static final int OP_CODE = 0x8266;

    public static final int LIGHT_CTL_STATUS_MANDATORY_LENGTH = 4;

    public int mPresentCtlTemperature;
    public int mPresentDeltaUv;
    /**
     * Boxed so that a status without the optional target section leaves these null rather than 0.
     */
    public Integer mTargetCtlTemperature;
    public Integer mTargetDeltaUv;
    public int mTransitionSteps;
    public int mTransitionResolution;

    /**
     * Constructs Light CTL Status Message.
     *
     * @param message Access message.
     */
    public LightCtlTemperatureStatus(@NonNull final AccessMessage message) {
        super(message);
        // Assigned before the parse call below, which reads both fields.
        mMessage = message;
        mParameters = message.getParameters();
        parseStatusParameters();
    }

    @Override
    public void parseStatusParameters() {
        MeshLogger.logVerbose(TAG, "Received light ctl status from: " + ByteUtils.formatAddress(mMessage.getSrc(), true));
        // Values are little-endian, and masking each short with 0xffff gives unsigned 0 to 65535,
        // e.g. bytes 20 4E give 0x4E20 = 20000.
        final ByteBuffer buffer = ByteBuffer.wrap(mParameters).order(ByteOrder.LITTLE_ENDIAN);
        mPresentCtlTemperature = buffer.getShort() & 0xffff;
        mPresentDeltaUv = buffer.getShort() & 0xffff;
        MeshLogger.logVerbose(TAG, "Present deltaUv: " + mPresentDeltaUv);
        MeshLogger.logVerbose(TAG, "Present temperature: " + mPresentCtlTemperature);
        // Anything longer than the four mandatory bytes is read as target temperature, target
        // deltaUv and a transition byte; with exactly four bytes the targets stay null and both
        // transition fields stay 0.
        if (buffer.limit() > LIGHT_CTL_STATUS_MANDATORY_LENGTH) {
            mTargetCtlTemperature = buffer.getShort() & 0xffff;
            mTargetDeltaUv = buffer.getShort() & 0xffff;
            final int tt = buffer.get() & 0xff;
            // The low six bits are the step count and the top two bits the resolution, e.g. 0x4A
            // gives 10 steps at resolution 1.
            mTransitionSteps = tt & 0x3F;
            mTransitionResolution = tt >> 6;
            MeshLogger.logVerbose(TAG, "Target temperature: " + mTargetCtlTemperature);
            MeshLogger.logVerbose(TAG, "Target deltaUv: " + mTargetDeltaUv);
        }
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    /**
     * Returns present temperature.
     */
    public final int getPresentTemperature() {
        return mPresentCtlTemperature;
    }

    /**
     * Returns target temperature.
     */
    public final Integer getTargetTemperature() {
        return mTargetCtlTemperature;
    }

    /**
     * Returns transition steps.
     */
    public int getTransitionSteps() {
        return mTransitionSteps;
    }

    /**
     * Returns transition resolution.
     */
    public int getTransitionResolution() {
        return mTransitionResolution;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeValue(mMessage);
    }

    public static final Parcelable.Creator<LightCtlTemperatureStatus> CREATOR = new Parcelable.Creator<LightCtlTemperatureStatus>() {

        @Override
        public LightCtlTemperatureStatus createFromParcel(Parcel in) {
            // Reads back the single value that writeToParcel wrote, and the constructor parses it
            // again to refill every decoded field.
            final AccessMessage message = (AccessMessage) in.readValue(AccessMessage.class.getClassLoader());
            return new LightCtlTemperatureStatus(message);
        }

        @Override
        public LightCtlTemperatureStatus[] newArray(int size) {
            return new LightCtlTemperatureStatus[size];
        }
    };
}
