/*
 * Subscribes to notifications on one mesh device's GATT characteristics and passes what arrives to
 * a MeshDataCallback. Each enable method stores its type in notifyType, builds a CommandBean for
 * the device's MAC with the matching service and characteristic, and hands it to the inherited
 * notify together with one of two response listeners. Values from the shared listener go through
 * handleNotify, which uses pendingData to join segments marked by the top two header bits before
 * delivering them; the OTA listener delivers raw values. sendData writes through the same
 * callback, and disableNotify unsubscribes and then clears the callback so later events are
 * dropped.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.crypto.Manufacture;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleUnnotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.util.UuidInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class SigMeshNotificationHandler extends MeshCallbacks {

    public static final String TAG = "SigMeshNotificationAction";
    public static String PROXY_TYPE = "proxy";
    public static String PROVISION_TYPE = "provision";
    public static String FAST_TYPE = "fast";
    public static String OTA_TYPE = "ota";

    /**
     * Holds the segments joined so far: byte 0 is the first segment's header with its SAR bits
     * cleared, followed by each segment's payload without its header byte; null until a first
     * segment arrives.
     */
    public byte[] pendingData;
    public int mtu;
    public MeshDataCallback callback;
    public String notifyType;
    public String macAddress;

    public SigMeshNotificationHandler(String macAddress, MeshDataCallback callback) {
        this.callback = callback;
        this.macAddress = macAddress;
    }

    /**
     * Listener for provisioning, proxy and fast subscriptions. onResponse reads notifyType when
     * the result arrives, so it reports whichever type the latest enable call set; a nonzero code
     * becomes onFailure with code 210034.
     */
    public final BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(String mac, UUID service, UUID character, byte[] value) {
            MeshLogger.logDebug(TAG, "service: " + service.toString() + "character: " + character.toString());
            MeshLogger.logDebug(TAG, "origin:" + ByteUtils8.toHexString(value, ":"));
            handleNotify(service, character, value);
        }

        @Override
        public void onResponse(int code) {
            MeshLogger.logDebug(TAG, "code: " + code);
            if (callback != null) {
                if (code == 0) {
                    callback.onNotifyEnabled(notifyType);
                } else {
                    callback.onFailure("210034","onNotify unEnable");
                }
            }
        }
    };

    /**
     * Values on the OTA subscription go straight to onDataReceived, without the segment check that
     * handleNotify applies.
     */
    public final BleNotifyResponse otaNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(String mac, UUID service, UUID character, byte[] value) {
            MeshLogger.logDebug(TAG, "ota service: " + service.toString() + "character: " + character.toString());
            MeshLogger.logDebug(TAG, "ota origin:" + ByteUtils8.toHexString(value, ":"));
            if (callback != null) {
                callback.onDataReceived(value);
            }
        }

        @Override
        public void onResponse(int code) {
            MeshLogger.logDebug(TAG, "code: " + code);
            MeshDataCallback cb = callback;
            if (cb != null) {
                if (code == 0) {
                    cb.onNotifyEnabled(notifyType);
                } else {
                    cb.onFailure("210034","onNotify unEnable");
                }
            }
        }
    };

    private void handleNotify(UUID service, UUID character, byte[] value) {
        if (isSegmentedPacket(value)) {
            value = reassemble(SigMeshLocalManager.getInstance().getMtuSize(), value);
            // First and middle segments make reassemble return null, so nothing is delivered until
            // a last segment completes the PDU.
            if (value == null) {
                return;
            }
        }
        MeshLogger.logDebug(TAG, "Notify Data --> " + ByteUtils8.toHexString(value, "-"));
        if (callback != null) {
            callback.onDataReceived(value);
        }
    }

    // SAR bits in the top two bits of the header: 1 starts, 2 continues, 3 ends a segmented PDU
    private byte[] reassemble(int size, byte[] result) {
        // Example: header 0x41 gives 0x41 & 0xC0 = 0x40, which shifts down to 1, a first segment.
        int sar = result[0] & 0xC0;
        sar >>= 6;

        // A middle or last segment with nothing pending has no start to attach to, so it is
        // dropped.
        if (sar != 1 && pendingData == null) {
            return null;
        }

        if (sar == 1) {
            pendingData = new byte[result.length];
            // Keeps the low six bits of the header and clears the SAR bits, so the joined PDU
            // begins with an unsegmented header.
            pendingData[0] = (byte) (result[0] & 0x3F & 0xFF);
            System.arraycopy(result, 1, pendingData, 1, result.length - 1);
            return null;
        } else if (sar == 3) {
            byte[] buffer = new byte[result.length - 1];
            System.arraycopy(result, 1, buffer, 0, result.length - 1);
            ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length + pendingData.length).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put(pendingData);
            byteBuffer.put(buffer);
            // The returned array also stays in pendingData until the next first segment replaces
            // it.
            pendingData = byteBuffer.array();
            return pendingData;
        } else if (sar == 2) {
            byte[] buffer = new byte[result.length - 1];
            System.arraycopy(result, 1, buffer, 0, result.length - 1);
            ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length + pendingData.length).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put(pendingData);
            byteBuffer.put(buffer);
            pendingData = byteBuffer.array();
            return null;
        }
        return null;
    }

    private byte[] segment(int mtu, byte[] pdu) {

        byte[] segmentedProxyPdu;

        int packets = (pdu.length + (mtu - 1)) / mtu;
        if (packets > 1) {
            segmentedProxyPdu = new byte[pdu.length - (packets - 1)];

            int offset = 0;
            int position = 0;

            for (int i = 0; i < packets; i++) {
                int length;
                if (i == 0) {
                    length = Math.min(segmentedProxyPdu.length - position, mtu);
                    System.arraycopy(pdu, offset, segmentedProxyPdu, position, length);
                    segmentedProxyPdu[0] &= 0x3F;
                } else if (i == packets - 1) {
                    length = Math.min((segmentedProxyPdu.length - position), mtu);
                    System.arraycopy(pdu, offset + 1, segmentedProxyPdu, position, length);
                } else {
                    length = Math.min((segmentedProxyPdu.length - position), mtu) - 1;
                    System.arraycopy(pdu, offset + 1, segmentedProxyPdu, position, length);
                }
                offset += mtu;
                position += length;
            }
        } else {
            return pdu;
        }
        return segmentedProxyPdu;
    }

    /**
     * An SAR value of 0 in the top two bits marks a complete PDU. For example, header 0x01 gives 0
     * and returns false, and a null or empty value is also treated as unsegmented.
     */
    private boolean isSegmentedPacket(byte[] proxyPdu) {
        if (proxyPdu == null || proxyPdu.length == 0) {
            return false;
        }
        int sar = proxyPdu[0] & 0xC0;
        sar >>= 6;
        if (sar != 1 && sar != 2 && sar != 3) {
            return false;
        }
        return true;
    }

    /**
     * notifyType is set before notify so that the OTA listener reports ota when the subscription
     * result arrives.
     */
    public void enableOta() {
        notifyType = OTA_TYPE;
        UUID service = UuidInfo.TUYA_MESH_OTA_SERVICE;
        UUID character = UuidInfo.TUYA_MESH_OTA_CHARACTER_NOTIFY;
        CommandBean command = CommandBean.newInstance();
        command.serviceUUID = service;
        command.macAddress = this.macAddress;
        command.characteristicUUID = character;
        notify(command, otaNotifyResponse);
    }

    /**
     * Provisioning data arrives through notifyResponse and so passes through handleNotify and
     * reassembly.
     */
    public void enableProvisioning() {
        MeshLogger.logDebug(TAG, "enableProvisioningNotification");
        notifyType = PROVISION_TYPE;
        UUID service = UuidInfo.MESH_PROVISIONING_UUID;
        UUID character = UuidInfo.MESH_PROVISIONING_DATA_OUT;
        CommandBean command = CommandBean.newInstance();
        command.serviceUUID = service;
        command.macAddress = this.macAddress;
        command.characteristicUUID = character;
        notify(command, notifyResponse);
    }

    public void enableProxy() {
        MeshLogger.logDebug(TAG, "enableProxyNotification");
        notifyType = PROXY_TYPE;
        UUID service = UuidInfo.MESH_PROXY_UUID;
        UUID character = UuidInfo.MESH_PROXY_DATA_OUT;
        CommandBean command = CommandBean.newInstance();
        command.serviceUUID = service;
        command.macAddress = this.macAddress;
        command.characteristicUUID = character;
        notify(command, notifyResponse);
    }

    /**
     * Follows the same steps as enableProxy with the fast-provisioning service and data-out
     * characteristic.
     */
    public void enableFast() {
        notifyType = FAST_TYPE;
        UUID service = UuidInfo.MESH_FAST_PROVISIONING_UUID;
        UUID character = UuidInfo.MESH_FAST_PROVISIONING_DATA_OUT;
        CommandBean command = CommandBean.newInstance();
        command.serviceUUID = service;
        command.macAddress = this.macAddress;

        command.characteristicUUID = character;
        notify(command, notifyResponse);
    }

    /**
     * Writes to the service and characteristic that Manufacture returns for SERVICE and NOTIFY,
     * not to the mesh UUIDs used for subscriptions. A zero code calls onSuccess, and any other
     * code is passed on as the failure code string.
     */
    public void sendData(byte[] data) {
        Manufacture manufacture = Manufacture.getInstance();
        UUID service = manufacture.getUuid(Manufacture.UUIDType.SERVICE);
        UUID characteristic = manufacture.getUuid(Manufacture.UUIDType.NOTIFY);
        CommandBean command = CommandBean.newInstance();
        command.type = CommandBean.CommandType.WRITE;
        command.data = data;
        command.macAddress = this.macAddress;
        command.serviceUUID = service;
        command.characteristicUUID = characteristic;
        write(command, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (callback != null) {
                    if (code == 0) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(String.valueOf(code), "write failed");
                    }
                }
            }
        });
    }

    public void disableNotify() {
        UUID service;
        UUID character;
        // notifyType is compared by reference with the shared constant; this matches because
        // enableProvisioning assigns that same constant.
        if (notifyType == PROVISION_TYPE) {
            service = UuidInfo.MESH_PROVISIONING_UUID;
            character = UuidInfo.MESH_PROVISIONING_DATA_OUT;
        } else {
            service = UuidInfo.MESH_PROXY_UUID;
            character = UuidInfo.MESH_PROXY_DATA_OUT;
        }
        CommandBean command = CommandBean.newInstance();
        command.serviceUUID = service;
        command.macAddress = this.macAddress;
        command.characteristicUUID = character;
        // The unsubscribe result is only logged and never reaches the callback.
        unnotify(command, new BleUnnotifyResponse() {
            @Override
            public void onResponse(int code) {
                MeshLogger.logDebug(TAG, "disable notify code:"+code);
            }
        });
        // Cleared as soon as the request is issued, not when it completes, so from here on every
        // callback null check above drops later notifications and results.
        callback = null;
    }

    public void sendFastProvisionStart() {
        // One-byte write whose outcome comes back through onSuccess or onFailure, as with any
        // sendData call.
        byte[] data = {0x01};
        sendData(data);
    }

    /**
     * Adds notification events to the send callbacks; onNotifyEnabled receives one of the four
     * *_TYPE strings.
     */
    public interface MeshDataCallback extends MeshCallbacks.SendCallback {
        void onNotifyEnabled(String type);
        void onDataReceived(byte[] data);
    }
}
