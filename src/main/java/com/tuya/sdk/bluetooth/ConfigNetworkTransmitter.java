/*
 * Configures network transmission on one provisioned mesh node and reports the outcome to a
 * NetworkTransmitListener. sendNetworkTransmit records the device and sends the setting through
 * NetworkTransmitSender, but that path reports only send failures. Success arrives later, through
 * the message listener handed out by getMessageListener, when a matching access message comes
 * back. Both paths share the device field, so sendNetworkTransmit must run before any reply is
 * delivered, or success is reported with a null device.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.provisioner.ConfigNetworkTransmitStatus;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

public class ConfigNetworkTransmitter {
    public static final String TAG = "ConfigNetworkTransmitState";
    public SigMeshSearchDeviceBean device;
    public NetworkTransmitListener callback;
    public MeshMessageContext meshNetwork;
    
    public ConfigNetworkTransmitter(NetworkTransmitListener callback, MeshMessageContext meshNetwork) {
        this.callback = callback;
        this.meshNetwork = meshNetwork;
    }

    public void sendNetworkTransmit(SigMeshSearchDeviceBean bean) {
        this.device = bean;

        ProvisionedMeshNode node = bean.getProvisionedMeshNode();
        NetworkTransmitSender sender = new NetworkTransmitSender(5, 2);
        // The target is the node's unicast address and device key, so the provisioned node must
        // already be set on the bean. A successful send reports nothing here.
        sender.buildFrom(device.getMacAdress(), meshNetwork, SigMeshLocalManager.getInstance().getDefaultPayload(), node.getUnicastAddress(), node.getDeviceKey(), new MeshCallbacks.SendCallback() {
            @Override
            public void onSuccess() {
            }
            
            @Override
            public void onFailure(String code, String message) {
                MeshLogger.logDebug(TAG, "sendNetworkTransmit fail ");
                if (callback != null) {
                    callback.onFailure(device, "210024", "sendModelPublication fail " + message);
                }
            }
        });
    }

    public MessageCallback messageListener = new MessageCallback() {
        @Override
        public void onMessage(Message message) {
            if (message instanceof AccessMessage) {
                AccessMessage accessMessage = (AccessMessage) message;
                byte[] accessPdu = accessMessage.getAccessPdu();
                // Null or empty PDUs are dropped before byte 0 is read.
                if (accessPdu == null || accessPdu.length == 0) {
                    return;
                }
                byte octet0 = accessPdu[0];
                // Keeps the top two bits of the first byte. For example, 0x80 gives (0x80 & 0xC0)
                // >> 6 = 2, and 0x40 gives 1.
                int akf = (octet0 & 0xC0) >> 6;
                // Only a PDU with this bit value and opcode is treated as the reply. Any other
                // message is ignored, and no failure is raised for it.
                if (akf == 2 && message.getOpCode() == 32805) {
                    new ConfigNetworkTransmitStatus(accessMessage);
                    if (callback != null) {
                        callback.onSuccess(device);
                    }
                }
            }
        }
    };

    public MessageCallback getMessageListener() {
        return messageListener;
    }
}
