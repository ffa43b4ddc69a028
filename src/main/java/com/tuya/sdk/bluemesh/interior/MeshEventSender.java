package com.tuya.sdk.bluemesh.interior;

import com.tuya.sdk.bluemesh.interior.event.BlueMeshGroupUpdateEventModel;
import com.tuya.sdk.bluemesh.interior.event.BlueMeshQueryGroupDevEventModel;
import com.tuya.sdk.bluemesh.interior.event.MeshBatchReportEventModel;
import com.tuya.sdk.bluemesh.interior.event.MeshDeviceRelationUpdateEventModel;
import com.tuya.sdk.bluemesh.interior.event.MeshDpUpdateEventModel;
import com.tuya.sdk.bluemesh.interior.event.MeshLocalOnlineStatusUpdateEventModel;
import com.tuya.sdk.bluemesh.interior.event.MeshOnlineStatusUpdateEventModel;
import com.tuya.sdk.bluemesh.interior.event.MeshRawReportEventModel;
import com.tuya.sdk.bluemesh.interior.event.MeshUpdateEventModel;
import com.tuya.sdk.bluemesh.interior.event.MqttConnectStatusEventModel;
import com.tuya.sdk.sigmesh.event.SigMeshCallBackEventModel;
import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.smart.android.base.event.BaseEventSender;
import com.tuya.smart.interior.device.bean.BlueMeshBatchReportBean;
import com.tuya.smart.interior.event.MeshRelationUpdateEventModel;

import java.util.List;

/**
 * 蓝牙Mesh事件发送工具
 *
 */
public class MeshEventSender extends BaseEventSender {
    /**
     * DP点更新
     *
     * @param meshId meshId
     * @param devId  devId
     * @param mode   mode
     * @param dps    dps
     */
    public static void meshDpUpdate(String meshId, String srcPid, String devId, int mode, String dps) {
        // Every sender below wraps its arguments in one event model and posts it through
        // BaseEventSender.send. Listeners match on the model class, so each method's model type is
        // what subscribers depend on.
        send( new MeshDpUpdateEventModel(meshId, srcPid, devId, mode, dps));
    }

    /**
     * 在线状态更新
     *
     * @param meshId   meshId
     * @param onlines  onlines
     * @param offlines offlines
     */
    public static void meshOnlineStatusUpdate(String meshId, String moduleId, List<String> onlines, List<String> offlines) {
        send( new MeshOnlineStatusUpdateEventModel(meshId, moduleId, onlines, offlines));
    }

    /**
     * 透传数据上报
     *
     * @param meshId meshId
     * @param data   data
     */
    public static void meshRawReport(String meshId, byte[] data) {
        send( new MeshRawReportEventModel(meshId, data));
    }

    /**
     * 批量上报
     *
     * @param meshId meshId
     * @param beans  beans
     */
    public static void meshBatchDpUpdate(String meshId, List<BlueMeshBatchReportBean> beans) {
        send( new MeshBatchReportEventModel(meshId, beans));
    }

    /**
     * 设备关系更新上报
     *
     * @param meshid meshId
     * @param cids   cids
     * @param type   type
     */
    public static void meshDeviceRelationUpdate(String meshid, String cids, String type) {
        send( new MeshDeviceRelationUpdateEventModel(meshid, cids, type));
    }

    /**
     * 设备关系更新上报
     *
     * @param meshid meshId
     * @param cids   cids
     * @param type   type
     */
    public static void meshDeviceRelationUpdateGlobal(String meshid, String cids, String type) {
        // Same arguments as meshDeviceRelationUpdate, but it posts the shared
        // MeshRelationUpdateEventModel from the interior event package, not the bluemesh-local
        // model. Listeners outside this package receive this one.
        send( new MeshRelationUpdateEventModel(meshid, cids, type));
    }

    /**
     * 网关添加完成通知
     *
     * @param homeId 家庭id
     * @param meshId 添加网关成功网关id
     */
    public static void meshAdd(long homeId, String meshId) {
        // Posts a MeshUpdateEventModel that carries the home id together with the new mesh id.
        send( new MeshUpdateEventModel(homeId, meshId));
    }

    /**
     * 发送局域网mesh在线状态变更
     *
     * @param meshId   meshId
     * @param onlines  onlines
     * @param offlines offlines
     */
    public static void sendMeshLocalOnlineStatus(String meshId, List<String> onlines, List<String> offlines) {
        // Kept separate from meshOnlineStatusUpdate. It has no moduleId and uses its own model, so
        // local-network status and cloud status reach different listeners.
        send(new MeshLocalOnlineStatusUpdateEventModel(meshId, onlines, offlines));
    }


    /**
     * 发送成员变更广播
     *
     * @param blueMeshId blueMeshId
     * @param result     result
     */
    public static void sendBlueMeshGroupUpdate(String blueMeshId, boolean result, String message, String errorCode) {
        // Carries the outcome of a group change: result, plus message and errorCode, which are
        // passed through as given.
        send(new BlueMeshGroupUpdateEventModel(blueMeshId, result, message, errorCode));
    }

    public static void sendBlueMeshGroupDevNotify(String actionId, String meshId) {
        // Notifies that the devices of a group should be queried. actionId is passed through
        // untouched.
        send(new BlueMeshQueryGroupDevEventModel(actionId, meshId));
    }

    public static void sendSigMeshCommandNotify(MeshMessage meshMessage) {
        // Forwards a sig mesh transport message to listeners of SigMeshCallBackEventModel.
        send(new SigMeshCallBackEventModel(meshMessage));
    }
    public static void sendMqttStatusUpdate(boolean isConnect) {
        // isConnect is the new MQTT connection state.
        send(new MqttConnectStatusEventModel(isConnect));
    }

}
