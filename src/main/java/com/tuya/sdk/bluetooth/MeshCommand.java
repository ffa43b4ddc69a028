/*
 * Builds one 20-byte mesh command from the fields a BleDataBuilder supplies, encrypts it with
 * AES-CCM and writes it to the command characteristic, reporting the write result through a
 * SendCallback. The sequence number is drawn from CommandSeqCache once, in the constructor, and
 * feeds both the packet header and the nonce, so calling send twice on one instance reuses it.
 * Callers construct and then call send; clearCallback may be called at any time to drop later
 * results.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.crypto.Manufacture;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.tuyamesh.blemesh.action.CommandSeqCache;

import java.util.UUID;

public class MeshCommand extends MeshCallbacks {
    public static final String TAG = "CommandAction";
    public final byte opCode;
    public final byte[] payload;
    /**
     * AES key handed to ccmEncrypt for every packet this command sends.
     */
    public final byte[] sessionKey;
    public final int destination;
    public final String macAddress;
    public final boolean withResponse;
    public final int sequenceNumber;
    public MeshCallbacks.SendCallback callback;
    public final int subCommand;

    public MeshCommand(BleDataBuilder manager) {
        this.sequenceNumber = CommandSeqCache.getInstance().getSeq();
        this.macAddress = manager.getLabel();
        this.sessionKey = manager.getPayload();
        this.callback = manager.getTarget();
        this.withResponse = manager.isEnabled();
        this.destination = manager.getIndex();
        this.opCode = manager.getCode();
        this.payload = manager.getKey();
        this.subCommand = manager.getLength();
    }

    private void sendEncryptedCommand(byte[] command) {
        MeshLogger.logDebug(TAG, "sendCommand#NoEncrypt: " + ByteUtils8.toHexString(command, ":"));
        // The nonce is derived from the device MAC and this command's sequence number, the same
        // number written into the packet's first three bytes.
        byte[] nonce = MeshUtils.buildNonceFromMac(this.macAddress, this.sequenceNumber);
        byte[] encryptData = AesCipher.ccmEncrypt(this.sessionKey, nonce, command);
        // Service and characteristic UUIDs come from the Manufacture singleton, not from this
        // command's fields.
        Manufacture manufacture = Manufacture.getInstance();
        UUID serviceUuid = manufacture.getUuid(Manufacture.UUIDType.SERVICE);
        UUID characteristicUuid = manufacture.getUuid(Manufacture.UUIDType.COMMAND);

        CommandBean bean = CommandBean.newInstance();
        bean.data = encryptData;
        bean.serviceUUID = serviceUuid;
        bean.macAddress = this.macAddress;
        bean.characteristicUUID = characteristicUuid;
        if (withResponse) {
            // Code 0 gives onSuccess, any other code onFailure. The callback is read again on each
            // use, so clearCallback stops later notifications.
            write(bean, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    if (getCallback(MeshCommand.this) != null) {
                        if (code == 0) {
                            getCallback(MeshCommand.this).onSuccess();
                        } else {
                            getCallback(MeshCommand.this).onFailure(String.valueOf(code), "write failed");
                        }
                    }
                }
            });
        } else {
            // Without a requested response the packet goes out through writeNoRsp, and the result
            // code is mapped to the callback the same way.
            writeNoRsp(bean, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    if (getCallback(MeshCommand.this) != null) {
                        if (code == 0) {
                            getCallback(MeshCommand.this).onSuccess();
                        } else {
                            getCallback(MeshCommand.this).onFailure(String.valueOf(code), "write failed");
                        }
                    }
                }
            });
        }

    }

    public static SendCallback getCallback(MeshCommand cmd) {
        return cmd.callback;
    }

    public void send() {
        byte[] encodeCommand = buildPacket();
        sendEncryptedCommand(encodeCommand);
    }

    /**
     * 根据参数构建完整数据包
     *
     * @return 最终发送给蓝牙模块的数据包
     */
    public byte[] buildPacket() {
        byte[] bytes = new byte[20];
        // Bytes 0-2 hold the low 24 bits of the sequence number, least significant first: 0x012345
        // is written as 45 23 01, and bytes 3 and 4 stay zero.
        bytes[0] = (byte) (this.sequenceNumber & 255);
        bytes[1] = (byte) (this.sequenceNumber >> 8 & 255);
        bytes[2] = (byte) (this.sequenceNumber >> 16 & 255);
        bytes[3] = 0;
        bytes[4] = 0;
        // The destination goes little-endian into bytes 5-6, so address 0x0102 becomes 02 01.
        bytes[5] = (byte) (this.destination & 255);
        bytes[6] = (byte) (this.destination >> 8 & 255);
        // OR with 192 (0xC0) sets the top two bits, so opcode 0x10 is sent as 0xD0.
        bytes[7] = (byte) (this.opCode | 192);
        // Unlike the other fields, subCommand is big-endian: 0x0102 becomes 01 02 in bytes 8-9.
        bytes[8] = (byte) (this.subCommand >> 8 & 255);
        bytes[9] = (byte) (this.subCommand & 255);
        // The payload fills from byte 10; more than 10 bytes runs past the 20-byte array and
        // arraycopy throws, while a shorter payload leaves the tail zero.
        if (this.payload != null) {
            System.arraycopy(this.payload, 0, bytes, 10, this.payload.length);
        }

        MeshLogger.logDebug(TAG, ByteUtils8.toHexString(bytes, ":"));
        return bytes;
    }

    public byte[] buildTruncatedPacket() {
        // Keeps bytes 5-19 of the full packet, dropping the sequence number and the two zero bytes
        // so the result starts with the destination; the full packet is built and logged again on
        // each call.
        byte[] truncatedPacket = new byte[15];
        System.arraycopy(this.buildPacket(), 5, truncatedPacket, 0, 15);
        MeshLogger.logDebug(TAG, ByteUtils8.toHexString(truncatedPacket, ":"));
        return truncatedPacket;
    }

    public void clearCallback() {
        callback = null;
    }
}
