/*
 * Manages whether devices belong to one local group address (mLocalId) by sending subscription add
 * and delete messages to each device over the local mesh connection. addDevice and removeDevice
 * first check that the device is known and locally online and that the cached mesh bean has a
 * provisioned node. They then build an ordered message list from the device category and pass it
 * to sendCommand, which sends one message, waits for its response and continues with the next
 * index through CommandStepListener and NextStepCallback. If an add fails with code "5", the
 * device's subscription list is read and checked against the server. One local id chosen from the
 * server's answer is then removed from the device and the add is run again. Every outcome is
 * reported through the caller's IResultCallback, which may be null.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.android.blemesh.callback.ILocalQueryGroupDevCallback;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.IGroupListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMesh;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.SigMeshBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SigMeshLocalGroup implements ITuyaBlueMeshGroup {
    public static final String TAG = "TuyaSigMeshLocalGroup";
    /**
     * Client for this mesh id; it is used only to look up sub-device beans by id and is destroyed
     * in onDestroy.
     */
    public ITuyaBlueMesh mTuyaBlueMesh;
    public String mMeshId;
    /**
     * Group address as a string; GroupAddressResolver turns it into the recipient of subscription
     * messages and the destination of the group query.
     */
    public String mLocalId;
    public String mVendorId;
    /**
     * Issues the server requests used while freeing a local id on the device.
     */
    public SigMeshNodeService meshBusiness;

    /**
     * Instances are also created internally for another local id, so that a device can be removed
     * from that group during the local id sync.
     */
    public SigMeshLocalGroup(String localId, String meshId, String vendorId) {
        this.mTuyaBlueMesh = new BlueMeshClient3(meshId);
        this.mMeshId = meshId;
        this.mLocalId = localId;
        this.mVendorId = vendorId;
        this.meshBusiness = new SigMeshNodeService();
    }

    /**
     * Shared by removeDevice(String, ...) and removeAllDevice. A null bean is reported as "device
     * is remove" before anything is sent.
     */
    private void removeDevice(DeviceBean deviceBean, IResultCallback callback) {
        if (deviceBean == null) {
            if (callback != null) {
                callback.onError("11002", "device is remove");
                return;
            }
            return;
        }
        // The bean is read from the shared cache by mesh id on every call rather than kept from
        // construction.
        TuyaSigMeshBean tuyaSigMeshBean = SigMeshCache.getInstance().getBean(this.mMeshId);
        // All three conditions must hold; otherwise the result is mesh_off_line, even when only
        // this one device is not locally online.
        if (tuyaSigMeshBean != null && tuyaSigMeshBean.getProvisionedMeshNode() != null && deviceBean.getIsLocalOnline()) {
            byte[] destination = GroupAddressResolver.toAddressBytes(deviceBean.getNodeId());
            byte[] recipient = GroupAddressResolver.toAddressBytes(this.mLocalId);
            List<ConfigMessage> messages = getDeleteModelList(deviceBean.getCategory(), destination, recipient);
            // Delete lists go straight to sendCommand, so removal has no code "5" fallback.
            sendCommand(deviceBean.getNodeId(), deviceBean.getDevKey(), tuyaSigMeshBean, messages, 0, callback);
        } else if (callback != null) {
            callback.onError("13006", "mesh_off_line");
        }
    }

    /**
     * Runs the add list through sendCommand and only intercepts its errors; devId is used only by
     * the server sync in the fallback path.
     */
    private void sendCommandStart(final String devId, final String nodeId, final String devKey, final TuyaSigMeshBean tuyaSigMeshBean, List<ConfigMessage> messages, final IResultCallback callback) {
        sendCommand(nodeId, devKey, tuyaSigMeshBean, messages, 0, new IResultCallback() {
            @Override // com.tuya.smart.sdk.api.IResultCallback
            public void onError(String code, String error) {
                // on code "5" the device's subscription list is queried and synced instead
                if ("5".equals(code)) {
                    // The fallback's own success or failure becomes the caller's result; the
                    // original code "5" error is not passed on.
                    SigMeshLocalGroup.this.queryLocalIdListFromDevice(devId, nodeId, devKey, tuyaSigMeshBean, new IResultCallback() {
                        @Override // com.tuya.smart.sdk.api.IResultCallback
                        public void onError(String code2, String error2) {
                            if (callback != null) {
                                callback.onError(code2, error2);
                            }
                        }

                        @Override // com.tuya.smart.sdk.api.IResultCallback
                        public void onSuccess() {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    });
                } else if (callback != null) {
                    // Any other error code reaches the caller unchanged.
                    callback.onError(code, error);
                }
            }

            @Override // com.tuya.smart.sdk.api.IResultCallback
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    // Sends the command at index; the next one follows once this one has been answered.
    final void sendCommand(String nodeId, String devKey, TuyaSigMeshBean tuyaSigMeshBean, List<ConfigMessage> commands, int index, IResultCallback callback) {
        // An index past the end means every message has been answered, so an empty list succeeds
        // at once when started at index 0.
        if (index >= commands.size()) {
            if (callback != null) {
                callback.onSuccess();
                return;
            }
            return;
        }
        // Requires a bean with a provisioned node; callers check this before index 0, and later
        // steps reuse the same bean.
        byte[] nodeAddress = GroupAddressResolver.toAddressBytes(nodeId);
        byte[] peerPublicKey = SigMeshLocalManager.getInstance().getDefaultPayload();
        ProvisionedMeshNode node = tuyaSigMeshBean.getProvisionedMeshNode();
        MeshMessageContext context = SigMeshLocalManager.getInstance().getNetworkLayer();
        // devKey is hex text that is converted to the key bytes for this device's messages.
        byte[] appKeyBytes = ByteUtils7.hexToBytes(devKey);
        ConfigMessage message = commands.get(index);
        // The listener keeps everything needed to continue. After a successful send it waits for
        // this message's response id, and NextStepCallback then calls back here with index + 1.
        // Any error reported on the way stops the run at this step.
        message.configure(node.getNodeMac(), context, peerPublicKey, nodeAddress, appKeyBytes, new CommandStepListener(this, nodeId, message, callback, devKey, tuyaSigMeshBean, commands, index));
        // Records the manager's current sequence number against this mesh id after the message is
        // configured; the same call follows every configure in this class.
        SigMeshManagerFacade.getManager().bindSequenceNumber(SigMeshLocalManager.getInstance().getSequenceNumber(), this.mMeshId);
    }

    /**
     * Reads the device's subscription list. QueryLocalIdListener waits for the reply, and
     * SubscriptionStatusCallback passes a list with state 0 to getLocalIdListFromServer.
     */
    private void queryLocalIdListFromDevice(final String devId, final String nodeId, String devKey, TuyaSigMeshBean tuyaSigMeshBean, final IResultCallback callback) {
        byte[] nodeAddress = GroupAddressResolver.toAddressBytes(nodeId);
        final QueryLocalIdListCommand queryLocalIdListCommand = new QueryLocalIdListCommand(nodeAddress, 131072004);
        byte[] nodeAddress2 = GroupAddressResolver.toAddressBytes(nodeId);
        byte[] peerPublicKey = SigMeshLocalManager.getInstance().getDefaultPayload();
        ProvisionedMeshNode node = tuyaSigMeshBean.getProvisionedMeshNode();
        MeshMessageContext context = SigMeshLocalManager.getInstance().getNetworkLayer();
        byte[] appKeyBytes = ByteUtils7.hexToBytes(devKey);
        queryLocalIdListCommand.configure(node.getNodeMac(), context, peerPublicKey, nodeAddress2, appKeyBytes, new QueryLocalIdListener(this, nodeId, queryLocalIdListCommand, callback, devId));
        SigMeshManagerFacade.getManager().bindSequenceNumber(SigMeshLocalManager.getInstance().getSequenceNumber(), this.mMeshId);
    }

    /**
     * Sends the device's reported local ids to the server. A non-empty answer moves on to
     * getMeshControlLocalIdFromServer; an empty answer ends with 13015 localId is full.
     */
    final void getLocalIdListFromServer(final String devId, List<String> deviceLocalIdList, final IResultCallback callback) {
        this.meshBusiness.getServerGroupValidateList(devId, deviceLocalIdList, new Business.ResultListener<ArrayList<String>>() {
            public void onFailure(BusinessResponse bizResponse, ArrayList<String> bizResult, String apiName) {
                L.d(SigMeshLocalGroup.TAG, "onFailure() called with: bizResponse = [" + bizResponse + "], bizResult = [" + bizResult + "], apiName = [" + apiName + "]");
                if (callback != null) {
                    // The server's error code and message are passed to the caller as they are.
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void onSuccess(BusinessResponse bizResponse, ArrayList<String> bizResult, String apiName) {
                L.d(SigMeshLocalGroup.TAG, "onSuccess() called with: bizResponse = [" + bizResponse + "], bizResult = [" + bizResult + "], apiName = [" + apiName + "]");
                if (bizResult.size() > 0) {
                    SigMeshLocalGroup.this.getMeshControlLocalIdFromServer(devId, bizResult, callback);
                } else if (callback != null) {
                    callback.onError("13015", "localId is full");
                }
            }
        });
    }

    /**
     * Finds cached devices whose converted category is "05" and asks the server for their local
     * ids. Based on that answer, it either deletes straight from serverUnlessGroupList or first
     * filters that list through mergeUnlessGroupIdList.
     */
    private void getMeshControlLocalIdFromServer(final String devId, final ArrayList<String> serverUnlessGroupList, final IResultCallback syncResultCallback) {
        // A missing device plugin returns null, which is treated like an empty device list.
        List<DeviceBean> deviceBeanList = getDeviceList();
        final List<String> groupControlDevIds = new ArrayList<>();
        if (deviceBeanList != null) {
            for (DeviceBean deviceBean : deviceBeanList) {
                // Only a converted category of exactly "05" selects a device; the device id is
                // what gets sent to the server.
                if (TextUtils.equals("05", MeshBeanConverter.swapOuterChars(deviceBean.getCategory()))) {
                    groupControlDevIds.add(deviceBean.getDevId());
                }
            }
        }
        // With no such devices there is nothing to filter against, so the first entry of the
        // server list is the one removed from the device.
        if (groupControlDevIds.isEmpty()) {
            deleteUnlessGroupId(devId, serverUnlessGroupList, syncResultCallback);
        } else {
            this.meshBusiness.getMeshControlLocalIdList(groupControlDevIds, new Business.ResultListener<JSONObject>() {
                @Override // com.tuya.smart.android.network.Business.ResultListener
                public void onSuccess(BusinessResponse businessResponse, JSONObject jsonObject, String s) {
                    // The response is read as a map from device id to local id string.
                    Map<String, String> itemMap = (Map) JSONObject.toJavaObject(jsonObject, Map.class);
                    L.i(SigMeshLocalGroup.TAG, "onSuccess: itemMap = " + itemMap);
                    List<String> unlessGroupIds = new ArrayList<>();
                    // Local ids are collected in the order of groupControlDevIds; devices missing
                    // from the map are skipped.
                    for (String devId2 : groupControlDevIds) {
                        if (itemMap.containsKey(devId2)) {
                            unlessGroupIds.add(itemMap.get(devId2));
                        }
                    }
                    // If none of the devices has an entry, the server list is used unfiltered.
                    if (unlessGroupIds.isEmpty()) {
                        SigMeshLocalGroup.this.deleteUnlessGroupId(devId, serverUnlessGroupList, syncResultCallback);
                    } else {
                        SigMeshLocalGroup.this.mergeUnlessGroupIdList(devId, unlessGroupIds, serverUnlessGroupList, syncResultCallback);
                    }
                }

                @Override // com.tuya.smart.android.network.Business.ResultListener
                public void onFailure(BusinessResponse businessResponse, JSONObject jsonObject, String s) {
                    L.d(SigMeshLocalGroup.TAG, "onFailure() called with: bizResponse = [" + businessResponse + "], bizResult = [" + jsonObject + "], apiName = [" + s + "]");
                    if (syncResultCallback != null) {
                        syncResultCallback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                    }
                }
            });
        }
    }

    // Keeps only the local ids that do not fall within 8 ids after one of the server's ids.
    private void mergeUnlessGroupIdList(String devId, List<String> serverUnlessGroups, List<String> deviceLocalIdList, IResultCallback syncResultCallback) {
        // At the call site, serverUnlessGroups holds the local ids mapped from control devices and
        // deviceLocalIdList holds the server's answer. The ids that remain therefore come from the
        // server's answer, in their original order.
        List<String> remindDeleteIds = new ArrayList<>(deviceLocalIdList.size());
        for (String deviceLocalId : deviceLocalIdList) {
            boolean exist = false;
            int localIdInt = MeshBeanConverter.parseHexInt(deviceLocalId);
            Iterator<String> it = serverUnlessGroups.iterator();
            while (true) {
                if (it.hasNext()) {
                    String serverId = it.next();
                    int serverIdInt = MeshBeanConverter.parseHexInt(serverId);
                    // Listed ids that parse to 0 are skipped, so they never keep a candidate off
                    // the delete list.
                    if (serverIdInt != 0) {
                        int diff = localIdInt - serverIdInt;
                        // Worked example: if a listed id parses to 32, candidates parsing to 32
                        // through 39 give diff 0 to 7 and are kept off the delete list. A
                        // candidate of 40 gives diff 8 and one of 31 gives -1, so both stay
                        // deletable.
                        if (diff >= 0 && diff < 8) {
                            exist = true;
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
            if (!exist) {
                remindDeleteIds.add(deviceLocalId);
            }
        }
        // If every candidate matched, the list is empty and deleteUnlessGroupId reports 13015.
        deleteUnlessGroupId(devId, remindDeleteIds, syncResultCallback);
    }

    /**
     * Removes the device from one group id and then adds it to this group again; each call frees
     * only the first listed id.
     */
    private void deleteUnlessGroupId(final String devId, final List<String> remindDeleteIds, final IResultCallback syncResultCallback) {
        L.d(TAG, "deleteUnlessGroupId() called with: devId = [" + devId + "], remindDeleteIds = [" + remindDeleteIds + "]");
        if (remindDeleteIds.isEmpty()) {
            if (syncResultCallback != null) {
                syncResultCallback.onError("13015", "localId is full");
                return;
            }
            return;
        }
        String localId = remindDeleteIds.get(0);
        // A temporary group bound to the id being freed reuses removeDevice, so its delete list
        // uses that id's address as the recipient.
        SigMeshLocalGroup group = new SigMeshLocalGroup(localId, this.mMeshId, this.mVendorId);
        // The temporary group finds the device through its own new client for the same mesh id.
        group.removeDevice(devId, new IResultCallback() {
            @Override // com.tuya.smart.sdk.api.IResultCallback
            public void onError(String code, String error) {
                if (syncResultCallback != null) {
                    syncResultCallback.onError(code, error);
                }
            }

            @Override // com.tuya.smart.sdk.api.IResultCallback
            public void onSuccess() {
                // The re-add runs the whole addDevice path again, including its checks and the
                // code "5" fallback.
                SigMeshLocalGroup.this.addDevice(devId, syncResultCallback);
            }
        });
    }

    /**
     * Reads the cached device list from the device plugin service, or returns null when that
     * service is not available.
     */
    private List<DeviceBean> getDeviceList() {
        ITuyaDevicePlugin iTuyaDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (iTuyaDevicePlugin != null) {
            return iTuyaDevicePlugin.getDevListCacheManager().getDevList();
        }
        return null;
    }

    @Override // com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup
    public void registerGroupListener(IGroupListener listener) {
    }

    @Override // com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup
    public void unRegisterGroupListener() {
    }

    @Override // com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup
    public void renameGroup(String name, IResultCallback callback) {
    }

    @Override // com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup
    public void dismissGroup(IResultCallback callback) {
    }

    /**
     * The id passed in is used both to look up the bean and as devId for the server sync. The node
     * id from the bean addresses the messages.
     */
    @Override // com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup
    public void addDevice(String nodeId, IResultCallback callback) {
        DeviceBean deviceBean = this.mTuyaBlueMesh.getMeshSubDevBean(nodeId);
        if (deviceBean == null) {
            if (callback != null) {
                callback.onError("11002", "device is remove");
                return;
            }
            return;
        }
        TuyaSigMeshBean tuyaSigMeshBean = SigMeshCache.getInstance().getBean(this.mMeshId);
        // A missing bean, a missing provisioned node or a device that is not locally online ends
        // with mesh_off_line before anything is sent.
        if (tuyaSigMeshBean == null || tuyaSigMeshBean.getProvisionedMeshNode() == null || !deviceBean.getIsLocalOnline()) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
                return;
            }
            return;
        }
        byte[] destination = GroupAddressResolver.toAddressBytes(deviceBean.getNodeId());
        byte[] recipient = GroupAddressResolver.toAddressBytes(this.mLocalId);
        // The order of the list comes from getAddModelList, and the messages are sent strictly one
        // after another.
        List<ConfigMessage> messages = getAddModelList(deviceBean.getCategory(), destination, recipient);
        sendCommandStart(nodeId, deviceBean.getNodeId(), deviceBean.getDevKey(), tuyaSigMeshBean, messages, callback);
    }

    @Override // com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup
    public void removeDevice(String nodeId, IResultCallback callback) {
        // A null result is reported by the private overload as "device is remove".
        DeviceBean deviceBean = this.mTuyaBlueMesh.getMeshSubDevBean(nodeId);
        removeDevice(deviceBean, callback);
    }

    @Override // com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup
    public void removeAllDevice(List<DeviceBean> deviceBeans, final IResultCallback callback) {
        // Every removal is sent at once; the result is given when all have answered: the first
        // error if any removal failed, else success.
        final int[] pending = {deviceBeans.size()};
        // Slot 0 holds the first error code and slot 1 its message; later errors are ignored.
        final String[] error = new String[2];
        // A removal can answer before it returns, as a null bean does, so the counter already
        // holds the full count before the first call.
        for (DeviceBean deviceBean : deviceBeans) {
            removeDevice(deviceBean, new IResultCallback() {
                @Override // com.tuya.smart.sdk.api.IResultCallback
                public void onError(String code, String msg) {
                    if (error[0] == null) {
                        error[0] = code;
                        error[1] = msg;
                    }
                    answered();
                }

                @Override // com.tuya.smart.sdk.api.IResultCallback
                public void onSuccess() {
                    answered();
                }

                private void answered() {
                    // The counter is decremented even when the callback is null, and the result is
                    // delivered once, when the counter reaches zero.
                    if (--pending[0] != 0 || callback == null) {
                        return;
                    }
                    if (error[0] != null) {
                        callback.onError(error[0], error[1]);
                    } else {
                        callback.onSuccess();
                    }
                }
            });
        }
        // With no devices the loop never runs, so success has to be reported here.
        if (deviceBeans.isEmpty() && callback != null) {
            callback.onSuccess();
        }
    }

    @Override // com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup
    public void queryGroupStatus(IResultCallback callback) {
        // Always answers with error 11005; no message is sent.
        L.e(TAG, "not support queryGroupStatus");
        if (callback != null) {
            callback.onError("11005", "not support queryGroupStatus");
        }
    }

    @Override // com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup
    public void queryDeviceInGroupByLocal(final ILocalQueryGroupDevCallback callback) {
        // Only the mesh and its provisioned node are checked; unlike addDevice, no device's online
        // state matters, because the query is addressed to the group.
        TuyaSigMeshBean tuyaSigMeshBean = SigMeshCache.getInstance().getBean(this.mMeshId);
        if (tuyaSigMeshBean == null || tuyaSigMeshBean.getProvisionedMeshNode() == null) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
                return;
            }
            return;
        }
        BaseSigMeshCommand queryGroup = new VendorGroupQueryCommand();
        // The destination is the group address itself.
        byte[] destination = GroupAddressResolver.toAddressBytes(this.mLocalId);
        byte[] peerPublicKey = SigMeshLocalManager.getInstance().getDefaultPayload();
        ProvisionedMeshNode node = tuyaSigMeshBean.getProvisionedMeshNode();
        MeshMessageContext context = SigMeshLocalManager.getInstance().getNetworkLayer();
        // This command is configured with the mesh app key, read from the bean through a cast to
        // SigMeshBean, instead of a per-device key.
        queryGroup.configure(node.getNodeMac(), ((SigMeshBean) tuyaSigMeshBean).getAppkey(), context, peerPublicKey, destination, new MeshCallbacks.SendCallback() {
            @Override // com.tuya.sdk.bluetooth.MeshCallbacks.SendCallback
            public void onSuccess() {
                // LocalGroupQueryTask receives the group id and the caller's callback, and the
                // outcome is delivered from there.
                new LocalGroupQueryTask(SigMeshLocalGroup.this.mLocalId, callback);
            }

            @Override // com.tuya.sdk.bluetooth.MeshCallbacks.SendCallback
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
        SigMeshManagerFacade.getManager().bindSequenceNumber(SigMeshLocalManager.getInstance().getSequenceNumber(), this.mMeshId);
    }

    @Override // com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup
    public void publishDps(String dps, IResultCallback callback) {
    }

    @Override // com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup
    public void publishDpCodes(Map<String, Object> map, IResultCallback callback) {
    }

    @Override // com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup
    public void publishDps(String dps, TYDevicePublishModeEnum modeEnum, IResultCallback callback) {
    }

    @Override // com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup
    public void updateDeviceList(List<String> list, IResultCallback callback) {
    }

    @Override // com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup
    public void onDestroy() {
        // Destroys the mesh client created in the constructor.
        if (this.mTuyaBlueMesh != null) {
            this.mTuyaBlueMesh.onDestroy();
        }
    }

    /**
     * Builds the ordered delete list for one device and group. It follows the same category and
     * channel rules as getAddModelList, so a removal covers the same messages an add sends.
     */
    public List<ConfigMessage> getDeleteModelList(String deviceType, byte[] nodeAddress, byte[] groupAddress) {
        ConfigMessage deleteModelMessage;
        List<ConfigMessage> commands = new ArrayList<>();
        // Category code "01": six messages to the same node and group addresses, each with a
        // different fixed number.
        if (TextUtils.equals(SchemaJsonUtils.getCategoryCode(deviceType), "01")) {
            ConfigMessage deleteModelMessage1 = new DeleteModelSubscriptionCommand(nodeAddress, groupAddress, 4096);
            ConfigMessage deleteModelMessage2 = new DeleteModelSubscriptionCommand(nodeAddress, groupAddress, 4864);
            ConfigMessage deleteModelMessage3 = new DeleteModelSubscriptionCommand(nodeAddress, groupAddress, 4870);
            ConfigMessage deleteModelMessage4 = new DeleteModelSubscriptionCommand(nodeAddress, groupAddress, 4871);
            ConfigMessage deleteModelMessage5 = new DeleteModelSubscriptionCommand(nodeAddress, groupAddress, 4867);
            ConfigMessage deleteModelMessage6 = new DeleteModelSubscriptionCommand(nodeAddress, groupAddress, 131072004);
            commands.add(deleteModelMessage1);
            commands.add(deleteModelMessage2);
            commands.add(deleteModelMessage3);
            commands.add(deleteModelMessage4);
            commands.add(deleteModelMessage5);
            commands.add(deleteModelMessage6);
        } else if (TextUtils.equals(SchemaJsonUtils.getCategoryCode(deviceType), "02")) {
            ConfigMessage deleteModelMessage7 = new DeleteModelSubscriptionCommand(nodeAddress, groupAddress, 131072004);
            commands.add(deleteModelMessage7);
            String modelId = CommandDispatcher.extractModelId(deviceType);
            int channelCount = 0;
            // The channel count comes from the second character of a 4-character model id; an
            // empty id or any other length leaves a single channel.
            if (!TextUtils.isEmpty(modelId) && modelId.length() == 4) {
                // Example: a second character of 3 gives channelCount 2, so the loop below adds
                // messages for offsets 0, 1 and 2. A 0 gives -1, which is clamped to 0.
                channelCount = Integer.parseInt(modelId.substring(1, 2)) - 1;
                if (channelCount < 0) {
                    channelCount = 0;
                }
            }
            for (int i = 0; i <= channelCount; i++) {
                // Offset i is added to both the node address and the group address as integers,
                // pairing node address + i with group address + i.
                byte[] nodeAddress1 = GroupAddressResolver.toAddressBytes(ByteUtils7.bytesToInt(nodeAddress) + i);
                byte[] groupAddress1 = GroupAddressResolver.toAddressBytes(ByteUtils7.bytesToInt(groupAddress) + i);
                deleteModelMessage = new DeleteModelSubscriptionCommand(nodeAddress1, groupAddress1, 4096);
                commands.add(deleteModelMessage);
            }
        } else {
            // Any other category: two messages at the given addresses.
            deleteModelMessage = new DeleteModelSubscriptionCommand(nodeAddress, groupAddress, 131072004);
            ConfigMessage deleteModelMessage8 = new DeleteModelSubscriptionCommand(nodeAddress, groupAddress, 4096);
            commands.add(deleteModelMessage);
            commands.add(deleteModelMessage8);
        }
        return commands;
    }

    /**
     * Builds the ordered add list with the same category and channel rules as getDeleteModelList,
     * using add messages in place of deletes.
     */
    public List<ConfigMessage> getAddModelList(String deviceType, byte[] nodeAddress, byte[] groupAddress) {
        AddModelSubscriptionCommand saddModelMessage;
        List<ConfigMessage> commands = new ArrayList<>();
        if (TextUtils.equals(SchemaJsonUtils.getCategoryCode(deviceType), "01")) {
            AddModelSubscriptionCommand saddModelMessage1 = new AddModelSubscriptionCommand(nodeAddress, groupAddress, 4096);
            AddModelSubscriptionCommand saddModelMessage2 = new AddModelSubscriptionCommand(nodeAddress, groupAddress, 4864);
            AddModelSubscriptionCommand saddModelMessage3 = new AddModelSubscriptionCommand(nodeAddress, groupAddress, 4870);
            AddModelSubscriptionCommand saddModelMessage4 = new AddModelSubscriptionCommand(nodeAddress, groupAddress, 4871);
            AddModelSubscriptionCommand saddModelMessage5 = new AddModelSubscriptionCommand(nodeAddress, groupAddress, 4867);
            AddModelSubscriptionCommand saddModelMessage6 = new AddModelSubscriptionCommand(nodeAddress, groupAddress, 131072004);
            commands.add(saddModelMessage1);
            commands.add(saddModelMessage2);
            commands.add(saddModelMessage3);
            commands.add(saddModelMessage4);
            commands.add(saddModelMessage5);
            commands.add(saddModelMessage6);
        } else if (TextUtils.equals(SchemaJsonUtils.getCategoryCode(deviceType), "02")) {
            AddModelSubscriptionCommand saddModelMessage7 = new AddModelSubscriptionCommand(nodeAddress, groupAddress, 131072004);
            commands.add(saddModelMessage7);
            String modelId = CommandDispatcher.extractModelId(deviceType);
            int channelCount = 0;
            if (!TextUtils.isEmpty(modelId) && modelId.length() == 4) {
                channelCount = Integer.parseInt(modelId.substring(1, 2)) - 1;
                if (channelCount < 0) {
                    channelCount = 0;
                }
            }
            // Uses the same per-channel pairing as the delete list: node address + i with group
            // address + i, for i from 0 to channelCount.
            for (int i = 0; i <= channelCount; i++) {
                byte[] nodeAddress1 = GroupAddressResolver.toAddressBytes(ByteUtils7.bytesToInt(nodeAddress) + i);
                byte[] groupAddress1 = GroupAddressResolver.toAddressBytes(ByteUtils7.bytesToInt(groupAddress) + i);
                saddModelMessage = new AddModelSubscriptionCommand(nodeAddress1, groupAddress1, 4096);
                commands.add(saddModelMessage);
            }
        } else {
            saddModelMessage = new AddModelSubscriptionCommand(nodeAddress, groupAddress, 131072004);
            AddModelSubscriptionCommand saddModelMessage8 = new AddModelSubscriptionCommand(nodeAddress, groupAddress, 4096);
            commands.add(saddModelMessage);
            commands.add(saddModelMessage8);
        }
        return commands;
    }
}
