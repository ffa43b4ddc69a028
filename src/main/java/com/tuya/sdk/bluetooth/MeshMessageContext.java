package com.tuya.sdk.bluetooth;

import android.content.Context;

import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.transport.TransportLayerCallback;
import com.tuya.sdk.sigmesh.util.ExtendedInvalidCipherTextException;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.tuyamesh.utils.MeshUtil;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;

/**
 * The mesh network of this package's commands: it builds the network PDUs of access, config and
 * proxy configuration messages and reads the PDUs that the proxy node notifies. The mesh layers
 * themselves are the built MeshTransport's; this class holds one for the mesh that it is set up
 * for and hands each call on to it.
 */
public class MeshMessageContext implements TransportLayerCallback {

    private final MeshTransport transport = new MeshTransport();
    private ProvisionedMeshNode node;
    private ControlMessageListener callback;

    /** The application (SigMeshLocalManager hands it in); the layers need none of it. */
    public MeshMessageContext(Context context) {
    }

    /** The network key, the node that messages go through, the IV index and the application key. */
    public void init(NetworkKey networkKey, ProvisionedMeshNode node, byte[] ivIndex, byte[] appKey) {
        this.node = node;
        if (appKey != null) {
            node.setAppKey(appKey);
        }
        transport.setData(networkKey, node, ivIndex, this);
    }

    public void setCallback(ControlMessageListener callback) {
        this.callback = callback;
    }

    /** An access message (akf 1: key is an application key, else a device key). */
    public Message createMessage(byte[] src, byte[] dst, byte[] key, int akf, int aid, int aszmic, int opCode, byte[] params) {
        return transport.createMeshMessage(src, dst, key, akf, aid, aszmic, opCode, params);
    }

    /** The message of a vendor model: the opcode goes with the company id, the upper half of the model id. */
    public Message createMessage(int vendorModelId, byte[] src, byte[] dst, byte[] key, int akf, int aid, int aszmic, int opCode, byte[] params) {
        int company = vendorModelId >>> 16;
        int vendorOpCode = ((opCode & 0xFF) << 16) | ((company & 0xFF) << 8) | ((company >> 8) & 0xFF);
        return createMessage(src, dst, key, akf, aid, aszmic, vendorOpCode, params);
    }

    public Message build(byte[] src, byte[] dst, byte[] key, int akf, int aid, int aszmic, int opCode, byte[] params) {
        return createMessage(src, dst, key, akf, aid, aszmic, opCode, params);
    }

    /** A proxy configuration message to the connected proxy node. */
    public Message buildMessage(byte[] src, byte[] dst, int opCode, byte[] params) {
        return transport.createProxyConfigurationMessage(src, dst, opCode, params);
    }

    /** The transport keeps the network PDUs of each segment; a resent segment is the one kept. */
    public Message rebuildSegment(Message message, int segmentIndex) {
        return message;
    }

    /** A PDU notified by the proxy node; null while a segmented message is incomplete. */
    public Message parseMessage(byte[] pdu) throws ExtendedInvalidCipherTextException {
        return transport.parsePdu(pdu);
    }

    /** The acknowledgement that the transport made is sent as it is. */
    public ControlMessage processMessage(ControlMessage controlMessage) {
        return controlMessage;
    }

    @Override
    public void sendSegmentAcknowledgementMessage(ControlMessage controlMessage) {
        if (callback != null) {
            callback.onMessage(controlMessage);
        }
    }

    /**
     * The device key of the message's sender: the device at that address (node id) in the mesh of
     * the proxy node (found by its MAC); the proxy node's own key when the home has no such device.
     */
    @Override
    public byte[] getDeviceKeyByNodeId(byte[] src) {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (node != null && plugin != null) {
            for (DeviceRespBean proxy : plugin.getDataInstance().getDevRespBeanList()) {
                if (MeshUtil.initMac(proxy.getMac()).equalsIgnoreCase(node.getNodeMac())) {
                    DeviceRespBean sender = plugin.getDataInstance().getSubDevRespBean(proxy.getMeshId(), String.format("%04x", SigMeshUtil.byte2ToInt(src)));
                    return sender == null ? node.getDeviceKey() : SigMeshUtil.toByteArray(sender.getDevKey());
                }
            }
        }
        return node == null ? null : node.getDeviceKey();
    }
}
