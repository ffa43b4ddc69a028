/*
 * A listener told of a device's status within an AreaBean, and of a change in device count for an
 * area id.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.lighting.sdk.bean.AreaBean;

public interface IAreaDeviceStatusListener {
    void onDeviceInAreaStatus(String devId, AreaBean areaBean);

    void onDeviceNumberChanged(String devId, long areaId);
}
