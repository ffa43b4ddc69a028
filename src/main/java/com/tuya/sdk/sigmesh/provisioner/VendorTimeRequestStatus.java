/*
 * Parses a vendor status reported with opcode 0xCD. After the parent parse, byte 0 is stored as
 * the command type, byte 1 as a data length, and data is copied from index 2 with that length as
 * the limit. Exceptions are caught and logged, and the fields are left as they were.
 */
package com.tuya.sdk.sigmesh.provisioner;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.tuya.sdk.bluetooth.MeshLogger;
import com.tuya.sdk.bluetooth.ByteUtils9;
import com.tuya.sdk.sigmesh.bean.AccessMessage;

public class VendorTimeRequestStatus extends VendorModelMessageStatus implements Parcelable {

    public static final String TAG = "TuyaVendorModelStatus";

    public static final int OP_CODE = 0xCD;
    public int commandType;
    public byte[] data;

    public VendorTimeRequestStatus(@NonNull final AccessMessage message, final int modelIdentifier) {
        super(message, modelIdentifier);
    }

    @Override
    public void parseStatusParameters() {
        try{
            super.parseStatusParameters();
            // 第1字节为命令类型，第2字节为数据长度，其后为数据
            commandType = (mParameters[0] & 0xFF);
            // The 0xFF mask keeps the length unsigned, so byte 0xFF gives 255 rather than -1.
            int dataLength = (mParameters[1] & 0xFF);
            // For parameters 05 02 10 20, commandType is 5, the length is 2, and copying begins at
            // index 2.
            data = ByteUtils9.copyLimited(mParameters, 2, dataLength);
            MeshLogger.logDebug(TAG, String.format("parameters length: %d , commandType: %d , dataLength: %d , ", mParameters.length,commandType, data.length));

        } catch (Exception e) {
            // An array of fewer than two bytes throws above and lands here without setting
            // commandType or data.
            e.printStackTrace();
            MeshLogger.logError(TAG, "parse vendor data exception !!");
        }
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    public int getCommandType() {
        return commandType;
    }
    public byte[] getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mMessage);
    }

}
