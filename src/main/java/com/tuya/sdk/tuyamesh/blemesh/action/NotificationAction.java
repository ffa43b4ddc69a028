/*
 * Subscribes to, unsubscribes from and writes the vendor notify characteristic of one device, and
 * turns each incoming notification into plain bytes. enableNotification sends a notify command.
 * Its listener reports the enable result and feeds each value to onNotifyAction. That method
 * builds a nonce from the MAC prefix plus the value's first five bytes, then AES-CCM decrypts with
 * the session key copied at construction. Results go to the INotificationAction listener until
 * cancel clears it; after that, replies are dropped silently.
 */
package com.tuya.sdk.tuyamesh.blemesh.action;

import com.tuya.sdk.bluetooth.AesCipher;
import com.tuya.crypto.Manufacture;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleUnnotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.bluetooth.MeshUtils;
import com.tuya.sdk.tuyamesh.utils.ArraysUtils;
import com.tuya.sdk.tuyamesh.utils.MeshLog;

import java.util.UUID;

public class NotificationAction extends BlueMeshAction {

    private String mMac;
    /**
     * Cloned in the constructor, so later changes to the caller's array do not alter decryption; a
     * null sessionKey throws there.
     */
    private final byte[] mSessionKey;
    private final static String TAG = "NotificationAction";

    /**
     * Listener for decrypted notifications and for the enable result; onFailure and onSuccess,
     * used below, come from IAction.
     */
    public interface INotificationAction extends IAction {
        void onUnSecretNotify(final byte[] unSecretData);
        void enableNotificationSuccess();
    }

    private INotificationAction mAction;

    public NotificationAction(String macAddress, byte[] sessionKey, INotificationAction action) {
        this.mAction = action;
        this.mMac = macAddress;
        this.mSessionKey = sessionKey.clone();
    }


    /**
     * The service and notify UUIDs are read from the default Manufacture on each call. The outcome
     * arrives in bleNotifyResponse.onResponse, and later values in its onNotify.
     */
    public void enableNotification() {
        Manufacture manufacture = Manufacture.getDefault();
        final UUID serviceUUID = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
        final UUID characterUUID = manufacture.getUUID(Manufacture.UUIDType.NOTIFY);
        CommandBean command = CommandBean.newInstance();
        command.serviceUUID = serviceUUID;
        command.macAddress = mMac;
        command.characteristicUUID = characterUUID;
        notify(command, bleNotifyResponse);

    }

    private final BleNotifyResponse bleNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            MeshLog.d(TAG, "service: "+service.toString() + "character: "+character.toString()+ArraysUtils.bytesToHexString(value, ":"));
            onNotifyAction(service, character, value);
        }

        @Override
        public void onResponse(int code) {
            MeshLog.d(TAG, "code: "+code);
            if (mAction == null) {
                return;
            }
            // Code 0 means the subscription succeeded; any other code is passed to onFailure as
            // its decimal string, e.g. 3 becomes "3".
            if (code == 0) {
                mAction.enableNotificationSuccess();
            }else {
                mAction.onFailure(String.valueOf(code), "onNotify unEnable");
            }

        }
    };

    /**
     * Drops notifications shorter than 5 bytes, because the nonce needs those 5 bytes. The whole
     * value, including those bytes, is then passed to AesCipher.ccmDecrypt.
     */
    private void onNotifyAction(UUID service, UUID character, byte[] value) {
        if (value == null || value.length < 5) {
            return;
        }
        // prefixFromMac must return at least eight bytes, since five bytes are written starting at
        // index 3.
        byte[] secIVS = MeshUtils.prefixFromMac(mMac);
        // the first five bytes of the notification complete the nonce
        System.arraycopy(value, 0, secIVS, 3, 5);
        byte[] notifyData = AesCipher.ccmDecrypt(mSessionKey, secIVS, value);
        MeshLog.d(TAG, "Notify Data --> " + ArraysUtils.bytesToHexString(notifyData, ","));
        if(mAction != null) {
            mAction.onUnSecretNotify(notifyData);
        }
    }

    /**
     * Reads a frame of at least 20 bytes: an opcode at byte 7, and a vendor id built high byte
     * first from bytes 8 and 9 that must equal Manufacture's. It also reads a source built low
     * byte first from bytes 3 and 4, and ten parameter bytes from offset 10.
     */
    protected void onNotification(byte[] data) {
        if (data.length < 20) {
            return;
        }
        int index = 7;
        int opcode = data[index++] & 0xFF;
        int vendorId = ((data[index++] << 8) + (data[index] & 0xFF));
        if (vendorId != Manufacture.getDefault().getVendorId()) {
            return;
        }
        int src = ((data[3] & 0xFF) + (data[4] << 8));
        byte[] params = new byte[10];
        System.arraycopy(data, 10, params, 0, params.length);
    }

    /**
     * Builds the same command as enableNotification but sends it through unNotify; the result code
     * is ignored.
     */
    public void disableNotification() {
        Manufacture manufacture = Manufacture.getDefault();
        final UUID serviceUUID = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
        final UUID characterUUID = manufacture.getUUID(Manufacture.UUIDType.NOTIFY);
        CommandBean command = CommandBean.newInstance();
        command.serviceUUID = serviceUUID;
        command.macAddress = mMac;
        command.characteristicUUID = characterUUID;
        unNotify(command, new BleUnnotifyResponse() {
            @Override
            public void onResponse(int code) {

            }
        });
    }

    /**
     * Writes value to the notify characteristic. onSuccess fires for response code 0, onFailure for
     * any other, and only while mAction is set.
     */
    public void updateNotification(byte[] value) {
        Manufacture manufacture = Manufacture.getDefault();
        final UUID serviceUUID = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
        final UUID characterUUID = manufacture.getUUID(Manufacture.UUIDType.NOTIFY);
        CommandBean command = CommandBean.newInstance();
        command.type = CommandBean.CommandType.WRITE;
        command.data = value;
        command.macAddress = mMac;
        command.serviceUUID = serviceUUID;
        command.characteristicUUID = characterUUID;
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

    /**
     * Only drops the listener, so write results, the enable result and decrypted notifications
     * stop being reported; it does not unsubscribe.
     */
    public void cancel(){
        mAction = null;
    }

    /**
     * Writes the single byte 1 to the notify characteristic.
     */
    public void updateNotification() {
        byte[] value = new byte[]{1};
        updateNotification(value);
    }

}
