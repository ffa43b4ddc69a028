package com.tuya.smart.android.mqtt;

import com.alibaba.fastjson.JSONObject;

/**
 * A message from the MQTT channel: protocol number, the device it is about (dataId) and data.
 */
public class MqttMessageBean {
    public int protocol;
    public String dataId;
    public JSONObject data;
    public long t;

    public int getProtocol() {
        return protocol;
    }

    public String getDataId() {
        return dataId;
    }

    public JSONObject getData() {
        return data;
    }
}
