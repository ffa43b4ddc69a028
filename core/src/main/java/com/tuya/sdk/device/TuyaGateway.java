/*
 * Builds one payload for every send: the gateway id, an optional addressing field (cid for one
 * sub-device, localId for a group, none for a broadcast), the dps parsed from JSON into an object,
 * and a time in seconds. The payload goes out on the shared MQTT channel under the dp-publish
 * protocol, or field by field as POST data to the cloud API. The sub-device list is read from the
 * device data manager, and the listener field keeps only the last one registered.
 */
package com.tuya.sdk.device;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.home.TuyaHome;
import com.tuya.sdk.mqtt.TuyaMqttChannel;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ISubDevListener;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaGateway;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A gateway and its sub-devices: dps for a sub-device (by node id, "cid") go to the gateway, by
 * MQTT or through the cloud; a broadcast goes to all its sub-devices, a multicast to one local
 * group of them.
 */
public class TuyaGateway implements ITuyaGateway {
    /**
     * API name sent with version 1.0 by publishDpsByHttp.
     */
    static final String API_PUBLISH = "tuya.m.device.dp.publish";

    private final String gwId;
    private ISubDevListener subDevListener;

    public TuyaGateway(String gwId) {
        this.gwId = gwId;
    }

    /**
     * The LinkedHashMap keeps the order devId, key, dps, t. A null key adds no addressing field,
     * which is how a broadcast is built. The dps text must parse as a JSON object. Example: key
     * cid, value n1, dps {"1":true} at 5500 ms gives devId, cid n1, dps {1:true}, t 5.
     */
    private Map<String, Object> message(String key, String value, String dps) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("devId", gwId);
        if (key != null) {
            data.put(key, value);
        }
        data.put("dps", JSON.parseObject(dps));
        data.put("t", System.currentTimeMillis() / 1000);
        return data;
    }

    @Override
    public void publishDps(String nodeId, String dps, IResultCallback callback) {
        // The default path is MQTT only; nothing here falls back to HTTP.
        publishDpsByMqtt(nodeId, dps, callback);
    }

    @Override
    public void publishDpsByMqtt(String nodeId, String dps, IResultCallback callback) {
        TuyaMqttChannel.getInstance().sendDeviceMqttMessage(gwId, message("cid", nodeId, dps), TuyaMqttChannel.PROTOCOL_DP_PUBLISH, callback);
    }

    /**
     * The cloud passes the dps on to the gateway.
     */
    @Override
    public void publishDpsByHttp(String nodeId, String dps, final IResultCallback callback) {
        ApiParams params = new ApiParams(API_PUBLISH, "1.0");
        // The request needs a logged-in session.
        params.setSessionRequire(true);
        // Each payload entry becomes one POST field, so HTTP carries the same fields as MQTT, with
        // dps as the parsed object.
        for (Map.Entry<String, Object> entry : message("cid", nodeId, dps).entrySet()) {
            params.putPostData(entry.getKey(), entry.getValue());
        }
        TuyaHome.call(params, callback, null);
    }

    @Override
    public boolean isMqttConnect() {
        return TuyaMqttChannel.getInstance().isServerConnect();
    }

    @Override
    public void broadcastDps(String dps, IResultCallback callback) {
        TuyaMqttChannel.getInstance().sendDeviceMqttMessage(gwId, message(null, null, dps), TuyaMqttChannel.PROTOCOL_DP_PUBLISH, callback);
    }

    @Override
    public void multicastDps(String localId, String dps, IResultCallback callback) {
        TuyaMqttChannel.getInstance().sendDeviceMqttMessage(gwId, message("localId", localId, dps), TuyaMqttChannel.PROTOCOL_DP_PUBLISH, callback);
    }

    @Override
    public void getSubDevList(ITuyaDataCallback<List<DeviceBean>> callback) {
        // Answers at once from the cache and never calls onError.
        callback.onSuccess(TuyaDeviceDataManager.getInstance().subDevices(gwId));
    }

    @Override
    public void registerSubDevListener(ISubDevListener listener) {
        // Only one listener is held; registering another replaces it.
        subDevListener = listener;
    }

    @Override
    public void unRegisterSubDevListener() {
        subDevListener = null;
    }

    @Override
    public void onDestroy() {
        subDevListener = null;
    }
}
