/*
 * Reads a node's vendor status reply with opcode 0xc1 and turns the first six parameter bytes into
 * a hex string kept in mac. Parsing runs in the constructor, so getMac is ready right after
 * construction.
 */
package com.tuya.sdk.sigmesh.provisioner.fast;

import androidx.annotation.NonNull;

import com.tuya.sdk.bluetooth.ByteUtils9;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.provisioner.VendorModelMessageStatus;

import java.nio.ByteBuffer;

public class FastDefaultNodeIdModelState extends VendorModelMessageStatus {


    public static final String TAG = FastDefaultNodeIdModelState.class.getSimpleName();


    public static final int OP_CODE = 0xc1;

    public String mac="";

    public FastDefaultNodeIdModelState(@NonNull final AccessMessage message, int parseResult) {
        super(message, parseResult);
        parseStatusParameters();
    }

    @Override
    public void parseStatusParameters() {
        try {
            byte[] data = getParameters();
            if (data != null) {
                final ByteBuffer deviceIdBuffer = ByteBuffer.wrap(data);
                byte[] value = new byte[6];
                deviceIdBuffer.get(value);
                // These two bytes are read before mac is assigned, so a payload shorter than eight
                // bytes throws, is caught below and leaves mac as the empty string.
                byte[] inco = new byte[2];
                deviceIdBuffer.get(inco);
                mac = ByteUtils9.bytesToHex(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    public String getMac() {
        return mac;
    }

}
