/*
 * Like IDevListener, but dp updates arrive as a map, and there are no network status or info
 * callbacks.
 */
package com.tuya.smart.sdk.api;

import java.util.Map;

public interface IDeviceListener {
    void onDpUpdate(String devId, Map<String, Object> dpCodeMap);

    void onRemoved(String devId);

    void onStatusChanged(String devId, boolean online);
}
