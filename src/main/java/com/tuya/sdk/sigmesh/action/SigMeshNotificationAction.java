/*
 * Subscribes to BLE notifications from one device on the provisioning, proxy, fast-provisioning or
 * OTA characteristic, and hands the payloads to an INotificationAction listener. Each enable
 * method records its type in mNotifyType and then subscribes, so the shared response callback can
 * report which type succeeded. Proxy, provisioning and fast-provisioning notifications go through
 * onNotifyAction, which joins segmented PDUs using the top two bits of the first byte; OTA
 * notifications are forwarded as received. cancel unsubscribes and drops the listener, after which
 * no callback reaches it; updateNotification writes bytes to the manufacturer's notify
 * characteristic and reports the write result.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.crypto.Manufacture;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleUnnotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.util.UuidInfo;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.sdk.tuyamesh.utils.ArraysUtils;
import com.tuya.sdk.tuyamesh.utils.MeshLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class SigMeshNotificationAction extends BlueMeshAction {

    private static final String TAG = "NotificationAction";

    /**
     * Type tags passed back through enableNotificationSuccess, so a caller can tell which
     * subscription completed.
     */
    public static String NOTIGY_PROXY_TYPE = "proxy";
    public static String NOTIGY_PROVISION_TYPE = "provision";

    public static String NOTIGY_FAST_PROVISION_TYPE = "fast";

    public static String NOTIGY_OTA_TYPE = "ota";

    /**
     * Device address copied into every command this action builds.
     */
    private String mMac;
    /**
     * 通知监听回调
     */
    private INotificationAction mAction;

    /**
     * Set by each enable method before it subscribes and read later by the response callbacks and
     * by cancel, so the value reported is whatever type was set last when the response arrives.
     */
    private String mNotifyType;

    /**
     * Partial reassembly of a segmented PDU: it holds the first segment's header byte followed by
     * the joined payloads so far, and is null when no segmented message is in progress.
     */
    private byte[] mIncomingBuffer;
    private int mIncomingBufferOffset;
    public interface INotificationAction extends IAction {
        /**
         * 通知监听未经过解密的数据
         *
         * @param value
         */
        void onUnSecretNotify(byte[] value);

        /**
         * 开启通知监听成功
         *
         * @param notifyType {@link #NOTIGY_PROXY_TYPE}, {@link #NOTIGY_PROVISION_TYPE},
         *                   {@link #NOTIGY_FAST_PROVISION_TYPE} or {@link #NOTIGY_OTA_TYPE}
         */
        void enableNotificationSuccess(String notifyType);
    }

    /**
     * The listener may be null; every callback checks it before use.
     */
    public SigMeshNotificationAction(String mac, INotificationAction action) {
        this.mAction = action;
        this.mMac = mac;
    }

    /**
     * Uses otaNotifyResponse, so OTA data skips segment reassembly and reaches onUnSecretNotify
     * one notification at a time.
     */
    public void enableOtaNotification(){
        mNotifyType = NOTIGY_OTA_TYPE;
        UUID service = UuidInfo.TUYA_MESH_OTA_SERVICE;
        UUID character = UuidInfo.TUYA_MESH_OTA_CHARACTER_NOTIFY;

        CommandBean enableNotifyCmd = CommandBean.newInstance();
        enableNotifyCmd.serviceUUID = service;
        enableNotifyCmd.macAddress = mMac;
        enableNotifyCmd.characteristicUUID = character;

        notify(enableNotifyCmd, otaNotifyResponse);
    }

    /**
     * 开启Provision通知，用于监听接收对端的通知信息
     */
    public void enableProvisioningNotification() {
        MeshLog.d(TAG,"enableProvisioningNotification");
        // Set before notify so that bleNotifyResponse reports the provisioning type when the
        // subscription completes.
        mNotifyType = NOTIGY_PROVISION_TYPE;

        UUID service = UuidInfo.MESH_PROVISIONING_UUID;
        UUID character = UuidInfo.MESH_PROVISIONING_DATA_OUT;

        CommandBean enableNotifyCmd = CommandBean.newInstance();
        enableNotifyCmd.serviceUUID = service;
        enableNotifyCmd.macAddress = mMac;
        enableNotifyCmd.characteristicUUID = character;

        notify(enableNotifyCmd, bleNotifyResponse);
    }

    /**
     * 开启PROXY通知，用于监听接收对端的通知信息
     */
    public void enableProxyNotification() {
        MeshLog.d(TAG,"enableProxyNotification");
        mNotifyType = NOTIGY_PROXY_TYPE;

        UUID service = UuidInfo.MESH_PROXY_UUID;
        UUID character = UuidInfo.MESH_PROXY_DATA_OUT;

        CommandBean enableNotifyCmd = CommandBean.newInstance();
        enableNotifyCmd.serviceUUID = service;
        enableNotifyCmd.macAddress = mMac;
        enableNotifyCmd.characteristicUUID = character;

        notify(enableNotifyCmd, bleNotifyResponse);
    }



    /**
     * 开启快速配网通知，用于监听接收对端的通知信息
     */
    public void enableFastProvisionNotification() {
        // Unlike the proxy and provisioning variants this logs nothing, but it shares the same
        // response callback and reassembly path.
        mNotifyType = NOTIGY_FAST_PROVISION_TYPE;

        UUID service = UuidInfo.MESH_FAST_PROVISIONING_UUID;
        UUID character = UuidInfo.MESH_FAST_PROVISIONING_DATA_OUT;

        CommandBean enableNotifyCmd = CommandBean.newInstance();
        enableNotifyCmd.serviceUUID = service;
        enableNotifyCmd.macAddress = mMac;
        enableNotifyCmd.characteristicUUID = character;

        notify(enableNotifyCmd, bleNotifyResponse);
    }

    /**
     * 监听回调
     */
    private final BleNotifyResponse bleNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            MeshLog.d(TAG, "service: " + service.toString() + "character: " + character.toString());
            MeshLog.d(TAG, "origin:" + ArraysUtils.bytesToHexString(value, ":"));
            // Routes through reassembly, so the listener may get nothing for a notification that
            // is only part of a message.
            onNotifyAction(service, character, value);
        }

        @Override
        public void onResponse(int i) {
            MeshLog.d(TAG, "code: " + i);
            if (mAction != null) {
                // A code of 0 from the BLE layer is treated as success; any other code is reported
                // as error 210034.
                if (i == 0) {
                    mAction.enableNotificationSuccess(mNotifyType);
                } else {
                    mAction.onFailure("210034", "onNotify unEnable");
                }
            }
        }
    };

    private final BleNotifyResponse otaNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            MeshLog.d(TAG, "ota service: " + service.toString() + "character: " + character.toString());
            MeshLog.d(TAG, "ota origin:" + ArraysUtils.bytesToHexString(value, ":"));
            // No reassembly here: each OTA notification is passed on exactly as the device sent
            // it.
            if (mAction != null) {
                mAction.onUnSecretNotify(value);
            }
        }

        @Override
        public void onResponse(int i) {
            MeshLog.d(TAG, "code: " + i);
            if (mAction != null) {
                if (i == 0) {
                    mAction.enableNotificationSuccess(mNotifyType);
                } else {
                    mAction.onFailure("210034", "onNotify unEnable");
                }
            }
        }
    };


    /**
     * 合并分包，去除分片标志，并通知调用者
     *
     * @param service   服务UUID
     * @param character 特征UUID
     * @param data      收到的原始数据
     */
    private void onNotifyAction(UUID service, UUID character, byte[] data) {

        // Empty or missing notifications are dropped, which also keeps data[0] below from being
        // read on an empty array.
        if (data == null || data.length == 0) {
            return;
        }

        byte[] encryptedPdu = data;

        // An unsegmented PDU (top bits 00) skips this block and is forwarded unchanged, header
        // byte included.
        if (shouldWaitForMoreData(encryptedPdu)) {
            // Returns the joined PDU only when the last segment arrives; first and middle segments
            // return null and are held in mIncomingBuffer.
            encryptedPdu = appendPdu(SigMeshLocalManager.getInstance().getMtuSize(), encryptedPdu);
            if (encryptedPdu == null) {
                // not fully reassembled yet
                return;
            }
        }

        MeshLog.d(TAG, "Notify Data --> " + ArraysUtils.bytesToHexString(encryptedPdu, "-"));

        if (mAction != null) {
            mAction.onUnSecretNotify(encryptedPdu);
        }

    }


    /**
     * 分包判断，buffer缓存，收到最后一包时返回合并后的数据，否则返回null
     */
    private byte[] appendPdu(final int mtu, final byte[] pdu) {
        // The top two bits of the first byte give the segment kind. Example: 0x41 becomes 1
        // (first), 0x81 becomes 2 (middle), 0xC1 becomes 3 (last).
        final int result = (pdu[0] & 0xC0) >> 6;

        switch (result) {
            case 1: // First segment
                // A new first segment replaces any unfinished reassembly, so an earlier message
                // whose last segment never came is discarded.
                mIncomingBuffer = new byte[pdu.length];
                // Keeps the first segment's header byte with its segment bits cleared, so the
                // joined PDU looks like an unsegmented one; for example, 0x41 is stored as 0x01.
                mIncomingBuffer[0] = (byte) (pdu[0] & 0x3F & 0xFF);
                System.arraycopy(pdu, 1, mIncomingBuffer, 1, pdu.length - 1);
                break;
            case 3: //End packing
                // A last or middle segment with no first segment before it cannot be placed and is
                // ignored.
                if (mIncomingBuffer == null) {
                    return null;
                }
                // Later segments lose their header byte; only the payload is appended. Example:
                // first [0x41,A,B], middle [0x81,C], last [0xC1,D] give [0x01,A,B,C,D].
                byte[] segment = new byte[pdu.length - 1];
                System.arraycopy(pdu, 1, segment, 0, pdu.length - 1);
                final ByteBuffer buffer = ByteBuffer.allocate(segment.length + mIncomingBuffer.length).order(ByteOrder.BIG_ENDIAN);
                buffer.put(mIncomingBuffer);
                buffer.put(segment);
                final byte[] message = buffer.array();
                // Reset so the next segmented message starts clean and a stray last segment
                // returns null.
                mIncomingBuffer = null;
                return message;
            case 2: // Intermediate message
                if (mIncomingBuffer == null) {
                    return null;
                }
                segment = new byte[pdu.length - 1];
                System.arraycopy(pdu, 1, segment, 0, pdu.length - 1);
                final ByteBuffer b = ByteBuffer.allocate(segment.length + mIncomingBuffer.length).order(ByteOrder.BIG_ENDIAN);
                b.put(mIncomingBuffer);
                b.put(segment);
                // The buffer grows by copying on each middle segment; nothing is returned until
                // the last segment.
                mIncomingBuffer = b.array();
                break;
        }
        return null;
    }

    /**
     * 去除分片标志
     */
    private byte[] removeSegmentation(final int mtu, final byte[] encryptedPdu) {
        int offset = 0, destinationOffset = 0;
        final int count = (mtu - 1 + encryptedPdu.length) / mtu;
        if (count > 1) {
            byte[] destination = new byte[encryptedPdu.length - (count - 1)];
            for (int i = 0; i < count; ++i) {
                int retLength = 0;
                if (i == 0) {
                    retLength = Math.min(destination.length - destinationOffset, mtu);
                    System.arraycopy(encryptedPdu, offset, destination, destinationOffset, retLength);
                    destination[0] = (byte) (destination[0] & 0x3F);
                } else if (i == count - 1) {
                    retLength = Math.min(destination.length - destinationOffset, mtu);
                    System.arraycopy(encryptedPdu, offset + 1, destination, destinationOffset, retLength);
                } else {
                    retLength = Math.min(destination.length - destinationOffset, mtu) - 1;
                    System.arraycopy(encryptedPdu, offset + 1, destination, destinationOffset, retLength);
                }
                offset += mtu;
                destinationOffset += retLength;
            }
            return destination;
        }
        return encryptedPdu;
    }

    /**
     * 判断是否合包
     */
    private boolean shouldWaitForMoreData(byte[] data) {
        // The masked and shifted value can only be 0 to 3, so one of the four cases always
        // matches.
        final int result = (data[0] & 0xC0) >> 6;

        switch (result) {
            // Only 00 marks a complete message; every segmented kind, including the last segment,
            // is sent to appendPdu.
            case 0: // Complete message
                return false;
            case 1: // Start packing
                return true;
            case 2: // Intermediate message
                return true;
            case 3: // End packing
                return true;
        }
        return false;
    }

    /**
     * 激活通知
     */
    public void updateNotification(byte[] data) {
        // Uses the manufacturer's service and notify UUIDs rather than the mesh UUIDs used by the
        // enable methods.
        final Manufacture manufacture = Manufacture.getDefault();
        UUID service = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
        UUID character = manufacture.getUUID(Manufacture.UUIDType.NOTIFY);

        CommandBean updateNotifyCmd = CommandBean.newInstance();
        updateNotifyCmd.type = CommandBean.CommandType.WRITE;
        updateNotifyCmd.data = data;
        updateNotifyCmd.macAddress = mMac;
        updateNotifyCmd.serviceUUID = service;
        updateNotifyCmd.characteristicUUID = character;
        write(updateNotifyCmd, new BleWriteResponse() {
            @Override
            public void onResponse(int i) {
                if (mAction != null) {
                    // Reports through the generic onSuccess and onFailure, with the BLE status
                    // code as the failure code, rather than through enableNotificationSuccess.
                    if (i == 0) {
                        mAction.onSuccess();
                    } else {
                        mAction.onFailure(String.valueOf(i), "write failed");
                    }
                }
            }
        });
    }


    /**
     * 关闭通知监听
     */
    public void cancel() {
        UUID service;
        UUID character;
        // Only the provisioning type chooses the provisioning characteristic; any other value,
        // including fast, OTA or null before any enable call, unsubscribes from the proxy data-out
        // characteristic.
        if (mNotifyType == NOTIGY_PROVISION_TYPE) {
            service = UuidInfo.MESH_PROVISIONING_UUID;
            character = UuidInfo.MESH_PROVISIONING_DATA_OUT;
        } else {
            service = UuidInfo.MESH_PROXY_UUID;
            character = UuidInfo.MESH_PROXY_DATA_OUT;
        }

        CommandBean enableNotifyCmd = CommandBean.newInstance();
        enableNotifyCmd.serviceUUID = service;
        enableNotifyCmd.macAddress = mMac;
        enableNotifyCmd.characteristicUUID = character;
        // The unsubscribe result is only logged; success or failure is not passed to the listener.
        unNotify(enableNotifyCmd, new BleUnnotifyResponse() {
            @Override
            public void onResponse(int i) {
                MeshLog.d(TAG, "disable notify code:" + i);
            }
        });
        // Cleared straight after sending the request, so later notify or write callbacks find no
        // listener and do nothing.
        mAction = null;
    }

    /**
     * 写入单字节数据激活通知
     */
    public void updateNotification() {
        // Writes the single byte 0x01 through the data-taking overload, so the result arrives
        // through onSuccess or onFailure.
        byte[] data = new byte[]{0x01};
        updateNotification(data);
    }


}
