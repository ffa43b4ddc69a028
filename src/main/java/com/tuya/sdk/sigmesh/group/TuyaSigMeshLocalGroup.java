/*
 * Manages one local SIG mesh group from the phone: adding a device subscribes its models to the
 * group address, removing a device unsubscribes them, and a group query sends a message to the
 * group address itself. For each add or remove, an ordered list of configuration messages is built
 * from the device's category. sendCommand then sends the list one message at a time to the
 * device's node address, using that device's key, and waits for each reply before sending the
 * next. Each send needs the cached mesh bean and its provisioned node; without them the call fails
 * with "mesh_off_line". When an add fails with code "5", the class reads the device's vendor
 * subscription list and asks the server which of those ids may be freed. It then protects ids near
 * mesh-control devices' ids, removes the device from one freed group and retries the add.
 */
package com.tuya.sdk.sigmesh.group;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.bluemesh.interior.TuyaCloudBlueMeshDevice;
import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshCache;
import com.tuya.sdk.bluemesh.mesh.business.MeshBusiness;
import com.tuya.sdk.bluetooth.BlueMeshGroupDevQuery;
import com.tuya.sdk.bluemesh.mesh.utils.ParseMeshUtils;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.action.ConfigMessageAction;
import com.tuya.sdk.sigmesh.action.ConfigModelSubscriptionAddAction;
import com.tuya.sdk.sigmesh.action.ConfigModelSubscriptionDeleteAction;
import com.tuya.sdk.sigmesh.action.ConfigVendorModelSubscriptionGetAction;
import com.tuya.sdk.sigmesh.action.GroupDeviceGetAction;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.sigmesh.cache.TuyaSigMeshCacheManager;
import com.tuya.sdk.sigmesh.callback.SigMeshCommandCallBack;
import com.tuya.sdk.sigmesh.callback.SigMeshCommandDataCallBack;
import com.tuya.sdk.sigmesh.parse.SigMeshDpParserFactory;
import com.tuya.sdk.sigmesh.provisioner.VendorSubscriptionListStatus;
import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.util.AddressUtils;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.sdk.tuyamesh.utils.MeshUtil;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.android.blemesh.callback.ILocalQueryGroupDevCallback;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.IGroupListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMesh;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Group handle bound to one mesh id and one group local id. It keeps no per-call state, so each
 * operation reads the mesh bean from TuyaBlueMeshCache, and the sender address and transport from
 * SigMeshLocalManager, at the moment it is called.
 */
public class TuyaSigMeshLocalGroup implements ITuyaBlueMeshGroup {

    private static final String TAG = "TuyaSigMeshLocalGroup";

    /**
     * Device view of this mesh. It is used only to look up sub-device beans by device id, and it
     * is released in onDestroy.
     */
    private ITuyaBlueMesh mTuyaBlueMesh;

    private String mMeshId;

    /**
     * The group address as a string. Converted to two-byte unicast form, it is the subscription
     * address added to or deleted from devices, and the destination of the group query.
     */
    private String mLocalId;

    /**
     * Only passed on to the temporary group built in deleteUnlessGroupId; no send in this class
     * reads it.
     */
    private String mVendorId;

    /**
     * Server calls used only on the recovery path: one validates a device's group ids, the other
     * looks up mesh-control devices' local ids.
     */
    private MeshBusiness meshBusiness;

    /**
     * Each construction builds a fresh device view for meshId, including the temporary instances
     * created during recovery; nothing is sent until a method is called.
     */
    public TuyaSigMeshLocalGroup(String localId, String meshId, String vendorId) {
        mTuyaBlueMesh = new TuyaCloudBlueMeshDevice(meshId);
        mMeshId = meshId;
        mLocalId = localId;
        mVendorId = vendorId;
        meshBusiness = new MeshBusiness();
    }

    @Override
    public void registerGroupListener(IGroupListener iGroupListener) {

    }

    @Override
    public void unRegisterGroupListener() {

    }

    public void renameGroup(String groupName, IResultCallback iResultCallback) {

    }

