/*
 * Adds devices to or removes them from a Zigbee group held by a gateway. Both calls take the
 * gateway id, the device ids and the group's local id, and report a ZigbeeGroupCreateResultBean
 * through the callback.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.bean.ZigbeeGroupCreateResultBean;

import java.util.List;

/**
 * A Zigbee group kept by its gateway.
 */
public interface ITuyaZigbeeGroup {
    void addDeviceToGroup(String gwId, List<String> devIds, String localId, ITuyaResultCallback<ZigbeeGroupCreateResultBean> callback);

    void delDeviceToGroup(String gwId, List<String> devIds, String localId, ITuyaResultCallback<ZigbeeGroupCreateResultBean> callback);
}
