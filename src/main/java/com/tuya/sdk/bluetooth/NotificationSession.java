/*
 * Manages notifications on the NOTIFY characteristic of one device. enableNotify subscribes with
 * notifyResponse, which reports the subscribe status and passes each packet to handleNotifyData.
 * handleNotifyData builds a nonce from the MAC-derived prefix and the packet's first five bytes,
 * decrypts the packet with AES-CCM under key, and delivers the result to onData. writeData and
 * sendKeepAlive write to the same characteristic, and disableNotify unsubscribes from it.
 * clearCallback stops delivery without stopping decryption.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.crypto.Manufacture;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleUnnotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.util.UUID;

public class NotificationSession extends MeshCallbacks {

    public static final String TAG = "NotificationAction";

    /**
     * Copied from the caller's array in the constructor. It is used as the AES-CCM key for every
     * incoming packet.
     */
    public final byte[] key;
    public NotifyCallback callback;

    public String macAddress;


    public NotificationSession(String macAddress, byte[] key, NotifyCallback callback) {
        this.callback = callback;
        this.macAddress = macAddress;
        this.key = key.clone();
    }


    private void handleNotifyData(UUID service, UUID character, byte[] value) {

        // Packets shorter than five bytes are dropped silently, because their first five bytes are
        // copied into the nonce.
        if (value == null || value.length < 5) {
            return;
        }
        // The nonce starts from the MAC-derived prefix, and its bytes 3 to 7 are then overwritten
        // from the packet. The whole packet, including those five bytes, is passed to ccmDecrypt.
        byte[] sourceNonce = MeshUtils.prefixFromMac(macAddress);
        //把数据的前5个字节复制到nonce的第3位起
        System.arraycopy(value, 0, sourceNonce, 3, 5);
        //解密
        byte[] result = AesCipher.ccmDecrypt(key, sourceNonce, value);
        MeshLogger.logDebug(TAG, "Notify Data --> " + ByteUtils8.toHexString(result, ","));

        if (callback != null) {
            callback.onData(result);
        }
    }


    public void enableNotify() {
        Manufacture manufacture = Manufacture.getInstance();
        UUID service = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
        UUID notify = manufacture.getUUID(Manufacture.UUIDType.NOTIFY);
        CommandBean command = CommandBean.newInstance();
        command.serviceUUID = service;
        command.macAddress = macAddress;
        command.characteristicUUID = notify;

        notify(command, notifyResponse);
    }

    public void parseFrame(byte[] value) {
        // Frames shorter than 20 bytes are ignored, so the fixed offsets read below stay in range.
        if (value.length < 20)
            return;

        byte low = value[9];
        byte high = value[8];

        // Reads the vendor id big-endian from bytes 8 and 9. Example: 0x02 and 0xA1 give 0x02A1,
        // which is 673.
        if (((high << 8) + (low & 0xff)) != Manufacture.getInstance().getVendorId()) {
            return;
        }

        byte flag0 = value[3];
        byte flag1 = value[4];


        byte[] encryptData = new byte[10];
        // Copies bytes 10 to 19, which exist because of the 20-byte minimum checked above.
        System.arraycopy(value, 10, encryptData, 0, encryptData.length);



    }

    public final BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(String address, UUID service, UUID character, byte[] value) {
            // Null packets are dropped before logging and decryption.
            if (value == null) {
                return;
            }
            MeshLogger.logDebug(TAG, "service: " + service.toString() + "character: " + character.toString() + ByteUtils8.toHexString(value, ":"));
            handleNotifyData(service, character, value);
        }

        @Override
        public void onResponse(int code) {
            MeshLogger.logDebug(TAG, "code: " + code);
            // Reads the field once, so a clearCallback call between the null check and the call
            // cannot cause a NullPointerException.
            NotifyCallback cb = callback;
            if (cb == null) {
                return;
            }
            // Status 0 means the subscription is active. Any other status is reported as a
            // failure, with the code given as a string.
            if (code == 0) {
                cb.onEnabled();
            } else {
                cb.onFailure(String.valueOf(code), "onNotify unEnable");
            }
        }


    };


    public void disableNotify() {
        Manufacture manufacture = Manufacture.getInstance();
        UUID service = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
        UUID notify = manufacture.getUUID(Manufacture.UUIDType.NOTIFY);
        CommandBean command = CommandBean.newInstance();
        command.serviceUUID = service;
        command.macAddress = macAddress;
        command.characteristicUUID = notify;
        // The unsubscribe result is ignored, so disabling never reaches the callback.
        BleUnnotifyResponse response = new BleUnnotifyResponse() {
            @Override
            public void onResponse(int code) {

            }
        };
        unnotify(command, response);
    }


    public void writeData(byte[] data) {
        Manufacture manufacture = Manufacture.getInstance();
        UUID service = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
        UUID notify = manufacture.getUUID(Manufacture.UUIDType.NOTIFY);
        CommandBean command = CommandBean.newInstance();
        command.type = CommandBean.CommandType.WRITE;
        command.data = data;
        command.macAddress = macAddress;
        command.serviceUUID = service;
        command.characteristicUUID = notify;

        BleWriteResponse response = new BleWriteResponse() {

            @Override
            public void onResponse(int code) {
                // onSuccess fires on every write response, because the code is not inspected.
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        };
        write(command, response);
    }


    /**
     * Later packets are still decrypted and logged, but are no longer delivered.
     */
    public void clearCallback() {
        callback = null;
    }

    /**
     * A single 0x01 byte sent through writeData, so it also triggers onSuccess.
     */
    public void sendKeepAlive() {
        byte[] data = new byte[1];
        data[0] = 0x01;
        writeData(data);
    }

    /**
     * onSuccess and onFailure, used in this class, come from SendCallback.
     */
    public interface NotifyCallback extends SendCallback {
        void onEnabled();

        void onData(byte[] value);
    }
}
