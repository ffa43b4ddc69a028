/*
 * Decodes a node's vendor status reply with opcode 0xc3 into mesh address, product identifier,
 * product key and version. The constructor parses at once, reading a 13-byte layout in order: two
 * address bytes, one identifier byte, eight key bytes and two version bytes. On a short payload
 * the buffer throws, the error is caught, and fields past the failure point keep their defaults.
 */
package com.tuya.sdk.sigmesh.provisioner.fast;

import androidx.annotation.NonNull;

import com.tuya.sdk.bluetooth.ByteUtils9;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.provisioner.VendorModelMessageStatus;

import java.nio.ByteBuffer;

/**
 * Status of a vendor model message sent by a node.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class FastSetAddressModelState extends VendorModelMessageStatus {


    public static final String TAG = FastSetAddressModelState.class.getSimpleName();


    public static final int OP_CODE = 0xc3;
    public String productKey="";
    public int productIdentifier;
    public int meshAddress;
    public int version;

    public FastSetAddressModelState(@NonNull final AccessMessage message, int parseResult) {
        super(message, parseResult);
        parseStatusParameters();
    }



    @Override
    public void parseStatusParameters() {
        try {
            byte[] data = getParameters();
            if (data != null) {
                final ByteBuffer deviceIdBuffer = ByteBuffer.wrap(data);
                byte[] value = new byte[2];
                deviceIdBuffer.get(value);
                // Masking with 0xFF keeps the identifier in the range 0 to 255, so a byte of 0xC8
                // gives 200 instead of -56.
                int nodeIdentifier = deviceIdBuffer.get() & 0xFF;
                productIdentifier = nodeIdentifier;
                meshAddress = ByteUtils9.bytesToShortLE(value);
                byte[] productName = new byte[8];
                deviceIdBuffer.get(productName);
                byte[] bytes = new byte[2];
                deviceIdBuffer.get(bytes);
                // The key is assigned only after the version bytes have been read, so a payload
                // under 13 bytes leaves it empty.
                productKey = ByteUtils9.bytesToUtf8String(productName);
                version = ByteUtils9.bytesToShortBE(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public byte[] getProductKey() {
        return ByteUtils9.stringToUtf8Bytes(productKey);
    }

    public int getProductIdentifier() {
        return productIdentifier;
    }

    public int getVersion() {
        return version;
    }


}
