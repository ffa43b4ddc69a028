/*
 * Sends dps strings to a sub-device by nodeId over three publish calls, a plain one, one by MQTT
 * and one by HTTP, or to every sub-device through broadcast. It also lists sub-devices and reports
 * them to a listener.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

/**
 * A gateway and the sub-devices behind it.
 */
public interface ITuyaGateway {
    void publishDps(String nodeId, String dps, IResultCallback callback);

    void publishDpsByMqtt(String nodeId, String dps, IResultCallback callback);

    void publishDpsByHttp(String nodeId, String dps, IResultCallback callback);

    /**
     * Answers synchronously, unlike the callback-based calls around it.
     */
    boolean isMqttConnect();

    /**
     * Takes no nodeId, unlike the publish and multicast calls.
     */
    void broadcastDps(String dps, IResultCallback callback);

    void multicastDps(String nodeId, String dps, IResultCallback callback);

    void getSubDevList(ITuyaDataCallback<List<DeviceBean>> callback);

    void registerSubDevListener(ISubDevListener listener);

    /**
     * Takes no argument, so it names no particular listener.
     */
    void unRegisterSubDevListener();

    void onDestroy();
}
