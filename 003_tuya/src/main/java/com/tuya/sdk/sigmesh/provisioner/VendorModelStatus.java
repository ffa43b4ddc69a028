package com.tuya.sdk.sigmesh.provisioner;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.DpCommandBean;

import java.util.ArrayList;

public class VendorModelStatus extends VendorModelMessageStatus implements Parcelable {
    public static final String TAG = "VendorModelStatus";

    public byte[] data;
    public int commandType;
    public int opCode;
    public ArrayList<DpCommandBean> dpList;

    /**
     * The opcode is copied from the message once, at construction, and getOpCode returns that
     * copy.
     */
    public VendorModelStatus(@NonNull AccessMessage message, int status) {
        super(message, status);
        opCode = message.getOpCode();
    }

    @Override
    public int getOpCode() {
        return opCode;
    }

}
