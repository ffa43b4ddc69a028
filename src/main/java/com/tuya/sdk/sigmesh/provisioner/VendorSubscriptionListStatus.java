/*
 * Decodes a subscription-list status. The constructor stores the message and its parameters and
 * parses them at once, so state and localIdList are filled before any getter runs. The first byte
 * is a mode. For mode 0, a 2-byte address and a 4-byte model id are skipped, and each later byte
 * pair is reversed and stored as a hex string. Parcelling writes the message and then the model
 * identifier, and CREATOR reads them in that order and rebuilds the object, which parses again.
 */
package com.tuya.sdk.sigmesh.provisioner;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.tuya.sdk.bluetooth.BaseModelMessageStatus;
import com.tuya.sdk.bluetooth.ByteUtils7;
import com.tuya.sdk.bluetooth.MeshLogger;
import com.tuya.sdk.bluetooth.ByteUtils9;
import com.tuya.sdk.sigmesh.bean.AccessMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取订阅列表
 */
public class VendorSubscriptionListStatus extends BaseModelMessageStatus implements Parcelable {
    public static final String TAG = VendorSubscriptionListStatus.class.getSimpleName();
    public final int mModelIdentifier;

    public int state;
    /**
     * Initialised before the constructor body runs, so parsing can add to it. It stays empty for
     * null parameters, for fewer than 7 bytes, or for a non-zero mode.
     */
    public List<String> localIdList = new ArrayList<>();

    public VendorSubscriptionListStatus(@NonNull final AccessMessage message, final int modelIdentifier) {
        super(message);
        this.mMessage = message;
        this.mParameters = message.getParameters();
        this.mModelIdentifier = modelIdentifier;
        parseStatusParameters();
    }

    public int getState() {
        return state;
    }

    public List<String> getLocalIdList() {
        return localIdList;
    }

    @Override
    public void parseStatusParameters() {
        MeshLogger.logVerbose(TAG, "Received Vendor model status: " + ByteUtils7.toHexString(mParameters, false));

            //状态为0时，跳过2字节地址和4字节模型Id，剩下的都是两两一组的localId

        try {
            if(mParameters == null){
                return;
            }
            // Seven bytes is the mode byte plus the 2-byte address and the 4-byte model id.
            // Shorter input returns with state still 0, which state alone cannot tell apart from
            // mode 0.
            if(mParameters.length < 7){
                return;
            }
            ByteBuffer buffer = ByteBuffer.wrap(mParameters);
            int mode = buffer.get() & 0xFF;
            state = mode;
            // Only mode 0 is decoded. Any other mode gives an empty list, and state holds that
            // mode.
            if( mode == 0 ){
                byte[] address = new byte[2];
                byte[] modeId = new byte[4];
                buffer.get(address);
                buffer.get(modeId);
                // The loop needs two bytes left, so a trailing odd byte is ignored. Ten parameter
                // bytes give one id and drop the last byte.
                while (buffer.remaining() >= 2) {
                    byte[] tempLocalId = new byte[2];
                    buffer.get(tempLocalId);
                    byte[] localId = new byte[2];
                    // The pair is swapped before hex conversion: wire bytes 0x34 0x12 become the
                    // array {0x12, 0x34}.
                    localId[0] = tempLocalId[1];
                    localId[1] = tempLocalId[0];
                    localIdList.add(ByteUtils9.bytesToHex(localId));
                }
            }
        }catch (Exception e){
            // Ids added before an exception stay in the list, and the error is only printed.
            e.printStackTrace();
        }


    }

    @Override
    public int getOpCode() {
        return mMessage.getOpCode();
    }

    public static final Parcelable.Creator<VendorSubscriptionListStatus> CREATOR = new Parcelable.Creator<VendorSubscriptionListStatus>() {
        @Override
        public VendorSubscriptionListStatus createFromParcel(Parcel in) {
            // Reads back in the order writeToParcel wrote: the message first, then the model
            // identifier.
            AccessMessage message = (AccessMessage) in.readValue(AccessMessage.class.getClassLoader());
            int modelIdentifier = in.readInt();
            // The constructor parses again, so state and the list are rebuilt from the message
            // rather than read from the parcel.
            return new VendorSubscriptionListStatus(message, modelIdentifier);
        }

        @Override
        public VendorSubscriptionListStatus[] newArray(int size) {
            return new VendorSubscriptionListStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mMessage);
        dest.writeInt(mModelIdentifier);
    }

    public final byte[] getAccessPayload() {
        return mMessage.getAccessPdu();
    }

    public int getModelIdentifier() {
        return mModelIdentifier;
    }


}
