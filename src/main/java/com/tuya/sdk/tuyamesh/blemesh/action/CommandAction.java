/*
 * Builds, encrypts and sends one mesh command. The constructor copies the builder's settings, and
 * a sequence number is taken from CommandSeqCache when the object is created, so one instance
 * always uses the same number. getCommandData lays out a 20-byte frame; sendCommand encrypts it
 * with AES-CCM under the session key and a nonce made from the MAC and that sequence, then writes
 * it to the manufacturer's command characteristic. getRawCommand returns the unencrypted part
 * without the sequence, and cancel drops the caller's callback.
 */
package com.tuya.sdk.tuyamesh.blemesh.action;

import com.tuya.sdk.bluetooth.AesCipher;
import com.tuya.crypto.Manufacture;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.tuyamesh.blemesh.builder.CommandBuilder;
import com.tuya.sdk.bluetooth.MeshUtils;
import com.tuya.sdk.tuyamesh.utils.ArraysUtils;
import com.tuya.sdk.tuyamesh.utils.MeshLog;

import java.util.UUID;

/**
 * 指令发送Action
 */
public class CommandAction extends BlueMeshAction {
    private static final String TAG = "CommandAction";

    private final String mMac;

    private IAction mAction;

    private final byte[] mSessionKey;

    /**
     * Field initializer, so every CommandAction advances the shared counter, even one built only
     * for getRawCommand.
     */
    private final int mSequenceNumber = CommandSeqCache.getInstance().getSeq();

    private final boolean mNoRespone;

    private final int mMeshAddress;

    private final byte mOpcode;

    private final byte[] mParams;

    private final int mVendorId;

    public CommandAction(CommandBuilder commandBuilder) {
        this.mMac = commandBuilder.getMacAddress();
        this.mSessionKey = commandBuilder.getSessionKey();
        this.mAction = commandBuilder.getCommandAction();
        this.mNoRespone = commandBuilder.isNoResponse();
        this.mMeshAddress = commandBuilder.getMeshAddress();
        this.mOpcode = commandBuilder.getOpcode();
        this.mParams = commandBuilder.getParams();
        this.mVendorId = commandBuilder.getVendorId();
    }

    /**
     * 发送指令
     */
    public void sendCommand() {
        byte[] commandData = getCommandData();
        sendCommand(commandData);
    }

    /**
     * 生成要发送的指令的字节数组
     *
     * @return 发送指令字节数组 byte[]
     */
    public byte[] getCommandData() {
        byte[] command = new byte[20];
        int ctlByte = 0;
        // Bytes 0-2 hold the low 24 bits of the sequence, lowest byte first: sequence 0x123456
        // gives 56 34 12.
        command[ctlByte++] = (byte) (mSequenceNumber & 0xFF);
        command[ctlByte++] = (byte) (mSequenceNumber >> 8 & 0xFF);
        command[ctlByte++] = (byte) (mSequenceNumber >> 16 & 0xFF);
        command[ctlByte++] = (byte) 0x00;
        command[ctlByte++] = (byte) 0x00;
        // Mesh address is little-endian in bytes 5-6: 0x0102 gives 02 01.
        command[ctlByte++] = (byte) (mMeshAddress & 0xFF);
        command[ctlByte++] = (byte) (mMeshAddress >> 8 & 0xFF);
        // The top two bits of the opcode byte are forced on: opcode 0x05 becomes 0xC5.
        command[ctlByte++] = (byte) (mOpcode | 0xC0);
        // Vendor id goes high byte first in bytes 8-9, the reverse of the fields above: 0x1102
        // gives 11 02.
        command[ctlByte++] = (byte) (mVendorId >> 8 & 0xFF);
        command[ctlByte++] = (byte) (mVendorId & 0xFF);
        if (mParams != null) {
            // Params fill from byte 10, leaving room for 10 bytes; a longer array makes arraycopy
            // throw IndexOutOfBoundsException, and unused bytes stay zero.
            System.arraycopy(mParams, 0, command, ctlByte, mParams.length);
        }

        MeshLog.d(TAG, ArraysUtils.bytesToHexString(command, ":"));
        return command;
    }

    /**
     * 获取加密之前的数据
     *
     * @return 加密之前的数据
     */
    public byte[] getRawCommand() {
        byte[] data = new byte[15];
        byte[] commandData = getCommandData();
        // Copies bytes 5 to 19, dropping the sequence and the two zero bytes, so the result starts
        // at the mesh address.
        System.arraycopy(commandData, 5, data, 0, data.length);
        MeshLog.d(TAG, ArraysUtils.bytesToHexString(data, ":"));
        return data;
    }

    private void sendCommand(byte[] commandData) {
        MeshLog.d(TAG, "" + ArraysUtils.bytesToHexString(commandData, ":"));
        byte[] nonce = MeshUtils.buildNonceFromMac(mMac, mSequenceNumber);
        byte[] data = AesCipher.ccmEncrypt(mSessionKey, nonce, commandData);

        Manufacture manufacture = Manufacture.getDefault();
        UUID serviceUUID = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
        UUID characteristicUUID = manufacture.getUUID(Manufacture.UUIDType.COMMAND);
        CommandBean command = CommandBean.newInstance();
        command.data = data;
        command.serviceUUID = serviceUUID;
        command.macAddress = mMac;
        command.characteristicUUID = characteristicUUID;

        // Both branches map code 0 to onSuccess and any other code to onFailure; they differ only
        // in write versus write without response.
        if (mNoRespone) {
            writeNoResponse(command, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    // Checked at callback time, so a cancel() before the write completes silences
                    // the result.
                    if (mAction != null) {
                        if (code == 0) {
                            mAction.onSuccess();
                        } else {
                            mAction.onFailure(String.valueOf(code), "write failed");
                        }
                    }
                }
            });
        } else {
            write(command, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    if (mAction != null) {
                        if (code == 0) {
                            mAction.onSuccess();
                        } else {
                            mAction.onFailure(String.valueOf(code), "write failed");
                        }
                    }
                }
            });
        }
    }

    public void cancel() {
        mAction = null;
    }
}