    /**
     * Checks run in order: the device must still be in the mesh ("11002" if not), the mesh bean
     * and its provisioned node must be cached, and the device must be locally online ("13006" for
     * either). Any failed check reports once and sends nothing. The device's node id becomes the
     * element address and mLocalId the subscription address.
     */
    @Override
    public void addDevice(final String devId, final IResultCallback iResultCallback) {
        DeviceBean deviceBean = mTuyaBlueMesh.getMeshSubDevBean(devId);
        if (deviceBean == null) {
            if (iResultCallback != null) {
                iResultCallback.onError("11002", "device is remove");
            }
            return;
        }
        TuyaSigMeshBean tuyaSigMeshBean = TuyaBlueMeshCache.getInstance().getTuyaSigMesh(mMeshId);
        if (tuyaSigMeshBean == null || tuyaSigMeshBean.getProvisionedMeshNode() == null|| !deviceBean.getIsLocalOnline()) {
            if (iResultCallback != null) {
                iResultCallback.onError("13006", "mesh_off_line");
            }
            return;
        }

        byte[] elementAddress = AddressUtils.getUnicastAddressBytes(deviceBean.getNodeId());
        byte[] subscriptionAddress=AddressUtils.getUnicastAddressBytes(mLocalId);
        // The category is passed as the vendorId argument. The product type derived from it
        // decides the message count: six for type "01", one plus one per gang for type "02", and
        // two otherwise.
        List<ConfigMessageAction> actionList = getAddModelList(deviceBean.getCategory(), elementAddress, subscriptionAddress);

        // Goes through sendCommandStart rather than sendCommand, so a code "5" failure starts
        // recovery instead of being reported straight away.
        sendCommandStart(devId, deviceBean.getNodeId(), deviceBean.getDevKey(), tuyaSigMeshBean, actionList, iResultCallback);
    }


    /**
     * The bean is looked up here so the private overload can also serve removeAllDevice, which
     * already holds beans.
     */
    @Override
    public void removeDevice(String devId, IResultCallback iResultCallback) {
        DeviceBean deviceBean = mTuyaBlueMesh.getMeshSubDevBean(devId);
        removeDevice(deviceBean, iResultCallback);
    }

