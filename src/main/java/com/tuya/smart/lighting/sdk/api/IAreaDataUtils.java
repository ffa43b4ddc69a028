/*
 * Three boolean tests on a DeviceBean: whether it counts as a switch, an electrician device or a
 * lighting device.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface IAreaDataUtils {
    boolean isSwitch(DeviceBean deviceBean);
    boolean isElectricianDevice(DeviceBean deviceBean);
    boolean isLightingDevice(DeviceBean deviceBean);
}
