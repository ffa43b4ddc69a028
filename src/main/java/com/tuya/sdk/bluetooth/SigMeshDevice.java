package com.tuya.sdk.bluetooth;

import com.tuya.sdk.bluemesh.interior.TuyaCloudBlueMeshDevice;
import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshCache;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.action.ConfigMessageAction;
import com.tuya.sdk.sigmesh.action.GenericMessageAction;
import com.tuya.sdk.sigmesh.action.ProxyCommandAction;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.sigmesh.cache.TuyaSigMeshCacheManager;
import com.tuya.sdk.sigmesh.parse.SigMeshDpParserFactory;
import com.tuya.sdk.sigmesh.util.AddressUtils;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;
import java.util.Map;

/**
 * The devices of one SIG mesh, controlled locally: dps become Generic OnOff and vendor messages,
 * sent through the mesh's connected proxy node to a node or to a group (local id) address.
 */
public class SigMeshDevice extends TuyaCloudBlueMeshDevice implements ITuyaBlueMeshDevice {

    public SigMeshDevice(String meshId) {
        super(meshId);
    }

    /** Sends dps to one node (its node id in hex) of the mesh. */
    public void publishDps(String nodeId, String pcc, String dps, IResultCallback callback) {
        // An unknown node id gives a null schema, so the dps are sent without one, as a group send
        // is.
        DeviceBean bean = getMeshSubDevBeanByNodeId(nodeId);
        send(nodeId, pcc, dps, bean == null ? null : bean.getSchemaMap(), callback);
    }

    /** Sends dps (keyed by dp id) to a local group: every node subscribed to its address. */
    @Override
    public void localMulticastDps(String localId, String pcc, String dps, IResultCallback callback) {
        // No single device stands for a group address, so no schema is passed.
        send(localId, pcc, dps, null, callback);
    }

    /** Sends dps to a local group, with the schema of one of its devices. */
    @Override
    public void localSigMeshMulticastDps(String localId, String devId, String pcc, String dps, IResultCallback callback) {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        Map<String, SchemaBean> schema = plugin == null ? null : plugin.getDataInstance().getSchema(devId);
        send(localId, pcc, dps, schema, callback);
    }

    /**
     * Fails with 13006 "mesh_off_line" before any parsing when the mesh is not cached or has no
     * provisioned node, since every write goes through that node's mac.
     */
    private void send(String address, String pcc, String dps, Map<String, SchemaBean> schema, IResultCallback callback) {
        TuyaSigMeshBean meshBean = TuyaBlueMeshCache.getInstance().getTuyaSigMesh(mMeshId);
        if (meshBean == null || meshBean.getProvisionedMeshNode() == null) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
            }
            return;
        }
        // All parsed messages go to the same address, in list order.
        List<ProxyCommandAction> actions = SigMeshDpParserFactory.getParser(pcc).getCommandAciton(dps, schema, false);
        sendCommandList(actions, meshBean, meshBean.getAppkey(), address, false, callback);
    }

    /**
     * Sends the messages one after another to the address (hex) through the mesh's proxy node:
     * generic and vendor messages with the app key, configuration messages with the node's device
     * key. The first failed write ends the list with its error.
     */
    public void sendCommandList(List<ProxyCommandAction> actions, TuyaSigMeshBean meshBean, String appKey,
                                String address, boolean isAck, IResultCallback callback) {
        sendCommand(actions, 0, meshBean, appKey, address, callback);
    }

    /**
     * Sends the message at index, and the next one only after this write reported success, so
     * writes never overlap. The callback hears success only after the last write. An empty list
     * succeeds at once.
     */
    private void sendCommand(final List<ProxyCommandAction> actions, final int index, final TuyaSigMeshBean meshBean,
                             final String appKey, final String address, final IResultCallback callback) {
        if (index >= actions.size()) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        BlueMeshAction.IAction next = new BlueMeshAction.IAction() {
            @Override
            public void onSuccess() {
                sendCommand(actions, index + 1, meshBean, appKey, address, callback);
            }

            @Override
            public void onFailure(String code, String msg) {
                if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        };
        String mac = meshBean.getProvisionedMeshNode().getNodeMac();
        // Every message goes out from the provisioner's address.
        byte[] src = SigMeshLocalManager.getInstance().getProvisionerAddress();
        // Configuration messages keep this plain address as their destination.
        byte[] dst = AddressUtils.getUnicastAddressBytes(address);
        ProxyCommandAction action = actions.get(index);
        // Example: address "0002" with element index 1 gives the destination 0x0003.
        if (action instanceof GenericMessageAction) {
            // A message for one element (a switch's gang) goes to the element's address: the
            // node's (or group's) address plus the element index.
            dst = AddressUtils.getUnicastAddressBytes(Integer.parseInt(address, 16) + ((GenericMessageAction) action).getElementIndex());
            ((GenericMessageAction) action).executeSend(mac, appKey, SigMeshLocalManager.getInstance().getMeshTransport(), src, dst, next);
        } else if (action instanceof ConfigMessageAction) {
            // The address is looked up as a node id. With no such device, the device key is empty.
            DeviceBean bean = getMeshSubDevBeanByNodeId(address);
            byte[] deviceKey = bean == null ? new byte[0] : SigMeshUtil.toByteArray(bean.getDevKey());
            ((ConfigMessageAction) action).executeSend(mac, SigMeshLocalManager.getInstance().getMeshTransport(), src, dst, deviceKey, next);
        } else {
            // Any other action type ends the whole list here with 11005.
            next.onFailure("11005", "unsupported message " + action.getClass().getSimpleName());
        }
        // The sequence number is saved after every send, so that a reconnect goes on from it.
        TuyaSigMeshCacheManager.getSigMeshInstance().setSigMeshSeqCache(SigMeshLocalManager.getInstance().getSeqNumber(), mMeshId);
    }
}
