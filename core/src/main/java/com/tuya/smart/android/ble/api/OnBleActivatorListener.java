package com.tuya.smart.android.ble.api;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface OnBleActivatorListener {
    void onConfigSuccess(DeviceBean deviceBean);

    void onError(int code, String msg, Object handle);
}
