/*
 * Sends dps strings to a mesh by id, either by the default route or explicitly through MQTT or
 * HTTP. It also broadcasts or multicasts dps, lists sub-devices, manages one sub-device listener
 * and reports MQTT connection state. onDestroy ends use of the instance.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ISubDevListener;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import java.util.List;

public interface ILightingGateway {
    void publishDps(String meshId, String dps, IResultCallback callback);
    /**
     * Same arguments as publishDps, with the route fixed to MQTT. The HTTP variant below fixes it
     * to HTTP.
     */
    void publishDpsByMqtt(String meshId, String dps, IResultCallback callback);
    void publishDpsByHttp(String meshId, String dps, IResultCallback callback);
    boolean isMqttConnect();
    void broadcastDps(String dps, IResultCallback callback);
    /**
     * The mesh ids are passed as a single String, not as a list.
     */
    void multicastDps(String meshIds, String dps, IResultCallback callback);
    void getSubDevList(ITuyaDataCallback<List<DeviceBean>> callback);
    void registerSubDevListener(ISubDevListener listener);
    /**
     * Takes no argument, so it does not name the listener it removes.
     */
    void unRegisterSubDevListener();
    void onDestroy();
}