    @Override
    public void removeAllDevice(List<DeviceBean> removeList, final IResultCallback callBack) {
        // Each removal reports back, and the result is given once every removal has answered: the
        // first error if any removal failed, else success.
        if (removeList.isEmpty()) {
            if (callBack != null) {
                callBack.onSuccess();
            }
            return;
        }
        // Single-element arrays let the anonymous callbacks share the count and the first error.
        // The count is set to the full size before any removal starts, so a removal that fails
        // immediately inside removeDevice still counts down correctly.
        final int[] pending = {removeList.size()};
        final boolean[] failed = {false};
        final String[] error = new String[2];
        for (DeviceBean deviceBean : removeList) {
            removeDevice(deviceBean, new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMessage) {
                    if (!failed[0]) {
                        failed[0] = true;
                        error[0] = errorCode;
                        error[1] = errorMessage;
                    }
                    finish();
                }

                @Override
                public void onSuccess() {
                    finish();
                }

                // Example: with three devices, where the second reports "13006" and the others
                // succeed, pending goes 3, 2, 1, 0. Only the last decrement reports, and it
                // reports "13006". A later second error is ignored because failed is already set.
                private void finish() {
                    pending[0]--;
                    if (pending[0] != 0 || callBack == null) {
                        return;
                    }
                    if (failed[0]) {
                        callBack.onError(error[0], error[1]);
                    } else {
                        callBack.onSuccess();
                    }
                }
            });
        }
    }

    /**
     * Runs the same checks as addDevice but calls sendCommand directly, so a failure is reported
     * as is and never starts recovery. The delete list matches the add list for the same category,
     * so this undoes what addDevice set up.
     */
    private void removeDevice(DeviceBean deviceBean, IResultCallback iResultCallback) {
        if (deviceBean == null) {
            if (iResultCallback != null) {
                iResultCallback.onError("11002", "device is remove");
            }
            return;
        }
        TuyaSigMeshBean tuyaSigMeshBean = TuyaBlueMeshCache.getInstance().getTuyaSigMesh(mMeshId);
        if (tuyaSigMeshBean == null || tuyaSigMeshBean.getProvisionedMeshNode() == null|| !deviceBean.getIsLocalOnline()) {
            if (iResultCallback != null) {
                iResultCallback.onError("13006", "mesh_off_line");
            }
            return;
        }
        byte[] elementAddress = AddressUtils.getUnicastAddressBytes(deviceBean.getNodeId());
        byte[] subscriptionAddress=AddressUtils.getUnicastAddressBytes(mLocalId);
        List<ConfigMessageAction> actionList = getDeleteModelList(deviceBean.getCategory(),elementAddress, subscriptionAddress);

        sendCommand(deviceBean.getNodeId(), deviceBean.getDevKey(), tuyaSigMeshBean, actionList, 0, iResultCallback);
    }

    /**
     * Releases only the device view; sends already in flight are not touched here.
     */
    @Override
    public void onDestroy() {
        if (mTuyaBlueMesh != null) {
            mTuyaBlueMesh.onDestroy();
        }
    }

    @Override
    public void publishZigBeeGroupDpsByLocal(String dps, IResultCallback iResultCallback) {

    }

    /**
     * Needs only the mesh bean and its node, not a device, because the message goes to the group
     * address. It is sent with the mesh app key, while the configuration sends below use a device
     * key.
     */
    @Override
    public void queryDeviceInGroupByLocal(final ILocalQueryGroupDevCallback callback) {
        TuyaSigMeshBean tuyaSigMeshBean = TuyaBlueMeshCache.getInstance().getTuyaSigMesh(mMeshId);
        if (tuyaSigMeshBean == null || tuyaSigMeshBean.getProvisionedMeshNode() == null) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
            }
            return;
        }

        GroupDeviceGetAction action = new GroupDeviceGetAction();
        byte[] dst = AddressUtils.getUnicastAddressBytes(mLocalId);
        byte[] src = SigMeshLocalManager.getInstance().getProvisionerAddress();
        ProvisionedMeshNode node = tuyaSigMeshBean.getProvisionedMeshNode();
        MeshTransport meshTransport = SigMeshLocalManager.getInstance().getMeshTransport();
        action.executeSend(node.getNodeMac(), tuyaSigMeshBean.getAppkey(), meshTransport, src, dst, new BlueMeshAction.IAction() {
            @Override
            public void onSuccess() {
                // On a successful send, the callback is handed to a BlueMeshGroupDevQuery built
                // with the group id. This method never calls a success method on callback itself.
                new BlueMeshGroupDevQuery(mLocalId, callback);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
        // Runs right after executeSend returns, not inside its callbacks, so this mesh's sequence
        // number is cached whether the send later succeeds or fails.
        TuyaSigMeshCacheManager.getSigMeshInstance().setSigMeshSeqCache(SigMeshLocalManager.getInstance().getSeqNumber(), mMeshId);
    }

    public void dismissGroup(IResultCallback iResultCallback) {

    }

    @Override
    public void publishDps(String dps, IResultCallback callBack) {

    }

    public void publishDpCodes(Map<String, Object> dpCodeMap, IResultCallback callback) {

    }

    @Override
    public void publishDps(String dps, TYDevicePublishModeEnum mode, IResultCallback callBack) {

    }

    public void updateDeviceList(List<String> devIds, IResultCallback callBack) {

    }

    /**
     * Wraps the caller's callback so that only error code "5" is treated differently. That code
     * starts queryLocalIdListFromDevice, and the caller receives the final result of that path
     * instead of the "5". Every other error, and success, passes through unchanged. A null caller
     * callback is allowed in every branch.
     */
    private void sendCommandStart(final String devId, final String nodeId, final String devKey, final TuyaSigMeshBean tuyaSigMeshBean,
                                  final List<ConfigMessageAction> actionList, final IResultCallback iResultCallback) {
        IResultCallback callback = new IResultCallback() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                if ("5".equals(errorCode)) {
                    queryLocalIdListFromDevice(devId, nodeId, devKey, tuyaSigMeshBean, new IResultCallback() {
                        @Override
                        public void onError(String errorCode, String errorMessage) {
                            if (iResultCallback != null) {
                                iResultCallback.onError(errorCode, errorMessage);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            if (iResultCallback != null) {
                                iResultCallback.onSuccess();
                            }
                        }
                    });
                    // This return keeps the "5" from also being reported, so the caller gets
                    // exactly one result.
                    return;
                }
                if (iResultCallback != null) {
                    iResultCallback.onError(errorCode, errorMessage);
                }
            }

            @Override
            public void onSuccess() {
                if (iResultCallback != null) {
                    iResultCallback.onSuccess();
                }
            }
        };
        sendCommand(nodeId, devKey, tuyaSigMeshBean, actionList, 0, callback);
    }

    /**
     * Sends actionList[index] and calls itself with index + 1 only after the reply to that action
     * arrives; once index passes the end, it reports success. An empty list therefore succeeds at
     * once. Example: with two actions, index 0 is sent, its reply starts index 1, and that reply
     * calls in with index 2, which reports success. The first failure of a send or a reply stops
     * the chain; actions already applied are not undone.
     */
    private void sendCommand(final String nodeId, final String devKey, final TuyaSigMeshBean tuyaSigMeshBean,
                             final List<ConfigMessageAction> actionList, final int index, final IResultCallback iResultCallback) {
        if (index >= actionList.size()) {
            if (iResultCallback != null) {
                iResultCallback.onSuccess();
            }
            return;
        }
        // The destination is the node's own address, not the group's, and the key is built from
        // the device key on every step.
        byte[] dst = AddressUtils.getUnicastAddressBytes(nodeId);
        byte[] src = SigMeshLocalManager.getInstance().getProvisionerAddress();
        ProvisionedMeshNode node = tuyaSigMeshBean.getProvisionedMeshNode();
        MeshTransport meshTransport = SigMeshLocalManager.getInstance().getMeshTransport();
        byte[] key = SigMeshUtil.toByteArray(devKey);
        final ConfigMessageAction action = actionList.get(index);
        action.executeSend(node.getNodeMac(), meshTransport, src, dst, key, new BlueMeshAction.IAction() {
            @Override
            public void onSuccess() {
                // The reply is awaited by a SigMeshCommandCallBack keyed by node id and the
                // action's back op code. The next step starts only from its success callback, so
                // steps never overlap.
                new SigMeshCommandCallBack(nodeId, action.getBackOpCode(), new IResultCallback() {
                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        if (iResultCallback != null) {
                            iResultCallback.onError(errorCode, errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        sendCommand(nodeId, devKey, tuyaSigMeshBean, actionList, index + 1, iResultCallback);
                    }
                });
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (iResultCallback != null) {
                    iResultCallback.onError(errorCode, errorMsg);
                }
            }
        });
        // Same sequence-number caching as in the group query, done once per step.
        TuyaSigMeshCacheManager.getSigMeshInstance().setSigMeshSeqCache(SigMeshLocalManager.getInstance().getSeqNumber(), mMeshId);
    }

    /**
     * Builds delete actions with the same model ids, addresses and order as getAddModelList.
     * Removing a device from a group therefore undoes the subscriptions that adding made for the
     * same category.
     */
    public List<ConfigMessageAction> getDeleteModelList(String vendorId, byte[] elementAddress, byte[] subscriptionAddress) {
        List<ConfigMessageAction> actionList = new ArrayList<>();
        if (TextUtils.equals(SigMeshDpParserFactory.getProductType(vendorId), "01")) {//01类型：逐个取消订阅各个模型和厂商模型
            actionList.add(new ConfigModelSubscriptionDeleteAction(elementAddress, subscriptionAddress, 0x1000));
            actionList.add(new ConfigModelSubscriptionDeleteAction(elementAddress, subscriptionAddress, 0x1300));
            actionList.add(new ConfigModelSubscriptionDeleteAction(elementAddress, subscriptionAddress, 0x1306));
            actionList.add(new ConfigModelSubscriptionDeleteAction(elementAddress, subscriptionAddress, 0x1307));
            actionList.add(new ConfigModelSubscriptionDeleteAction(elementAddress, subscriptionAddress, 0x1303));
            actionList.add(new ConfigModelSubscriptionDeleteAction(elementAddress, subscriptionAddress, 0x07D00004));
        } else if (TextUtils.equals(SigMeshDpParserFactory.getProductType(vendorId), "02")) {//适配多gang,看pcc的第二位可以拿出路数
            actionList.add(new ConfigModelSubscriptionDeleteAction(elementAddress, subscriptionAddress, 0x07D00004));
            String pcc = ParseMeshUtils.getDeviceMainVenderId(vendorId);
            int num = 0;
            // Uses the same gang count rule as getAddModelList, so each element's unsubscribe
            // pairs with the subscription made when adding.
            if (!TextUtils.isEmpty(pcc) && pcc.length() == 4) {
                num = Integer.parseInt(pcc.substring(1, 2)) - 1;
                if (num < 0) {
                    num = 0;
                }
            }
            for (int i = 0; i <= num; i++) {
                actionList.add(new ConfigModelSubscriptionDeleteAction(AddressUtils.getUnicastAddressBytes(SigMeshUtil.byte2ToInt(elementAddress) + i),
                        AddressUtils.getUnicastAddressBytes(SigMeshUtil.byte2ToInt(subscriptionAddress) + i), 0x1000));
            }
        } else {
            actionList.add(new ConfigModelSubscriptionDeleteAction(elementAddress, subscriptionAddress, 0x07D00004));
            actionList.add(new ConfigModelSubscriptionDeleteAction(elementAddress, subscriptionAddress, 0x1000));
        }
        return actionList;
    }

    /**
     * Chooses the subscriptions from the product type that SigMeshDpParserFactory derives from the
     * given id. Type "01" subscribes one element to five model ids and then 0x07D00004, the id
     * whose list queryLocalIdListFromDevice reads back. Type "02" subscribes 0x07D00004 once, then
     * 0x1000 on consecutive elements. Any other type subscribes 0x07D00004 and then 0x1000.
     */
    public List<ConfigMessageAction> getAddModelList(String vendorId, byte[] elementAddress, byte[] subscriptionAddress) {
        List<ConfigMessageAction> actionList = new ArrayList<>();
        if (TextUtils.equals(SigMeshDpParserFactory.getProductType(vendorId), "01")) {//01类型：逐个订阅各个模型和厂商模型
            actionList.add(new ConfigModelSubscriptionAddAction(elementAddress, subscriptionAddress, 0x1000));
            actionList.add(new ConfigModelSubscriptionAddAction(elementAddress, subscriptionAddress, 0x1300));
            actionList.add(new ConfigModelSubscriptionAddAction(elementAddress, subscriptionAddress, 0x1306));
            actionList.add(new ConfigModelSubscriptionAddAction(elementAddress, subscriptionAddress, 0x1307));
            actionList.add(new ConfigModelSubscriptionAddAction(elementAddress, subscriptionAddress, 0x1303));
            actionList.add(new ConfigModelSubscriptionAddAction(elementAddress, subscriptionAddress, 0x07D00004));
        } else if (TextUtils.equals(SigMeshDpParserFactory.getProductType(vendorId), "02")) {//适配多gang
            actionList.add(new ConfigModelSubscriptionAddAction(elementAddress, subscriptionAddress, 0x07D00004));
            String pcc = ParseMeshUtils.getDeviceMainVenderId(vendorId);
            int num = 0;
            // The gang count comes from the second character of the four-character id that
            // ParseMeshUtils returns. A '3' gives num 2, so three elements are used. A '0' gives
            // -1, which is clamped to 0. An empty id, or one of another length, also leaves a
            // single element.
            if (!TextUtils.isEmpty(pcc) && pcc.length() == 4) {
                num = Integer.parseInt(pcc.substring(1, 2)) - 1;
                if (num < 0) {
                    num = 0;
                }
            }
            // Addresses are shifted as integers and converted back, so element N joins the group
            // address N steps above mLocalId. Example: with num 2, elements +0, +1 and +2 join
            // groups +0, +1 and +2.
            for (int i = 0; i <= num; i++) {
                actionList.add(new ConfigModelSubscriptionAddAction(AddressUtils.getUnicastAddressBytes(SigMeshUtil.byte2ToInt(elementAddress) + i),
                        AddressUtils.getUnicastAddressBytes(SigMeshUtil.byte2ToInt(subscriptionAddress) + i), 0x1000));
            }
        } else {
            actionList.add(new ConfigModelSubscriptionAddAction(elementAddress, subscriptionAddress, 0x07D00004));
            actionList.add(new ConfigModelSubscriptionAddAction(elementAddress, subscriptionAddress, 0x1000));
        }
        return actionList;
    }

    /**
     * Always reports "11005" and sends nothing.
     */
    public void queryGroupStatus(IResultCallback callBack) {
        L.e(TAG, "not support queryGroupStatus");
        if (callBack != null) {
            callBack.onError("11005", "not support queryGroupStatus");
        }
    }

    /**
     * First step of recovery. It asks the device itself, not the group, for its subscription list
     * on 0x07D00004, using the device key. A VendorSubscriptionListStatus reply with state 0
     * passes its local id list on. A non-zero state, any other message type, a send failure or a
     * reply error ends recovery with an error.
     */
    private void queryLocalIdListFromDevice(final String devId, final String nodeId, String devKey, final TuyaSigMeshBean tuyaSigMeshBean, final IResultCallback syncResultCallback) {
        byte[] elementAddress = AddressUtils.getUnicastAddressBytes(nodeId);
        final ConfigMessageAction action = new ConfigVendorModelSubscriptionGetAction(elementAddress, 0x07D00004);
        byte[] dst = AddressUtils.getUnicastAddressBytes(nodeId);
        byte[] src = SigMeshLocalManager.getInstance().getProvisionerAddress();
        ProvisionedMeshNode node = tuyaSigMeshBean.getProvisionedMeshNode();
        MeshTransport meshTransport = SigMeshLocalManager.getInstance().getMeshTransport();
        byte[] key = SigMeshUtil.toByteArray(devKey);
        action.executeSend(node.getNodeMac(), meshTransport, src, dst, key, new BlueMeshAction.IAction() {
            @Override
            public void onSuccess() {
                // The reply is awaited by SigMeshCommandDataCallBack, which hands back the
                // received message, unlike the plain acknowledgement callback used in sendCommand.
                new SigMeshCommandDataCallBack(nodeId, action.getBackOpCode(), new ITuyaResultCallback<MeshMessage>() {
                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        if (syncResultCallback != null) {
                            syncResultCallback.onError(errorCode, errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(MeshMessage result) {
                        if (result instanceof VendorSubscriptionListStatus) {
                            VendorSubscriptionListStatus subscriptionListStatus = (VendorSubscriptionListStatus) result;
                            if (subscriptionListStatus.getState() == 0) {
                                getLocalIdListFromServer(devId, subscriptionListStatus.getLocalIdList(), syncResultCallback);
                            } else {
                                if (syncResultCallback != null) {
                                    syncResultCallback.onError("error", "subscription list state = " + subscriptionListStatus.getState());
                                }
                            }
                        } else {
                            if (syncResultCallback != null) {
                                syncResultCallback.onError("error", "something wrong");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (syncResultCallback != null) {
                    syncResultCallback.onError(errorCode, errorMsg);
                }
            }
        });
        // Caches the sequence number as the other sends do, before the reply arrives.
        TuyaSigMeshCacheManager.getSigMeshInstance().setSigMeshSeqCache(SigMeshLocalManager.getInstance().getSeqNumber(), mMeshId);
    }

    /**
     * Sends the device's current group ids to the server and treats the returned list as the ids
     * that may be freed. An empty list means none can be freed: "13015" is reported and nothing is
     * removed. A non-empty list moves on to the mesh-control check.
     */
    private void getLocalIdListFromServer(String devId, List<String> localIdList, final IResultCallback syncResultCallback) {
        meshBusiness.getServerGroupValidateList(devId, localIdList, new Business.ResultListener<ArrayList<String>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<String> bizResult, String apiName) {
                L.d(TAG, "onFailure() called with: bizResponse = [" + bizResponse + "], bizResult = [" + bizResult + "], apiName = [" + apiName + "]");
                if (syncResultCallback != null) {
                    // Server failures are passed on using the error code and message from the
                    // response.
                    syncResultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<String> bizResult, String apiName) {
                L.d(TAG, "onSuccess() called with: bizResponse = [" + bizResponse + "], bizResult = [" + bizResult + "], apiName = [" + apiName + "]");
                if (bizResult.size() > 0) {
                    getMeshControlLocalIdFromServer(devId, bizResult, syncResultCallback);
                } else {
                    if (syncResultCallback != null) {
                        syncResultCallback.onError("13015", "localId is full");// 没有空余群组了
                    }
                }
            }
        });
    }

    /**
     * 获取Mesh协控设备的本地群组ID，筛选掉这些ID，剩下的作为可删除群组ID
     */
    private void getMeshControlLocalIdFromServer(final String devId, final ArrayList<String> remindDeleteIds,
                                                 final IResultCallback syncResultCallback) {
        // Collects the device ids of cached devices whose category maps to product type "05". If
        // the device plugin is missing or no device matches, the candidates go straight to
        // deletion without a second server call.
        List<DeviceBean> deviceBeans = getDeviceList();
        final List<String> meshControlIdList = new ArrayList<>();
        if (deviceBeans != null) {
            for (DeviceBean bean : deviceBeans) {
                String type = MeshUtil.getSigMeshProductType(bean.getCategory());
                if (TextUtils.equals("05", type)) {
                    meshControlIdList.add(bean.getDevId());
                }
            }
        }
        if (meshControlIdList.isEmpty()) {
            deleteUnlessGroupId(devId, remindDeleteIds, syncResultCallback);
        } else {
            meshBusiness.getMeshControlLocalIdList(meshControlIdList, new Business.ResultListener<JSONObject>() {
                @Override
                public void onFailure(BusinessResponse bizResponse, JSONObject bizResult, String apiName) {
                    L.d(TAG, "onFailure() called with: bizResponse = [" + bizResponse + "], bizResult = [" + bizResult + "], apiName = [" + apiName + "]");
                    if (syncResultCallback != null) {
                        syncResultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                    }
                }

                @Override
                public void onSuccess(BusinessResponse bizResponse, JSONObject bizResult, String apiName) {
                    // The answer is read as a map from device id to local id. Only the devices
                    // that were asked about are looked up, and devices missing from the map are
                    // skipped. An empty result means no ids need protecting.
                    Map<String, String> itemMap = JSONObject.toJavaObject(bizResult, Map.class);
                    L.i(TAG, "onSuccess: itemMap = " + itemMap);
                    final List<String> controlList = new ArrayList<>();
                    for (String controlDevId : meshControlIdList) {
                        if (itemMap.containsKey(controlDevId)) {
                            controlList.add(itemMap.get(controlDevId));
                        }
                    }
                    if (controlList.isEmpty()) {
                        deleteUnlessGroupId(devId, remindDeleteIds, syncResultCallback);
                    } else { //删除确定没用的localId
                        mergeUnlessGroupIdList(devId, controlList, remindDeleteIds, syncResultCallback);
                    }
                }
            });
        }
    }

    //从可删除的ID列表中去掉与协控本地ID相差8以内的ID，剩下的才删除
    private void mergeUnlessGroupIdList(String devId, List<String> controlList, List<String> remindDeleteIds, IResultCallback syncResultCallback) {
        // The window is one-sided. Example: with a control id that parses to 100, candidates
        // parsing to 100 through 107 are kept, while 99 and 108 stay deletable. Candidate order is
        // preserved, and that order decides which id is freed first.
        List<String> realDeleteIds = new ArrayList<>(remindDeleteIds.size());
        for (String localId : remindDeleteIds) {
            boolean isControlId = false;
            int i_localId = MeshUtil.parseNodeIdToInt(localId);
            for (String controlId : controlList) {
                int i_controlId = MeshUtil.parseNodeIdToInt(controlId);
                if (i_controlId == 0) continue;//过滤value是0的极端情况
                if (i_localId - i_controlId >= 0 && i_localId - i_controlId < 8) {
                    isControlId = true;
                    break;
                }
            }
            if (!isControlId) {
                realDeleteIds.add(localId);
            }
        }
        // If every candidate falls inside a window, the list passed on is empty, and
        // deleteUnlessGroupId reports "13015".
        deleteUnlessGroupId(devId, realDeleteIds, syncResultCallback);
    }


    private void deleteUnlessGroupId(final String devId, final List<String> remindDeleteIds, final IResultCallback syncResultCallback) {
        L.d(TAG, "deleteUnlessGroupId() called with: devId = [" + devId + "], remindDeleteIds = [" + remindDeleteIds + "]");
        //没有可删除的了，直接返回
        if (remindDeleteIds.isEmpty()) {
            if (syncResultCallback != null) {
                syncResultCallback.onError("13015", "localId is full");
            }
            return;
        }
        // Only the first candidate is tried in each attempt; the rest are ignored.
        String localId = remindDeleteIds.get(0);//每次删除一个
        // A temporary group for that id is used so that its removeDevice unsubscribes the device
        // from that group address, with the same model list that adding would use.
        TuyaSigMeshLocalGroup group = new TuyaSigMeshLocalGroup(localId, mMeshId, mVendorId);
        group.removeDevice(devId, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                if (syncResultCallback != null) {
                    syncResultCallback.onError(code, error);
                }
            }

            @Override
            public void onSuccess() {
                // The retry goes through sendCommandStart again, so another code "5" restarts
                // recovery with the device's updated list.
                addDevice(devId, syncResultCallback);
            }
        });
    }

    /**
     * Reads the cached device list through the device plugin service. It returns null when no
     * plugin is registered, and the caller treats that as having no mesh-control devices.
     */
    private List<DeviceBean> getDeviceList() {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin != null) {
            List<DeviceBean> deviceBeans = plugin.getDevListCacheManager().getDevList();
            return deviceBeans;
        }
        return null;
    }
}
