/*
 * Builds BLE control frames through BleDataBuilder, with opcode BLE_GATT_OP_CTRL_D7 and values
 * copied from a MeshReplyBuilder. Every method creates a three-byte header: a type byte of 0x01
 * for the encrypted variants or 0x00 for the plain ones, followed by frameSeq low byte first. The
 * send methods also pass devId, payload, the secure flag and a SendCallback to the builder. The
 * build methods pass only the header, productType and command, and return the bytes from getIndex.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.crypto.Opcode;

public class ControlFrame extends MeshCallbacks {

    public final boolean secure;
    public int productType;
    public int command;
    public String devId;
    public byte[] payload;
    public int frameSeq;

    /**
     * Maps the builder getters as written: getStatus to productType, getRetryCount to command,
     * getLabel to devId, getData to payload, getTimeout to frameSeq, and isSuccess to secure.
     */
    public ControlFrame(MeshReplyBuilder builder) {
        this.productType = builder.getStatus();
        this.command = builder.getRetryCount();
        this.devId = builder.getLabel();
        this.payload = builder.getData();
        this.frameSeq = builder.getTimeout();
        this.secure = builder.isSuccess();
    }


    public void sendEncrypted(SendCallback callback) {
        BleDataBuilder builder = new BleDataBuilder();
        byte[] ivIndex = new byte[3];
        ivIndex[0] = 0x01;                     //帧类型标记
        // Only the low 16 bits of frameSeq survive. Example: 0x1234 gives {0x01, 0x34, 0x12}, and
        // 0x12345 gives {0x01, 0x45, 0x23}.
        ivIndex[1] = (byte) (frameSeq & 0x0ff); //序列号低字节
        ivIndex[2] = (byte) (frameSeq >> 8 & 0x0ff);   //序列号高字节
        OpCodeBleDataCallback dataCallback = builder.setKey(ivIndex)
                .setIndex(productType)
                .setCode(Opcode.BLE_GATT_OP_CTRL_D7.getValue())
                .setLabel(devId)
                .setPayload(payload)
                .setEnabled(secure)
                .setLength(command)
                .setTarget(callback)
                .build();
        dataCallback.getCode();

    }

    /**
     * Same as sendEncrypted except that the header type byte is 0x00.
     */
    public void sendPlain(SendCallback callback) {
        BleDataBuilder builder = new BleDataBuilder();
        byte[] ivIndex = new byte[3];
        ivIndex[0] = 0x00; //帧类型标记
        ivIndex[1] = (byte) (frameSeq & 0x0ff);  //序列号低字节
        ivIndex[2] = (byte) (frameSeq >> 8 & 0x0ff); //序列号高字节

        OpCodeBleDataCallback dataCallback = builder.setKey(ivIndex)
                .setIndex(productType)
                .setCode(Opcode.BLE_GATT_OP_CTRL_D7.getValue())
                .setLabel(devId)
                .setPayload(payload)
                .setEnabled(secure)
                .setLength(command)
                .setTarget(callback)
                .build();
        dataCallback.getCode();
    }

    /**
     * Leaves out devId, payload, the secure flag and the callback, so the returned bytes come only
     * from the header, productType, opcode and command.
     */
    public byte[] buildEncrypted() {
        BleDataBuilder builder = new BleDataBuilder();
        byte[] ivIndex = new byte[3];
        ivIndex[0] = 0x01;                     //帧类型标记
        ivIndex[1] = (byte) (frameSeq & 0x0ff); //序列号低字节
        ivIndex[2] = (byte) (frameSeq >> 8 & 0x0ff);   //序列号高字节

        OpCodeBleDataCallback dataCallback = builder.setKey(ivIndex)
                .setIndex(productType)
                .setCode(Opcode.BLE_GATT_OP_CTRL_D7.getValue())
                .setLength(command)
                .build();
        byte[] index = dataCallback.getIndex();
        return index;
    }

    /**
     * Plain counterpart of buildEncrypted: the same inputs, with header type byte 0x00.
     */
    public byte[] buildPlain() {
        BleDataBuilder builder = new BleDataBuilder();
        byte[] ivIndex = new byte[3];
        ivIndex[0] = 0x00; //帧类型标记
        ivIndex[1] = (byte) (frameSeq & 0x0ff);  //序列号低字节
        ivIndex[2] = (byte) (frameSeq >> 8 & 0x0ff); //序列号高字节

        OpCodeBleDataCallback dataCallback = builder.setKey(ivIndex)
                .setIndex(productType)
                .setCode(Opcode.BLE_GATT_OP_CTRL_D7.getValue())
                .setLength(command)
                .build();
        byte[] index = dataCallback.getIndex();
        return index;
    }
}
