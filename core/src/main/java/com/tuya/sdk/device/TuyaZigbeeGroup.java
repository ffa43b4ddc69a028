/*
 * Adding and removing share one path: a map of gateway id, local group id, device ids and an
 * action word is sent on the MQTT channel under the Zigbee group protocol. Only when the send
 * succeeds is the cached membership changed, as an ordered set of the old members plus or minus
 * the given ids. The result then lists every requested id as succeeded, while errors pass straight
 * through and leave the cache as it was.
 */
package com.tuya.sdk.device;

import com.tuya.sdk.mqtt.TuyaMqttChannel;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.device.bean.GroupRespBean;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaZigbeeGroup;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.ZigbeeGroupCreateResultBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Zigbee group that its gateway keeps: devices join or leave it by a message to the gateway,
 * and the group's devices in the cache follow.
 */
public class TuyaZigbeeGroup implements ITuyaZigbeeGroup {
    /**
     * Key used to find the group in the device data cache.
     */
    private final long groupId;

    public TuyaZigbeeGroup(long groupId) {
        this.groupId = groupId;
    }

    @Override
    public void addDeviceToGroup(String gwId, List<String> devIds, String localId,
                                 ITuyaResultCallback<ZigbeeGroupCreateResultBean> callback) {
        send(gwId, devIds, localId, true, callback);
    }

    @Override
    public void delDeviceToGroup(String gwId, List<String> devIds, String localId,
                                 ITuyaResultCallback<ZigbeeGroupCreateResultBean> callback) {
        send(gwId, devIds, localId, false, callback);
    }

    private void send(String gwId, final List<String> devIds, String localId, final boolean add,
                      final ITuyaResultCallback<ZigbeeGroupCreateResultBean> callback) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("devId", gwId);
        data.put("localId", localId);
        data.put("devIds", devIds);
        // The gateway is told add or remove; the rest of the map is the same for both.
        data.put("action", add ? "add" : "remove");
        TuyaMqttChannel.getInstance().sendDeviceMqttMessage(gwId, data, TuyaMqttChannel.PROTOCOL_ZIGBEE_GROUP, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                callback.onError(code, error);
            }

            @Override
            public void onSuccess() {
                TuyaDeviceDataManager manager = TuyaDeviceDataManager.getInstance();
                GroupBean group = manager.getGroupBean(groupId);
                // A group not in the cache skips the cache update but still reports success.
                if (group != null) {
                    // The set drops duplicates and keeps order. Example: members a, b plus c, b
                    // give a, b, c; removing b from a, b gives a.
                    Set<String> members = new LinkedHashSet<>(group.devIds);
                    if (add) {
                        members.addAll(devIds);
                    } else {
                        members.removeAll(devIds);
                    }
                    // Hands the full new member set to the cache's relate call under the group id
                    // as a string.
                    manager.getCache().relate(GroupRespBean.class, String.valueOf(groupId), DeviceRespBean.class, members);
                }
                ZigbeeGroupCreateResultBean result = new ZigbeeGroupCreateResultBean();
                // Every requested id is marked as succeeded; no per-device answer from the gateway
                // is read.
                result.success = new ArrayList<>(devIds);
                callback.onSuccess(result);
            }
        });
    }
}
