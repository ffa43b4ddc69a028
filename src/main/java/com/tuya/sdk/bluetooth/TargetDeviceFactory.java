package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * How a home device may be connected over BLE: -1 not at all (no bean, no product or not a BLE
 * device), 1 only on a forced request (a Wi-Fi device that is online already), 0 normally.
 */
public class TargetDeviceFactory {

    public static int getBindState(DeviceBean deviceBean) {
        if (deviceBean == null || deviceBean.getProductBean() == null || !deviceBean.isBluetooth()) {
            return -1;
        }
        // Example: an online device with both Wi-Fi and BLE gives 1; the same device offline gives
        // 0.
        return deviceBean.getProductBean().hasWifi() && deviceBean.getIsOnline() ? 1 : 0;
    }
}
