/*
 * Static entry points for mesh events: each method builds one event object from its arguments, in
 * the same order, and passes it to the inherited send. Callers need no instance, and this class
 * keeps no state of its own. No argument is checked, so nulls and empty values reach the event
 * constructors unchanged.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.smart.android.base.event.BaseEventSender;
import com.tuya.smart.interior.device.bean.BlueMeshBatchReportBean;
import com.tuya.smart.interior.event.MeshRelationUpdateEventModel;

import java.util.List;

/**
 * Static helpers that wrap each argument set in an event object and hand it to
 * BaseEventSender.send.
 */
public class BlueMeshEventSender extends BaseEventSender {

    /**
     * linkStatus is passed as a plain int with no range check.
     */
    public static void postDeviceUpdate(String oldName, String newName, String newMeshId, int linkStatus, String nodeId) {
        send(new DeviceDetailEvent(oldName, newName, newMeshId, linkStatus, nodeId));
    }

    public static void postGroupUpdate(String title, String nodeId, List<String> members, List<String> gateways) {
        send(new TitledListsEvent(title, nodeId, members, gateways));
    }

    public static void postRawData(String prefix, byte[] data) {
        send(new DataEvent(prefix, data));
    }

    /**
     * The list goes to the event with no null or empty check, so an empty batch is still posted.
     */
    public static void postBatchReport(String owner, List<BlueMeshBatchReportBean> list) {
        send(new BatchReportEvent(owner, list));
    }

    public static void postStatusChange(String email, String companyName, String username) {
        send(new DeviceInfoEvent(email, companyName, username));
    }

    public static void postRelationUpdate(String orderNo, String status, String detailStatus) {
        send(new MeshRelationUpdateEventModel(orderNo, status, detailStatus));
    }

    /**
     * expireTime is passed unchanged, with no unit conversion or check against the current time.
     */
    public static void postTimedEvent(long expireTime, String originToken) {
        send(new TimedMessage(expireTime, originToken));
    }

    public static void postMemberChange(String name, List<String> extras, List<String> gateWays) {
        send(new DeviceListEvent(name, extras, gateWays));
    }

    /**
     * isOnline sits second, between groupId and payload, so callers must keep this order.
     */
    public static void postOnlineChange(String groupId, boolean isOnline, String payload, String type) {
        send(new ConnectEvent(groupId, isOnline, payload, type));
    }

    public static void postMessage(String id, String payload) {
        send(new KeyValue(id, payload));
    }

    /**
     * The payload is wrapped in a ValueHolder rather than sent as is.
     */
    public static void postEvent(MeshMessage status) {
        send(new ValueHolder(status));
    }

    /**
     * The boolean is boxed in a BooleanHolder before sending.
     */
    public static void postStateChange(boolean isOpen) {
        // Each call posts a separate event, even if the state has not changed.
        send(new BooleanHolder(isOpen));
    }
}
