/*
 * Decodes a vendor-model status whose parameters hold a command type byte, a length byte and a
 * big-endian 16-bit group address, exposed as a hex string.
 */
package com.tuya.sdk.sigmesh.provisioner;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.tuya.sdk.bluetooth.MeshLogger;
import com.tuya.sdk.sigmesh.bean.AccessMessage;

public class GroupDeviceGetStatus extends VendorModelMessageStatus implements Parcelable {

    public static final String TAG = "TuyaVendorModelStatus";
    public static final int OP_CODE = 0xCD;
    public String groupAddress;
    public int commandType;
    public int length;

    public GroupDeviceGetStatus(@NonNull final AccessMessage message, int status) {
        super(message, status);
    }

    @Override
    public void parseStatusParameters() {

        // Any exception, such as indexing past a parameter array shorter than four bytes, is
        // logged and swallowed, so the fields keep their earlier values.
        try {
            super.parseStatusParameters();
            commandType = mParameters[0] & 0xFF;
            length = mParameters[1];
            // Byte 2 is the unmasked high byte and sign-extends; the 0xFFFF mask clears that, e.g.
            // C0 01 gives -16384 + 1, masked to 0xC001.
            int addr = mParameters[2] << 8;
            addr += (mParameters[3] & 0xFF);
            addr = addr & 0xFFFF;  // short
            // Pads only to two lowercase digits, so 0xC001 becomes "c001" but 0x0001 becomes "01".
            groupAddress = String.format("%02x", addr);
        } catch (Exception e) {
            e.printStackTrace();
            MeshLogger.logError(TAG, "parse group vendor data exception !!");
        }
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
        dest.writeValue(mMessage);
    }

    public String getGroupAddress(){
        return groupAddress;
    }
}
