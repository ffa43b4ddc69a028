/*
 * Callback for a found device: its id and activation state, whose enum defines only ACTIVED(1).
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.enums.DeviceActiveEnum;

public interface ITuyaSearchDeviceListener {
    void onDeviceFind(String devId, DeviceActiveEnum activeEnum);
}
