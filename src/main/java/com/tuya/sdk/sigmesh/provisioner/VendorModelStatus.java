/*
 * Decodes a vendor-model status message into a list of dp entries. The constructor caches the
 * message's opcode for getOpCode. parseStatusParameters then reads the command type and takes the
 * length-bounded data that follows. It walks that data one dp at a time, turning each value into a
 * Boolean, an Integer, a String or a hex string according to its type number.
 */
package com.tuya.sdk.sigmesh.provisioner;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.DpCommandBean;
import com.tuya.sdk.sigmesh.util.ByteHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class VendorModelStatus extends VendorModelMessageStatus implements Parcelable {
    public static final String TAG = "VendorModelStatus";

    public byte[] data;
    public int commandType;
    public int opCode;
    public ArrayList<DpCommandBean> dpList;

    public VendorModelStatus(@NonNull AccessMessage message, int status) {
        super(message, status);
        opCode = message.getOpCode();
    }

    @Override
    public int getOpCode() {
        return opCode;
    }

    /**
     * A node's dp report: its command type, the data's length, then the dps, each laid out as the
     * vendor set sends them (dp id, type, a length byte for string, bitmap and raw dps, the value).
     */
    @Override
    public void parseStatusParameters() {
        super.parseStatusParameters();
        commandType = mParameters[0] & 0xFF;
        // The length byte at index 1 bounds the data, clamped to the array's end. Five parameters
        // with a stated length of 10 copy only indices 2 to 4.
        data = Arrays.copyOfRange(mParameters, 2, Math.min(mParameters.length, 2 + (mParameters[1] & 0xFF)));
        dpList = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Each dp needs at least its id and type byte to start.
        while (buffer.remaining() >= 2) {
            DpCommandBean dp = new DpCommandBean();
            dp.setDpId(String.valueOf(buffer.get() & 0xFF));
            int type = buffer.get() & 0xFF;
            // Bool and enum take one byte and value takes four. Other types read a length byte,
            // which defaults to 0 if none remains.
            int length = type == 1 || type == 4 ? 1 : type == 2 ? 4 : buffer.hasRemaining() ? buffer.get() & 0xFF : 0;
            // A dp cut short stops the walk, and the dps already read are kept.
            if (length > buffer.remaining()) {
                break;
            }
            byte[] value = new byte[length];
            buffer.get(value);
            int number = 0;
            for (byte b : value) {
                // Builds a big-endian number: bytes 00 00 01 2C give 300.
                number = number << 8 | (b & 0xFF);
            }
            Object dpValue = number;
            if (type == 1) {
                dpValue = number != 0;
            } else if (type == 3) {
                dpValue = new String(value);
            } else if (type == 0 || type >= TYPES.length) {
                type = 0;
                dpValue = ByteHelper.bytesToHexString(value);
            }
            dp.setDpType(TYPES[type]);
            dp.setDpValue(dpValue);
            dpList.add(dp);
        }
    }

    /** The dp types by their number in a vendor message. */
    private static final String[] TYPES = {"raw", "bool", "value", "string", "enum", "bitmap"};

}
